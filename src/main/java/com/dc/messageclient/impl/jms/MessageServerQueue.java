/*
 * Minimal JMS Queue identified only by its name, so two instances with the same name compare equal
 * and hash alike.
 */
package com.dc.messageclient.impl.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * 以队列名表示的JMS队列
 */
public class MessageServerQueue implements Queue {

	private final String queueName;

	public MessageServerQueue(String queueName) {
		this.queueName = queueName;
	}

	public String getQueueName() throws JMSException {
		return queueName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MessageServerQueue)) {
			return false;
		}
		String other = ((MessageServerQueue) obj).queueName;
		// Null names match each other, and hashCode maps null to 0 to stay consistent with this
		// rule.
		return queueName == null ? other == null : queueName.equals(other);
	}

	@Override
	public int hashCode() {
		return queueName == null ? 0 : queueName.hashCode();
	}

	@Override
	public String toString() {
		return queueName;
	}
}
