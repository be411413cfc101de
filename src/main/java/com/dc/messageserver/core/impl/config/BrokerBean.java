/*
 * Holds one broker's settings as Config.loadBroker fills them from messageserver.xml: single
 * values whose defaults are the field initializers, plus name-keyed maps of queues, topics,
 * connectors, persistences and time-out processor classes. LinkedHashMap keeps the file's order,
 * and adding an entry under an existing name replaces the old value in its original position.
 * Queues and topics name their connector, which getConnectorByQueueName and
 * getConnectorByTopicName resolve in two lookups. RMIClient falls back to a fresh instance's
 * jmxhost and jmxport when it cannot read the configuration.
 */
package com.dc.messageserver.core.impl.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * class name:BrokerBean.java <BR>
 * class description:一个 broker 的配置: connectors, queues, topics, persistences, time-out
 * processors <BR>
 */
public class BrokerBean {
	private String brokername;

	/**
	 * Stays 0 unless the broker element sets selectorcount.
	 */
	private int selectorcount = 0;

	private int selectorThreadPoolSize = 20;

	private boolean usejmx = false;

	private boolean webconsole = false;

	private String manageConnector;

	// host and port of the JMX RMI connector
	private String jmxhost = "127.0.0.1";

	private int jmxport = 1099;

	private Map<String, QueueBean> queues = new LinkedHashMap<String, QueueBean>();

	private Map<String, TopicBean> topics = new LinkedHashMap<String, TopicBean>();

	private Map<String, ConnectorBean> connectors = new LinkedHashMap<String, ConnectorBean>();

	/**
	 * Reached only through getPersistenceByName and addPersistence.
	 */
	private Map<String, PersistenceBean> persistences = new LinkedHashMap<String, PersistenceBean>();

	// time-out processor name -> class name
	private Map<String, String> timeoutProcessors = new LinkedHashMap<String, String>();

	public String getBrokername() {
		return brokername;
	}

	public void setBrokername(String brokername) {
		this.brokername = brokername;
	}

	public int getSelectorcount() {
		return selectorcount;
	}

	public void setSelectorcount(int selectorcount) {
		this.selectorcount = selectorcount;
	}

	public int getSelectorThreadPoolSize() {
		return selectorThreadPoolSize;
	}

	public void setSelectorThreadPoolSize(int selectorThreadPoolSize) {
		this.selectorThreadPoolSize = selectorThreadPoolSize;
	}

	public boolean isUsejmx() {
		return usejmx;
	}

	public void setUsejmx(boolean usejmx) {
		this.usejmx = usejmx;
	}

	public boolean isWebconsole() {
		return webconsole;
	}

	public void setWebconsole(boolean webconsole) {
		this.webconsole = webconsole;
	}

	public String getManageConnector() {
		return manageConnector;
	}

	public void setManageConnector(String manageConnector) {
		this.manageConnector = manageConnector;
	}

	public String getJmxhost() {
		return jmxhost;
	}

	public void setJmxhost(String jmxhost) {
		this.jmxhost = jmxhost;
	}

	public int getJmxport() {
		return jmxport;
	}

	public void setJmxport(int jmxport) {
		this.jmxport = jmxport;
	}

	/**
	 * Returns the live map, so changes made by callers change this broker.
	 */
	public Map<String, QueueBean> getQueues() {
		return queues;
	}

	public Map<String, TopicBean> getTopics() {
		return topics;
	}

	public Map<String, ConnectorBean> getConnectors() {
		return connectors;
	}

	public Map<String, String> getTimeoutProcessors() {
		return timeoutProcessors;
	}

	public QueueBean getQueueByName(String name) {
		return queues.get(name);
	}

	public TopicBean getTopicByName(String name) {
		return topics.get(name);
	}

	public ConnectorBean getConnectorByName(String name) {
		return connectors.get(name);
	}

	public ConnectorBean getConnectorByQueueName(String queueName) {
		QueueBean bean = queues.get(queueName);
		// Null when the queue is unknown or names an undefined connector, e.g. queue "q1" with
		// connector "c9" and no "c9" entry in connectors.
		return bean == null ? null : connectors.get(bean.getConnector());
	}

	public ConnectorBean getConnectorByTopicName(String topicName) {
		TopicBean bean = topics.get(topicName);
		return bean == null ? null : connectors.get(bean.getConnector());
	}

	public PersistenceBean getPersistenceByName(String name) {
		return persistences.get(name);
	}

	/**
	 * @return the class name of the time-out processor, or null when none has that name
	 */
	public String getTimeoutProcessor(String name) {
		return timeoutProcessors.get(name);
	}

	public void addQueue(QueueBean queue) {
		// Keyed by getName() at the time of adding; renaming the bean later leaves it under the
		// old key.
		queues.put(queue.getName(), queue);
	}

	public void removeQueue(String name) {
		queues.remove(name);
	}

	public void addTopic(TopicBean topic) {
		topics.put(topic.getName(), topic);
	}

	public void addConnector(ConnectorBean connector) {
		connectors.put(connector.getName(), connector);
	}

	public void addPersistence(PersistenceBean persistence) {
		persistences.put(persistence.getName(), persistence);
	}

	public void addTimeoutProcessor(String name, String className) {
		timeoutProcessors.put(name, className);
	}
}
