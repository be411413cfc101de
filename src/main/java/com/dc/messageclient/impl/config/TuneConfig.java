/*
 * Holds client tuning read from messageclient.xml: a selector count and a wait time in
 * milliseconds. getInstance creates one shared instance with double-checked locking on a volatile
 * field, and the private constructor loads the file at once. Loading parses the document, scans
 * the root's direct children for "broker" elements ignoring case, and reads their selectorcount
 * and waittime attributes. If loading fails, the error is logged and the values set so far remain,
 * defaulting to 1 selector and 60000 ms.
 */
package com.dc.messageclient.impl.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TuneConfig {
	private static final String ATTR_SELECTORCOUNT = "selectorcount";
	private static final String ATTR_TIME_OUT = "waittime";
	public static final int CLIENT_MODE = 1;
	private static final String FILE_NAME = "messageclient.xml";
	/**
	 * volatile so a thread that skips the lock still sees a fully constructed instance.
	 */
	private static volatile TuneConfig instance = null;
	private static final MyLog log = MyLogHelper.getFactory().getLog(TuneConfig.class);		
	private static final String NODE_BROKER = "broker";
	public static final int SERVER_MODE = 0;

	/**
	 * 取得TuneConfig类的唯一实例。
	 */
	public static TuneConfig getInstance() {
		if (instance == null) {
			synchronized (TuneConfig.class) {
				if (instance == null) {
					instance = new TuneConfig();
				}
			}
		}
		return instance;
	}

	private int _selectors = 1;

	private Document document;

	/**
	 * 1 * 60 * 1000 = 60000 ms, one minute, kept when no waittime attribute is read.
	 */
	private long waittime = 1 * 60 * 1000L;

	/**
	 * 新建一个TuneConfig类的对象，并装入配置文件。
	 */
	private TuneConfig() {
		try {
			loadConfig();
		} catch (Throwable e) {
			log.error("Load file 'messageclient.xml' failed. Sytem will use the default value.");
		}
	}

	
	public int getSelectors() {
		return _selectors;
	}

	/**
	 * 取得等待时间（单位毫秒）
	 */
	public long getWaitTime() {
		return waittime;
	}

	
	private void loadBroker(Node item) {
		NamedNodeMap attrs = item.getAttributes();
		// getNamedItem matches attribute names exactly, unlike the case-insensitive element name
		// test in loadClient.
		Node selectorCountItem = attrs.getNamedItem(ATTR_SELECTORCOUNT);
		Node waitTimeItem = attrs.getNamedItem(ATTR_TIME_OUT);

		if (selectorCountItem != null) {
			_selectors = Integer.parseInt(selectorCountItem.getNodeValue().trim());
		}

		if (waitTimeItem != null) {
			// Parsed as an int and then widened to long, so the value must fit int range; e.g.
			// "30000" gives a 30-second wait.
			waittime = Integer.parseInt(waitTimeItem.getNodeValue().trim());
		}
	}


	private void loadClient(InputStream is) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		document = factory.newDocumentBuilder().parse(is);

		Element root = document.getDocumentElement();
		is.close();
		is = null;

		String nodeName;
		Node item;
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				nodeName = item.getNodeName();
				// Every broker element is applied in document order, so a later one overrides
				// attributes set by an earlier one.
				if (nodeName.equalsIgnoreCase(NODE_BROKER)) {
					loadBroker(item);
				}
			}
		}
	}

	
	/**
	 * 装入配置文件。
	 */
	private void loadConfig() throws IOException, SAXException, ParserConfigurationException {
		if (log.isInfoEnabled()) {
			log.info("Start to load '" + FILE_NAME + "' configuration.");
		}

		InputStream fis = null;
		try {
			 // A missing resource gives null, which makes parse throw; the constructor catches
			 // that and keeps the defaults.
			 fis=Thread.currentThread().getContextClassLoader().getResourceAsStream(FILE_NAME);
				loadClient(fis);
		} finally {
			if (fis!=null) fis.close();
		}

		if (log.isInfoEnabled()) {
			log.info("Load '" +FILE_NAME + "' configuration sucessfully.");
		}
	}

	
	/**
	 * 设定selector的个数。
	 * 
	 * @param selectors
	 * 
	 *            int selector的个数
	 */
	public void setSelectors(int selectors) {
		_selectors = selectors;
	}
}
