/*
 * Reads client.xml from the context class loader once and exposes the server host, port, a
 * local-use flag and test-case settings through a lazily created singleton. Loading parses the
 * root element's children, passing an "address" element to readClient and a "testcase" element to
 * readTestCase, with names compared ignoring case. Each reader copies recognised child elements
 * into fields and skips the rest, so a later duplicate overwrites an earlier one. getServerURI
 * combines the loaded host and port into a TCP URI through URIUtil.
 */
package com.dc.messageclient.impl.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.interfaces.config.IClientConfig;
import com.dc.messageserver.util.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ClientConfig implements IClientConfig {
	private static final String ADDRESS = "address";
	/**
	 * Set once by getInstance under the class lock and then shared by every caller.
	 */
	private static ClientConfig config;
	private static final String FILENAME="client.xml";
	private static MyLog log = MyLogHelper.getFactory().getLog(ClientConfig.class);
	private static final String SERVER_IP = "Host";
	private static final String SERVER_PORT = "Port";
	private static final String TEST_CASE = "testcase";
	private static final String USE_LOCAL = "UseLocal";
	
	/**
	 * The instance is assigned before loading starts; the class lock keeps other callers out until
	 * loading has ended. If loading throws, that instance is still kept and returned, holding
	 * whatever fields were read before the failure, and the error is only logged.
	 */
	public static synchronized ClientConfig getInstance(){
		if(config == null){
			try{
				config = new ClientConfig();
				config.loadConf();
			}catch(Exception e){
				log.error("Load client configuration error.",e);
			}
		}
		return config;
	}
	
	private String serverIp;
	private int serverPort;
	/**
	 * Created with the instance, so getTestCase never returns null, even when the file has no
	 * testcase element.
	 */
	private TestCaseBean testCase = new TestCaseBean();
	private boolean useLocal;
	public String getServerIp() {
		return serverIp;
	}
	public int getServerPort() {
		return serverPort;
	}
	/**
	 * Uses whatever host and port were loaded; with no address element these are still null and 0.
	 */
	public URI getServerURI() throws URISyntaxException {
		return URIUtil.createTcpURI(this.getServerIp(), this.getServerPort());
	}
	public TestCaseBean getTestCase() {
		return testCase;
	}
	public boolean isUseLocal() {
		return useLocal;
	}
	private void loadConf() throws IOException, SAXException, ParserConfigurationException{
		InputStream in=null;
		try {
			// A missing resource yields null here, and DocumentBuilder.parse rejects a null stream
			// with IllegalArgumentException, which getInstance catches and logs.
			in=Thread.currentThread().getContextClassLoader().getResourceAsStream(FILENAME);
			parseClient(in);
		} finally {
			if (null!=in)
				in.close();
		}
	}
	
	private void parseClient(InputStream in) throws SAXException, IOException, ParserConfigurationException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element document = factory.newDocumentBuilder().parse(in).getDocumentElement();
		in.close();
		Node node ;
		// Only direct children of the root are examined, so address or testcase elements nested
		// deeper are not read.
		NodeList nlist=document.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			node=nlist.item(i);
			if (node.getNodeType()==Node.ELEMENT_NODE) {
				if (node.getNodeName().equalsIgnoreCase(ADDRESS))
					readClient(node);
				else if (node.getNodeName().equalsIgnoreCase(TEST_CASE)) {
					readTestCase(node);
				}
				
			}
		}
	}
	
	private void readClient(Node node){
		Node item;
		String key,value;
		NodeList nlist=node.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			item=nlist.item(i);
			if (item.getNodeType()==Node.ELEMENT_NODE) {
				key=item.getNodeName();
				// getTextContent joins the text of all descendants and trim strips surrounding
				// whitespace, e.g. "<Port> 9000 </Port>" yields 9000.
				value=item.getTextContent().trim();
				// Tag names match ignoring case; a non-numeric Port throws NumberFormatException
				// and stops loading with later elements unread, and UseLocal becomes true only for
				// "true" in any case, false for any other text.
				if (key.equalsIgnoreCase(SERVER_IP))
					serverIp=value;
				else if (key.equalsIgnoreCase(SERVER_PORT))
					serverPort=Integer.parseInt(value);
				else if (key.equalsIgnoreCase(USE_LOCAL))
					useLocal=Boolean.valueOf(value);
			}
		}
	}
	
	private void readTestCase(Node node){
		Node item;
		String key,value;
		NodeList nlist=node.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			item=nlist.item(i);
			if (item.getNodeType()==Node.ELEMENT_NODE) {
				key=item.getNodeName();
				value=item.getTextContent().trim();
				if (key.equalsIgnoreCase("JNDIContextFactory")) {
					testCase.setJndiContextFactory(value);
				}else if (key.equalsIgnoreCase("ProviderURL")) {
					testCase.setProviderURL(value);
				}else if (key.equalsIgnoreCase("QueueConnectionFactory")) {
					testCase.setQueueConnectionFactory(value);
				}else if (key.equalsIgnoreCase("QueueName")) {
					testCase.setQueueName(value);
				}else if (key.equalsIgnoreCase("SenderCount")) {
					// Each numeric setting throws NumberFormatException on non-numeric text, which
					// ends loading and leaves the remaining settings unread.
					testCase.setSenderCount(Integer.parseInt(value));
				}else if (key.equalsIgnoreCase("ReceiverCount")) {
					testCase.setReceiverCount(Integer.parseInt(value));
				}else if (key.equalsIgnoreCase("SendSecond")) {
					testCase.setSendSecond(Integer.parseInt(value));
				}else if (key.equalsIgnoreCase("MessageSize")) {
					testCase.setMessageSize(Integer.parseInt(value));
				}else if (key.equalsIgnoreCase("PrintInterval")) {
					testCase.setPrintInterval(Integer.parseInt(value));
				}else if (key.equalsIgnoreCase("PropertyCount")) {
					testCase.setPropertyCount(Integer.parseInt(value));
				}else if (key.equalsIgnoreCase("PropertyBaseKey")) {
					testCase.setPropertyBaseKey(value);
				}else if (key.equalsIgnoreCase("PropertyValue")) {
					testCase.setPropertyValue(value);
				}else if (key.equalsIgnoreCase("DeliveryMode")) {
					// Only "persistent" in any case sets the flag; any other value leaves
					// TestCaseBean's own default in place.
					if (value.equalsIgnoreCase("persistent"))
						testCase.setPersistent(true);
				}
			}
		}
	}

}
