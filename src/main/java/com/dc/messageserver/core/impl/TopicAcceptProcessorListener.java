package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

/**
 * Routes every command from an accepted transport to the one topic named at construction, tagging
 * each message with the sender's remote address.
 */
public class TopicAcceptProcessorListener extends AcceptActionProcessor {
	private String topicName;
	private static MyLog log = MyLogHelper.getFactory().getLog(
			TopicAcceptProcessorListener.class);

	public TopicAcceptProcessorListener(String topicName) {
		super(topicName);
		this.topicName = topicName;
	}

	/**
	 * Errors, including a missing topic, are printed or logged here and never reach the transport
	 * listener.
	 */
	protected void doService(MessageWithSenderInfo msg) {
		try {
			Topic topic = ServerManager.instance().getTopic(topicName);
			if (topic == null) {
				String message = "Cannot find topic with named => " + topicName;
				log.error(message);
				throw new IllegalAccessException(message);
			}
			topic.dispatch(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
