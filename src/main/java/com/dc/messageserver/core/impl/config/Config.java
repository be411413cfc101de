/*
 * Reads messageserver.xml, validates it against messageserver.xsd and parses it into BrokerBean
 * maps and a WebconsoleBean, keeping the DOM Document as well. getInstance loads from the class
 * path; instance() returns the same singleton, possibly empty, for reload to fill from streams.
 * The add and delete methods edit only the kept Document, never the BrokerBeans, and save writes
 * it back when location is a file URL, so the beans reflect the last load while the file already
 * holds later changes. The mutators and reload lock the instance; the getters read the fields
 * without locking.
 */
package com.dc.messageserver.core.impl.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.Topic;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.util.SchemaValidation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The server configuration from messageserver.xml: the brokers with their connectors,
 * persistences, time-out processors, queues and topics, and the web console address. The parsed
 * document is kept, so queues and topics added or removed at run time are written back to the
 * file it was loaded from.
 */
public class Config {
	private static MyLog log = MyLogHelper.getFactory().getLog(Config.class);
	private static final String FILENAME = "messageserver.xml";
	private static final String SCHEMANAME = "messageserver.xsd";

	private static final String NODE_BROKER = "broker";
	private static final String NODE_WEBCONSOLE = "webconsole";
	private static final String NODE_CONNECTORS = "connectors";
	private static final String NODE_CONNECTOR = "connector";
	private static final String NODE_PERSISTENCES = "persistences";
	private static final String NODE_TIMEOUTPROCESSORS = "timeoutprocessors";
	private static final String NODE_QUEUES = "queues";
	private static final String NODE_QUEUE = "queue";
	private static final String NODE_TOPICS = "topics";
	private static final String NODE_TOPIC = "topic";

	private static final String ATTR_NAME = "name";
	private static final String ATTR_CONNECTOR = "connector";
	private static final String ATTR_MANAGECONNECTOR = "manageconnector";

	/**
	 * volatile so the double-checked creation in getInstance and instance publishes a fully built
	 * object.
	 */
	private static volatile Config instance = null;

	private Map<String, BrokerBean> brokers = new LinkedHashMap<String, BrokerBean>();

	private WebconsoleBean webConsole = new WebconsoleBean();

	// the parsed messageserver.xml, edited when queues or topics change
	private Document document = null;

	// where the document is written back; null when it was read from a stream
	private URL location = null;

	private Config() {
	}

	/**
	 * Loads messageserver.xml from the class path on the first call. A missing or invalid file
	 * throws, and the next call tries again.
	 */
	public static Config getInstance() throws ConfigurationException {
		if (instance == null) {
			synchronized (Config.class) {
				if (instance == null) {
					Config config = new Config();
					// Loading before assignment keeps other threads from seeing a half-loaded
					// Config; if instance() already created an empty object, getInstance returns
					// it without loading.
					config.loadConfig();
					instance = config;
				}
			}
		}
		return instance;
	}

	/**
	 * The same instance as getInstance(), created empty when there is none yet; fill it with
	 * reload().
	 */
	public static Config instance() {
		// Shares the field with getInstance, so whichever runs first decides whether the singleton
		// starts loaded or empty.
		if (instance == null) {
			synchronized (Config.class) {
				if (instance == null) {
					instance = new Config();
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces the whole configuration with the given streams. Changes made later stay in memory,
	 * because there is no file to write them to.
	 */
	public synchronized void reload(InputStream xml, InputStream xsd) throws ConfigurationException {
		try {
			loadFromInputStream(xml, xsd);
			// loadFromInputStream assigns the new document and beans only at its end, so a failed
			// reload keeps the previous configuration and location.
			location = null;
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(),
					"Load file '" + Config.FILENAME + "' failed. Please check the file.", e);
		}
	}

	private synchronized void loadConfig() throws ConfigurationException {
		if (log.isInfoEnabled())
			log.info("Start to load '" + Config.FILENAME + "' configuration.");

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The calling thread's context class loader, so the file found depends on the thread that
		// first loads.
		URL url = loader.getResource(Config.FILENAME);
		if (url == null)
			throw new ConfigurationException("Cannot find '" + Config.FILENAME + "' on the class path.");
		try {
			loadFromInputStream(url.openStream(), loader.getResourceAsStream(Config.SCHEMANAME));
			location = url;
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(),
					"Load file '" + Config.FILENAME + "' failed. Please check the file.", e);
		}

		if (log.isInfoEnabled())
			log.info("Load '" + Config.FILENAME + "' configuration sucessfully.");
	}

	private void loadFromInputStream(InputStream fis_xml, InputStream fis_schema) throws IOException, SAXException,
			ParserConfigurationException {
		if (fis_xml == null)
			throw new IOException("No input for '" + Config.FILENAME + "'.");
		// Buffered in memory because the content is read twice, once to validate and once to
		// parse.
		byte[] bytes = ErrorCodeConfig.copyInputStream(fis_xml);
		try {
			SchemaValidation.validate(new ByteArrayInputStream(bytes), fis_schema);
		} catch (SAXException exception) {
			log.error("File '" + Config.FILENAME + "' format error.\nDetail: " + exception.getMessage());
			throw exception;
		} finally {
			if (fis_schema != null)
				fis_schema.close();
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities are turned off and references are not expanded, so the parse uses only
		// the bytes read above.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		Document doc = docBuilder.parse(new ByteArrayInputStream(bytes));
		doc.setXmlStandalone(true);

		Map<String, BrokerBean> newBrokers = new LinkedHashMap<String, BrokerBean>();
		WebconsoleBean newConsole = new WebconsoleBean();
		for (Element item : children(doc.getDocumentElement())) {
			if (NODE_BROKER.equals(item.getNodeName())) {
				BrokerBean broker = loadBroker(item);
				// Keyed by the name attribute; two brokers with the same name leave only the last,
				// and a broker without a name is keyed by null.
				newBrokers.put(broker.getBrokername(), broker);
			} else if (NODE_WEBCONSOLE.equals(item.getNodeName())) {
				// A missing attribute keeps WebconsoleBean's default.
				newConsole.setHost(attr(item, "host", newConsole.getHost()));
				newConsole.setPort(intAttr(item, "port", newConsole.getPort()));
				newConsole.setContextpath(attr(item, "contextpath", newConsole.getContextpath()));
			}
		}
		// The three fields change together, and only once parsing has succeeded.
		this.document = doc;
		this.brokers = newBrokers;
		this.webConsole = newConsole;
	}

	private BrokerBean loadBroker(Element item) {
		BrokerBean broker = new BrokerBean();
		broker.setBrokername(attr(item, ATTR_NAME, null));
		broker.setSelectorcount(intAttr(item, "selectorcount", broker.getSelectorcount()));
		broker.setSelectorThreadPoolSize(intAttr(item, "selectorthreadpoolsize", broker.getSelectorThreadPoolSize()));
		broker.setUsejmx(booleanAttr(item, "usejmx", broker.isUsejmx()));
		broker.setWebconsole(booleanAttr(item, "webconsole", broker.isWebconsole()));
		broker.setManageConnector(attr(item, ATTR_MANAGECONNECTOR, null));
		broker.setJmxhost(attr(item, "jmxhost", broker.getJmxhost()));
		broker.setJmxport(intAttr(item, "jmxport", broker.getJmxport()));

		// Each child of a broker is a group read by its element name; a group with any other name
		// is skipped.
		for (Element group : children(item)) {
			String groupName = group.getNodeName();
			for (Element e : children(group)) {
				if (NODE_CONNECTORS.equals(groupName)) {
					ConnectorBean connector = new ConnectorBean();
					connector.setName(attr(e, ATTR_NAME, null));
					connector.setProtocol(attr(e, "protocol", connector.getProtocol()));
					connector.setHost(attr(e, "host", null));
					connector.setPort(intAttr(e, "port", connector.getPort()));
					connector.setInterval(intAttr(e, "interval", connector.getInterval()));
					broker.addConnector(connector);
				} else if (NODE_PERSISTENCES.equals(groupName)) {
					PersistenceBean persistence = new PersistenceBean();
					persistence.setName(attr(e, ATTR_NAME, null));
					persistence.setType(attr(e, "type", persistence.getType()));
					persistence.setFilecount(intAttr(e, "filecount", persistence.getFilecount()));
					persistence.setMessagelimit(intAttr(e, "messagelimit", persistence.getMessagelimit()));
					broker.addPersistence(persistence);
				} else if (NODE_TIMEOUTPROCESSORS.equals(groupName)) {
					broker.addTimeoutProcessor(attr(e, ATTR_NAME, null), attr(e, "class", null));
				} else if (NODE_QUEUES.equals(groupName)) {
					broker.addQueue(loadQueue(e, new QueueBean()));
				} else if (NODE_TOPICS.equals(groupName)) {
					// The cast holds because loadQueue returns the object it was given.
					broker.addTopic((TopicBean) loadQueue(e, new TopicBean()));
				}
			}
		}
		return broker;
	}

	/**
	 * Queues and topics share the same attributes.
	 */
	private QueueBean loadQueue(Element e, QueueBean queue) {
		queue.setName(attr(e, ATTR_NAME, null));
		queue.setConnector(attr(e, ATTR_CONNECTOR, null));
		// A value that is not a number throws NumberFormatException, which ends the whole load and
		// reaches the caller as ConfigurationException.
		queue.setMaxdepth(longAttr(e, "maxdepth", queue.getMaxdepth()));
		queue.setMaxlength(longAttr(e, "maxlength", queue.getMaxlength()));
		queue.setTransferThreadPool(intAttr(e, "transferthreadpool", queue.getTransferThreadPool()));
		queue.setTaskqueuesize(intAttr(e, "taskqueuesize", queue.getTaskqueuesize()));
		queue.setPersistence(booleanAttr(e, "persistence", queue.isPersistence()));
		queue.setPersistenceName(attr(e, "persistencename", queue.getPersistenceName()));
		queue.setTimeout(longAttr(e, "timeout", queue.getTimeOut()));
		queue.setTimeoutprocessorname(attr(e, "timeoutprocessorname", queue.getTimeoutprocessorname()));
		queue.setShmsize(longAttr(e, "shmsize", queue.getShmsize()));
		queue.setShmdepth(intAttr(e, "shmdepth", queue.getShmDepth()));
		return queue;
	}

	public Map<String, BrokerBean> getBrokers() {
		return brokers;
	}

	public BrokerBean getBrokerByName(String name) {
		return brokers.get(name);
	}

	public WebconsoleBean getWebConsole() {
		return webConsole;
	}

	/**
	 * Writes the queue and its connector into the configuration. The broker bean is not changed.
	 */
	public synchronized void addQueue(Queue queue, ConnectorBean connector) throws ConfigurationException,
			IOException {
		add(NODE_QUEUES, NODE_QUEUE, queue.getQueueName(), queue.getInfo(), connector);
	}

	/**
	 * Removes the queue and its connector from the configuration; a queue that is not there is
	 * ignored.
	 */
	public synchronized void deleteQueue(Queue queue) throws ConfigurationException, IOException {
		if (queue != null)
			delete(NODE_QUEUES, NODE_QUEUE, queue.getQueueName());
	}

	public synchronized void addTopic(Topic topic, ConnectorBean connector) throws ConfigurationException,
			IOException {
		add(NODE_TOPICS, NODE_TOPIC, topic.getTopicName(), topic.getInfo(), connector);
	}

	public synchronized void deleteTopic(Topic topic) throws ConfigurationException, IOException {
		if (topic != null)
			delete(NODE_TOPICS, NODE_TOPIC, topic.getTopicName());
	}

	private void add(String groupName, String nodeName, String name, QueueBean info, ConnectorBean connector)
			throws ConfigurationException, IOException {
		// document is null only when nothing was loaded, e.g. an empty instance() that was never
		// reloaded.
		if (document == null)
			throw new ConfigurationException("No configuration loaded, cannot add " + nodeName + " " + name + ".");
		// A name the beans do not know yet goes to the first broker element.
		Element broker = brokerElement(name, NODE_TOPICS.equals(groupName));
		if (broker == null)
			throw new ConfigurationException("No broker in '" + Config.FILENAME + "' to add " + nodeName + " " + name
					+ " to.");

		Element connectors = group(broker, NODE_CONNECTORS);
		// An existing connector element with the same name is removed and rewritten, so adding
		// twice yields one element, and every queue sharing that connector sees the new values.
		removeNamed(connectors, NODE_CONNECTOR, connector.getName());
		Element c = document.createElement(NODE_CONNECTOR);
		c.setAttribute(ATTR_NAME, connector.getName());
		c.setAttribute("protocol", connector.getProtocol());
		c.setAttribute("host", connector.getHost());
		c.setAttribute("port", String.valueOf(connector.getPort()));
		c.setAttribute("interval", String.valueOf(connector.getInterval()));
		append(connectors, c);

		Element group = group(broker, groupName);
		removeNamed(group, nodeName, name);
		Element q = document.createElement(nodeName);
		q.setAttribute(ATTR_NAME, name);
		// The queue's own connector name wins; connector.getName() is used only when info has
		// none, e.g. info connector null and connector "c1" give connector="c1".
		q.setAttribute(ATTR_CONNECTOR, info.getConnector() != null ? info.getConnector() : connector.getName());
		q.setAttribute("maxdepth", String.valueOf(info.getMaxdepth()));
		q.setAttribute("maxlength", String.valueOf(info.getMaxlength()));
		q.setAttribute("transferthreadpool", String.valueOf(info.getTransferThreadPool()));
		q.setAttribute("taskqueuesize", String.valueOf(info.getTaskqueuesize()));
		q.setAttribute("persistence", String.valueOf(info.isPersistence()));
		// A null is left out, so loading the file again falls back to QueueBean's default instead
		// of an empty string.
		if (info.getPersistenceName() != null)
			q.setAttribute("persistencename", info.getPersistenceName());
		q.setAttribute("timeout", String.valueOf(info.getTimeOut()));
		if (info.getTimeoutprocessorname() != null)
			q.setAttribute("timeoutprocessorname", info.getTimeoutprocessorname());
		q.setAttribute("shmsize", String.valueOf(info.getShmsize()));
		q.setAttribute("shmdepth", String.valueOf(info.getShmDepth()));
		append(group, q);

		// save may keep the change in memory only; the success line is logged either way.
		save();
		log.info(nodeName + " " + name + " added to the configuration.");
	}

	private void delete(String groupName, String nodeName, String name) throws IOException {
		if (document == null)
			return;
		boolean found = false;
		// Every broker and every matching group is searched, so entries of that name under several
		// brokers are all removed.
		for (Element broker : children(document.getDocumentElement(), NODE_BROKER)) {
			for (Element group : children(broker, groupName)) {
				// children returns a copy, so removing elements from the DOM inside this loop does
				// not skip any.
				for (Element item : children(group, nodeName)) {
					if (!name.equals(item.getAttribute(ATTR_NAME)))
						continue;
					String connector = item.getAttribute(ATTR_CONNECTOR);
					// The item is removed before connectorInUse runs, so it does not count as a
					// user of its own connector. Example: queue q1 and topic t1 both on c1;
					// deleting q1 keeps c1, and deleting t1 afterwards removes it.
					remove(item);
					found = true;
					// An empty connector attribute means none, and connectors are left alone.
					if (connector.length() > 0 && !connectorInUse(broker, connector)) {
						for (Element connectors : children(broker, NODE_CONNECTORS))
							removeNamed(connectors, NODE_CONNECTOR, connector);
					}
				}
			}
		}
		// Nothing is written when no element matched.
		if (found) {
			save();
			log.info(nodeName + " " + name + " removed from the configuration.");
		}
	}

	/**
	 * The broker whose bean already holds the queue or topic, otherwise the first broker.
	 */
	private Element brokerElement(String name, boolean topic) {
		Element first = null;
		for (Element e : children(document.getDocumentElement(), NODE_BROKER)) {
			if (first == null)
				first = e;
			// The beans are not updated by add or delete, so this reflects the configuration as
			// last loaded.
			BrokerBean bean = brokers.get(e.getAttribute(ATTR_NAME));
			if (bean != null && (topic ? bean.getTopics().containsKey(name) : bean.getQueues().containsKey(name)))
				return e;
		}
		return first;
	}

	/**
	 * True when the manage connector, a queue or a topic of the broker still names the connector.
	 */
	private boolean connectorInUse(Element broker, String connector) {
		// getAttribute gives "" when the attribute is missing, which never equals a non-empty
		// connector name.
		if (connector.equals(broker.getAttribute(ATTR_MANAGECONNECTOR)))
			return true;
		// Every group is scanned, but only queue and topic elements count as users.
		for (Element group : children(broker)) {
			for (Element e : children(group)) {
				if ((NODE_QUEUE.equals(e.getNodeName()) || NODE_TOPIC.equals(e.getNodeName()))
						&& connector.equals(e.getAttribute(ATTR_CONNECTOR)))
					return true;
			}
		}
		return false;
	}

	/**
	 * The broker's group element with that name, created when missing.
	 */
	private Element group(Element broker, String name) {
		List<Element> groups = children(broker, name);
		if (!groups.isEmpty())
			return groups.get(0);
		Element group = document.createElement(name);
		// the indent of the closing tag of a group inside a broker
		group.appendChild(document.createTextNode("\n\t\t"));
		append(broker, group);
		return group;
	}

	private void removeNamed(Element parent, String nodeName, String name) {
		for (Element e : children(parent, nodeName)) {
			// Every element with that name goes, since the list is a copy and removal does not
			// disturb it.
			if (e.getAttribute(ATTR_NAME).equals(name))
				remove(e);
		}
	}

	/**
	 * Appends the element on its own line, indented one step deeper than the parent's closing tag.
	 */
	private void append(Element parent, Element child) {
		Node last = parent.getLastChild();
		// Example: the parent ends with the text "\n\t\t" before its closing tag; the child gets
		// "\n\t\t\t" in front, and the "\n\t\t" stays after it so the closing tag keeps its
		// indent.
		if (last != null && last.getNodeType() == Node.TEXT_NODE && last.getNodeValue().trim().length() == 0) {
			parent.insertBefore(document.createTextNode(last.getNodeValue() + "\t"), last);
			parent.insertBefore(child, last);
		} else {
			// Without a trailing blank text node the child is appended with no whitespace around
			// it.
			parent.appendChild(child);
		}
	}

	/**
	 * Removes the element together with the blank text in front of it.
	 */
	private void remove(Element e) {
		Node parent = e.getParentNode();
		Node previous = e.getPreviousSibling();
		// Only whitespace-only text is removed, so other text beside the element stays.
		if (previous != null && previous.getNodeType() == Node.TEXT_NODE
				&& previous.getNodeValue().trim().length() == 0)
			parent.removeChild(previous);
		parent.removeChild(e);
	}

	/**
	 * Writes the document back to the file it was loaded from. When it came from a stream or from
	 * a jar, only the memory copy changes.
	 */
	private void save() throws IOException {
		if (location == null || !"file".equals(location.getProtocol())) {
			log.info("'" + Config.FILENAME + "' was not loaded from a file, the change is kept in memory only.");
			return;
		}
		// Rendered in memory before the file is opened, so a transform failure leaves the file
		// untouched.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// the declaration is written by hand, so the root element starts on its own line
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			bytes.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
			transformer.transform(new DOMSource(document), new StreamResult(bytes));
		} catch (TransformerException e) {
			throw new IOException("Cannot write '" + Config.FILENAME + "'.", e);
		}
		File file;
		try {
			// A file URL whose characters are not valid in a URI throws URISyntaxException here.
			file = new File(location.toURI());
		} catch (URISyntaxException e) {
			throw new IOException("Bad location of '" + Config.FILENAME + "': " + location, e);
		}
		// FileOutputStream truncates the existing file before the new bytes are written.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes.toByteArray());
		} finally {
			out.close();
		}
	}

	private static List<Element> children(Element parent) {
		return children(parent, null);
	}

	/**
	 * The child elements, all of them or those with the given name.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nlist = parent.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node item = nlist.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(item.getNodeName())))
				list.add((Element) item);
		}
		return list;
	}

	private static String attr(Element e, String name, String defaultValue) {
		// Values are trimmed; an attribute that is present but empty yields "" rather than the
		// default.
		return e.hasAttribute(name) ? e.getAttribute(name).trim() : defaultValue;
	}

	private static int intAttr(Element e, String name, int defaultValue) {
		// Spaces are trimmed before parsing: " 12 " gives 12, while "" or "abc" throws
		// NumberFormatException.
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : defaultValue;
	}

	private static long longAttr(Element e, String name, long defaultValue) {
		return e.hasAttribute(name) ? Long.parseLong(e.getAttribute(name).trim()) : defaultValue;
	}

	/**
	 * Accepts the xs:boolean forms "true" and "1".
	 */
	private static boolean booleanAttr(Element e, String name, boolean defaultValue) {
		if (!e.hasAttribute(name))
			return defaultValue;
		String value = e.getAttribute(name).trim();
		// Any other present value, including "TRUE" or "yes", gives false, not the default.
		return "true".equals(value) || "1".equals(value);
	}
}
