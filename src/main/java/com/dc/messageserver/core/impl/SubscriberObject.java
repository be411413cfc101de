package com.dc.messageserver.core.impl;

import com.dc.messageserver.core.interfaces.transport.Transport;

/**
 * 主题的订阅者信息：订阅者的唯一标识、接收消息的通道以及永久订阅的key
 * 
 * Equality is identity, so TopicRegister's contains/containsValue look for this very object.
 */
public class SubscriberObject {
	private String soleID;
	/**
	 * Set to null when a durable subscriber's channel fails; its messages are then kept until it
	 * registers again.
	 */
	private volatile Transport receiver;
	private String durableKey;

	public SubscriberObject(String soleID, Transport receiver, String durableKey) {
		this.soleID = soleID;
		this.receiver = receiver;
		this.durableKey = durableKey;
	}

	public Transport getReceiver() {
		return receiver;
	}

	public void setReceiver(Transport receiver) {
		this.receiver = receiver;
	}

	public String getSoleID() {
		return soleID;
	}

	public String getDurableKey() {
		return durableKey;
	}

	/**
	 * 有永久订阅key的订阅者为永久订阅者
	 */
	public boolean isDurableSubscriber() {
		return durableKey != null && durableKey.length() > 0;
	}

	public String toString() {
		return "SubscriberObject[soleID=" + soleID + ", durableKey="
				+ durableKey + ", receiver=" + receiver + "]";
	}
}
