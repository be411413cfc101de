package com.dc.messageserver.jmx;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.BrokerBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Registers the broker's MBeans in the platform MBeanServer and exposes it over RMI at
 * service:jmx:rmi:///jndi/rmi://jmxhost:jmxport/jmxrmi. Every MBean is named
 * DOMAIN:name=key, where key is "queue_"+queue, "topic_"+topic or one of the fixed names below,
 * so a name can be rebuilt from its key alone (RMIClient does so for BrokerService).
 */
public class JMXAgent {

	private static MyLog log = MyLogHelper.getFactory().getLog(JMXAgent.class);

	public static final String DOMAIN = "com.dc.messageserver";
	public static final String QUEUE_PREFIX = "queue_";
	public static final String TOPIC_PREFIX = "topic_";
	public static final String QUEUE_MANAGER = "QueueManager";
	public static final String TOPIC_MANAGER = "TopicManager";
	public static final String BROKER_SERVICE = "BrokerService";
	public static final String PERSISTENCE = "Persistence";
	public static final String TIMEOUT_PROCESSORS = "TimeOutProcessors";
	public static final String AUTHENTICATE = "Authenticate";

	private static JMXAgent agent = null;

	private MBeanServer mbeanServer;
	private String host;
	private int port;
	private Registry registry;
	private JMXConnectorServer connectorServer;

	public static synchronized JMXAgent getInstance() {
		if (agent == null) {
			agent = new JMXAgent();
		}
		return agent;
	}

	private JMXAgent() {
		mbeanServer = ManagementFactory.getPlatformMBeanServer();
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		host = brokerBean.getJmxhost();
		port = brokerBean.getJmxport();
	}

	public static String getServiceURL(String host, int port) {
		return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
	}

	/**
	 * The key is quoted only when it holds a character an ObjectName value cannot carry.
	 */
	public static ObjectName getObjectName(String key) throws MalformedObjectNameException {
		String value = key;
		for (int i = 0; i < key.length(); i++) {
			if (",=:\"*?\n".indexOf(key.charAt(i)) >= 0) {
				value = ObjectName.quote(key);
				break;
			}
		}
		return new ObjectName(DOMAIN + ":name=" + value);
	}

	public void registerQueue(QueueView view) throws JMException {
		register(QUEUE_PREFIX + view.getName(), view);
	}

	public void registerQueueManager(QueueManager manager) throws JMException {
		register(QUEUE_MANAGER, manager);
	}

	public void registerTopic(TopicView view) throws JMException {
		register(TOPIC_PREFIX + view.getName(), view);
	}

	public void registerTopicManager(TopicManager manager) throws JMException {
		register(TOPIC_MANAGER, manager);
	}

	public void registerBrokerService(BrokerService service) throws JMException {
		register(BROKER_SERVICE, service);
	}

	public void registerPersistence(Persistence persistence) throws JMException {
		register(PERSISTENCE, persistence);
	}

	public void registerTimeOutProcessors(TimeOutProcessors processors) throws JMException {
		register(TIMEOUT_PROCESSORS, processors);
	}

	public void registerAuthenticate(Authenticate authenticate) throws JMException {
		register(AUTHENTICATE, authenticate);
	}

	/**
	 * A bean already registered under the same key is replaced.
	 */
	private void register(String key, Object mbean) throws JMException {
		ObjectName name = getObjectName(key);
		if (mbeanServer.isRegistered(name)) {
			mbeanServer.unregisterMBean(name);
		}
		mbeanServer.registerMBean(mbean, name);
		if (log.isDebugEnabled()) {
			log.debug("register mbean " + name);
		}
	}

	public void unRegister(String key) throws JMException {
		mbeanServer.unregisterMBean(getObjectName(key));
	}

	/**
	 * Creates the RMI registry on the jmx port and starts the connector server; a second call
	 * while started does nothing.
	 */
	public synchronized void start() throws IOException {
		if (connectorServer != null) {
			return;
		}
		registry = LocateRegistry.createRegistry(port);
		JMXServiceURL url = new JMXServiceURL(getServiceURL(host, port));
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbeanServer);
		try {
			connectorServer.start();
		} catch (IOException e) {
			connectorServer = null;
			UnicastRemoteObject.unexportObject(registry, true);
			registry = null;
			throw e;
		}
		log.info("jmx agent started at " + url);
	}

	/**
	 * Idempotent: a remote stop ends in System.exit, whose shutdown hook stops the server again.
	 */
	public synchronized void stop() throws IOException {
		try {
			if (connectorServer != null) {
				connectorServer.stop();
			}
		} finally {
			connectorServer = null;
			if (registry != null) {
				UnicastRemoteObject.unexportObject(registry, true);
				registry = null;
			}
		}
		if (log.isInfoEnabled()) {
			log.info("jmx agent stopped...");
		}
	}
}
