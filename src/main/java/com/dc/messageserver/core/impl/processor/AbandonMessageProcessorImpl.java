/*
 * Timeout handler that discards an expired message from its queue's pending list.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;

public class AbandonMessageProcessorImpl implements IMessageTimeOutProcessor {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(AbandonMessageProcessorImpl.class);

	@Override
	public void process(Queue queue, MessageWithSenderInfo message) {
		java.util.Queue<MessageWithSenderInfo> messages = queue.getProcessor().getQueueMessageList();
		// Locking the list itself makes the removal atomic with other code that synchronizes on
		// it; removedFromQueue runs only when remove() found the message, so a message already
		// gone is not reported twice.
		synchronized (messages) {
			if (messages.remove(message)) {
				queue.getProcessor().removedFromQueue(message);
			}
			if (log.isDebugEnabled()) {
				log.debug("message timeOut! remove message /n" + message + "/n  from queue " + queue.getQueueName() + " !");
			}
		}
	}
}
