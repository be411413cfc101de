/*
 * Holds the testcase settings of client.xml as a plain mutable bean. Each field is set through its
 * setter and read back unchanged through its getter, with no validation and no defaults, so unset
 * counts stay 0, persistent stays false and strings stay null.
 */
package com.dc.messageclient.impl.config;

/**
 * client.xml中testcase段的设置：JMS压力测试所用的JNDI工厂、队列连接工厂、队列名，
 * 发送者与接收者个数、发送时长(秒)、消息大小、打印间隔、消息属性个数与取值、是否持久。
 */
public class TestCaseBean {
	/**
	 * Paired with providerURL to identify the JNDI naming service for the test; both stay null
	 * until their setters run.
	 */
	private String jndiContextFactory;
	private String providerURL;
	private String queueConnectionFactory;
	private String queueName;
	/**
	 * Numbers of senders and receivers; the setters accept any int, including zero or negative
	 * values.
	 */
	private int senderCount;
	private int receiverCount;
	/**
	 * Duration in seconds, not milliseconds.
	 */
	private int sendSecond;
	/**
	 * Message size, print interval and property count are plain ints with no unit conversion or
	 * range check here.
	 */
	private int messageSize;
	private int printInterval;
	private int propertyCount;
	/**
	 * propertyBaseKey and propertyValue go with propertyCount to describe the properties set on
	 * each test message.
	 */
	private String propertyBaseKey;
	private String propertyValue;
	/**
	 * Defaults to false, so a bean whose setting is never applied describes non-persistent
	 * delivery.
	 */
	private boolean persistent;

	public String getJndiContextFactory() {
		return jndiContextFactory;
	}

	public void setJndiContextFactory(String jndiContextFactory) {
		this.jndiContextFactory = jndiContextFactory;
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public String getQueueConnectionFactory() {
		return queueConnectionFactory;
	}

	public void setQueueConnectionFactory(String queueConnectionFactory) {
		this.queueConnectionFactory = queueConnectionFactory;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public int getSenderCount() {
		return senderCount;
	}

	public void setSenderCount(int senderCount) {
		this.senderCount = senderCount;
	}

	public int getReceiverCount() {
		return receiverCount;
	}

	public void setReceiverCount(int receiverCount) {
		this.receiverCount = receiverCount;
	}

	public int getSendSecond() {
		return sendSecond;
	}

	public void setSendSecond(int sendSecond) {
		this.sendSecond = sendSecond;
	}

	public int getMessageSize() {
		return messageSize;
	}

	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}

	public int getPrintInterval() {
		return printInterval;
	}

	public void setPrintInterval(int printInterval) {
		this.printInterval = printInterval;
	}

	public int getPropertyCount() {
		return propertyCount;
	}

	public void setPropertyCount(int propertyCount) {
		this.propertyCount = propertyCount;
	}

	public String getPropertyBaseKey() {
		return propertyBaseKey;
	}

	public void setPropertyBaseKey(String propertyBaseKey) {
		this.propertyBaseKey = propertyBaseKey;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
