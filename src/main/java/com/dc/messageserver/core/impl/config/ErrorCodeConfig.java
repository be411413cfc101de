/*
 * Holds fixed-width error replies keyed by error code, built from errormessage.xml after it is
 * checked against errormessage.xsd. Loading first creates one empty map per broker:queue pair from
 * the server Config. Each element under the XML root then adds its code to the default map, and to
 * every pair's map with the message's %...% placeholder filled in for that pair. loadErrorInfo
 * looks up each pair's map by key, so initMap must run before any load. Callers read the entries
 * through getters that hand out the live maps.
 */
package com.dc.messageserver.core.impl.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.util.SchemaValidation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ErrorCodeConfig{
	private static MyLog log = MyLogHelper.getFactory().getLog(ErrorCodeConfig.class);
	private static final String FILENAME = "errormessage.xml";
	private static final String SCHEMANAME = "errormessage.xsd";
	/**
	 * Width that every message is padded or cut to before the code is prefixed; see generateMsg.
	 */
	private static final int MSG_LENGTH = 64;
	private Config serverConfig = null;
	/**
	 * Keyed by genKey(broker, queue); each value maps a code to that queue's reply bytes.
	 */
	private Map<String, Map<String, byte[]>> filterErrorInfos = new HashMap<String, Map<String, byte[]>>();
	/**
	 * Maps a code to reply bytes with the placeholder shown as "?", for use when no queue applies.
	 */
	private Map<String, byte[]> errorInfos = new HashMap<String, byte[]>();

	/**
	 * volatile so that the unlocked first check in both factories sees a fully assigned reference.
	 */
	private static volatile ErrorCodeConfig instance = null;
	 
	private  ErrorCodeConfig() throws ConfigurationException{
		this.serverConfig = Config.getInstance();
	}

	/**
	 * Builds the singleton once under the class lock and loads the file from the classpath. A load
	 * failure is only logged, so the instance is still published with whatever maps were filled.
	 * If the constructor itself throws, null is stored and a later call tries again.
	 */
	public static ErrorCodeConfig getInstance() throws ConfigurationException{
		if(instance == null){
			synchronized(ErrorCodeConfig.class){
				if(instance == null){
					// published only after its maps are loaded, so no other thread reads them half filled
					ErrorCodeConfig config = null;
					try {
						
						config = new ErrorCodeConfig();
						config.initMap();
						config.loadConfig();
					
						
					} catch (Exception e) {
						log.warn("Load file\t '"+ErrorCodeConfig.FILENAME+"' from local failed. Please check the file.",e);
					}
					instance = config;
					   
				}
			}
		}
		return instance;
	}
	
	/**
	 * Same lazy singleton, but it only creates the empty per-queue maps and never reads the file.
	 * Whichever factory runs first decides whether the shared instance holds loaded messages.
	 */
	public static ErrorCodeConfig instance(){
		if(instance == null){
			synchronized(ErrorCodeConfig.class){
				if(instance == null){
					ErrorCodeConfig config = null;
					try {
						config = new ErrorCodeConfig();
						config.initMap();
					} catch (Exception e) {
						log.warn("Load file\t '"+ErrorCodeConfig.FILENAME+"' from local failed. Please check the file.",e);
					}
					instance = config;
					   
				}
			}
		}
		return instance;		
	}

	/**
	 * initMap replaces the map of each configured pair with an empty one, then the entries are
	 * added again. Default entries are overwritten code by code. Any failure is wrapped in
	 * ConfigurationException.
	 */
	public void reload(InputStream config,InputStream schema) throws ConfigurationException{
		
		try {
			initMap();
			loadFromInputStream(config, schema);
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(),
					"Load file '" + ErrorCodeConfig.FILENAME + "' failed. Please check the file.",e);
		} 
	}
	
	/**
	 * Creates one empty map for each queue of each broker; put replaces a map left over from an
	 * earlier load.
	 */
	private void initMap(){
		Map<String, BrokerBean> brokers = this.serverConfig.getBrokers();
		Iterator iterator = brokers.keySet().iterator();
		while(iterator.hasNext()){
			BrokerBean bean = brokers.get(iterator.next());
			String brokerName = bean.getBrokername();
			Map<String, QueueBean> queues = bean.getQueues();
			Iterator it = queues.keySet().iterator();
			while(it.hasNext()){
				QueueBean queue = queues.get(it.next());
				String queueName = queue.getName();
				Map<String, byte[]> map = new HashMap<String, byte[]>();
				this.filterErrorInfos.put(genKey(brokerName, queueName), map);
			}
		}
	}
	/**
	 * Key for filterErrorInfos; for example, broker "b1" and queue "q1" give "b1:q1".
	 */
	private String genKey(String brokerName,String queueName){
		return brokerName + ":" + queueName;
	}

	private void loadConfig() throws IOException, SAXException, ParserConfigurationException{
		
		if (log.isInfoEnabled())
			log.info("Start to load '" + ErrorCodeConfig.FILENAME + "' configuration.");

		// Both resources come from the thread's context class loader, which returns null for a
		// resource it cannot find.
		InputStream fis_xml = null, fis_schema = null;
		fis_xml = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(ErrorCodeConfig.FILENAME);
		fis_schema = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(ErrorCodeConfig.SCHEMANAME);
		
		loadFromInputStream(fis_xml, fis_schema);

		if (log.isInfoEnabled())
			log.info("Load '" + ErrorCodeConfig.FILENAME + "' configuration sucessfully.");
	}
	
	/**
	 * The XML is read into memory once, so that validation and parsing each consume their own
	 * stream over the same bytes. Loading into the maps runs only after validate returns normally.
	 * The schema stream and both copies are closed in every case; copyInputStream closes the XML
	 * stream. A SAXException is logged and then rethrown.
	 */
	public void loadFromInputStream(InputStream fis_xml,InputStream fis_schema) throws IOException, SAXException, ParserConfigurationException{
        byte[] fis_file = copyInputStream(fis_xml);
        
		InputStream in = new BufferedInputStream(new ByteArrayInputStream(fis_file));
		InputStream in1 = new BufferedInputStream(new ByteArrayInputStream(fis_file));
		
		try {
			SchemaValidation.validate(in, fis_schema); 
			loadErrorMessagesConfig(in1);
			
		} catch (SAXException exception) {
			String xmlError = exception.getMessage();
			log.error("File '" + ErrorCodeConfig.FILENAME + "' format error.\nDetail: " + xmlError);
			throw exception;
		} finally {
			if (fis_schema != null)
				fis_schema.close();
			if (in != null)
				in.close();
			if (in1 != null)
				in1.close();
		}
	}
	/**
	 * Drains the stream in 1024-byte chunks, writing only the bytes actually read, then closes the
	 * input stream.
	 */
	static byte[] copyInputStream(InputStream configuration) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int count = -1;
		while((count = configuration.read(bytes)) != -1){
			if(count < 1024){
				out.write(bytes, 0, count);
			}else{
				out.write(bytes);
			}
		}
		byte[] serverBytes = out.toByteArray();
		out.close();
		configuration.close();
		return serverBytes;
	}

	private void loadErrorMessagesConfig(InputStream fis) throws SAXException, IOException, ParserConfigurationException {
		Element element = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities are turned off and entity references are left unexpanded, so the
		// parser does not pull in outside content.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		Document doc = docBuilder.parse(fis);
		element = doc.getDocumentElement();
		fis.close();
		fis = null;

		// Only element children of the root are read; text and comments between them are skipped.
		NodeList nlist = element.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node item = nlist.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE)
				loadErrorInfo(item);
		}
	}
	
	private void loadErrorInfo(Node item) {
		NamedNodeMap attrs = item.getAttributes();
		// Each element must carry code and msg attributes, and both values are trimmed.
		String code = attrs.getNamedItem("code").getNodeValue().trim();
		String message = attrs.getNamedItem("msg").getNodeValue().trim();
		// The default entry gets "?" in place of the placeholder.
		this.errorInfos.put(code, generateMsg(parseMsgParameter(message, null, null),code));
		Map<String, BrokerBean> brokers = this.serverConfig.getBrokers();
		Iterator iterator = brokers.keySet().iterator();
		while(iterator.hasNext()){
			BrokerBean bean = brokers.get(iterator.next());
			String brokerName  = bean.getBrokername();
			Map<String, QueueBean> queues = bean.getQueues();
			Iterator it = queues.keySet().iterator();
			while(it.hasNext()){
				QueueBean queue = queues.get(it.next());
				String queueName  = queue.getName();
				// The message is rebuilt for each pair, so every queue's copy names its own
				// broker:queue.
				String tempMsg = parseMsgParameter(message,brokerName,queueName);
				byte[] msg = generateMsg(tempMsg, code);
				this.filterErrorInfos.get(genKey(brokerName, queueName)).put(code,msg);
			}
		}
	}

	/**
	 * Replaces a %...% placeholder with "broker:queue", or with "?" when no queue is given.
	 */
	private String parseMsgParameter(String target,String brokerName,String queueName) {
		StringBuilder ret = new StringBuilder();
		// split drops trailing empty strings, so three segments appear only when there are two %
		// signs with text after the second. "Queue %Q% full" splits into "Queue ", "Q" and " full"
		// and becomes "Queue b1:q1 full". "full %Q%" gives only two segments and is kept as
		// written.
		String[] segment = target.split("%");
		if(segment.length == 3){
			if(brokerName != null && queueName != null){
				ret.append(segment[0]);
				ret.append(brokerName);
				ret.append(":");
				ret.append(queueName);
				ret.append(segment[2]);
			}else{
				ret.append(segment[0]);
				ret.append("?");
				ret.append(segment[2]); 
			}
		}else{
			ret.append(target);
		}
		return ret.toString();
	}

	/**
	 * Pads or truncates the message to MSG_LENGTH characters and prefixes it with the code.
	 */
	private byte[] generateMsg(String target,String code) {
		// Example: code "E01" with a 10-character message gets 54 spaces added, giving 3 + 64 = 67
		// characters; a longer message is cut to its first 64 characters.
		if(target.length() < MSG_LENGTH){
			StringBuilder builder = new StringBuilder(target);
			for(int i = 0;i < MSG_LENGTH - target.length();i++){
				builder.append(' ');
			}
			target = builder.toString();
		}else if(target.length() > MSG_LENGTH){
			target = target.substring(0,MSG_LENGTH);
		}
		// getBytes uses the platform default charset, so the byte length equals the character
		// count only for single-byte text.
		return (code+target).getBytes();
	}

	/**
	 * Returns the field itself, so changes made by a caller show up for everyone.
	 */
	public Map<String, byte[]> getDefaultErrorInfoList(){
		return this.errorInfos;
	}
	
	public byte[] getDefaultErrorInfo(String code) {
		return this.errorInfos.get(code);
	}

	/**
	 * Returns null for a pair that initMap did not create a map for.
	 */
	public Map<String, byte[]> getQueueErrorInfoList(String brokerName,String queueName){
		return this.filterErrorInfos.get(genKey(brokerName, queueName));
	}

	public byte[] getErrorInfo(String code, String brokerName, String queueName) {
		// topics and queues added at run time have no map of their own: they get the default text
		Map<String, byte[]> infos = this.filterErrorInfos.get(genKey(brokerName, queueName));
		return infos == null ? this.errorInfos.get(code) : infos.get(code);
	}
	public Map<String, Map<String, byte[]>> getParseErrorInfoList(){
		return this.filterErrorInfos;
	}
}
