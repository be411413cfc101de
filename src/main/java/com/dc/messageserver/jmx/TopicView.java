/*
 * Wraps one live Topic and reads every attribute from it on each call, taking counts from its
 * processor and register info.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.Topic;

import java.util.Map;

/**
 * Read-only view of a topic, registered under "topic_" + its name.
 */
public class TopicView implements TopicViewMBean {

	private Topic topic;

	public TopicView(Topic topic) {
		this.topic = topic;
	}

	public String getName() {
		return topic.getTopicName();
	}

	public int getMessageCount() {
		return topic.getProcessor().getMessageCount();
	}

	public int getSubscriberCount() {
		return topic.getTopicRegisterInfo().getSubscriberCount();
	}

	public Map<String, Integer> getSubscriberCountWithSelector() {
		return topic.getTopicRegisterInfo().getSubscriberCountWithSelector();
	}

	public String[] getDurableKeys() {
		// The keys are copied into a new array, so the caller gets no view of the processor's map.
		return topic.getProcessor().getAllDurableQueue().keySet().toArray(new String[0]);
	}
}
