package com.dc.messageserver.jmx;

import java.util.Map;

/**
 * Management interface of one topic.
 */
public interface TopicViewMBean {

	String getName();

	/**
	 * Messages waiting to be published.
	 */
	int getMessageCount();

	int getSubscriberCount();

	Map<String, Integer> getSubscriberCountWithSelector();

	/**
	 * Keys of the durable subscriptions that have a message buffer.
	 */
	String[] getDurableKeys();
}
