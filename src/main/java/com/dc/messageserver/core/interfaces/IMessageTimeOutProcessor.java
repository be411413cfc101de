package com.dc.messageserver.core.interfaces;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;

/**
 * Takes a message whose time-out has passed.
 */
public interface IMessageTimeOutProcessor {
	void process(Queue queue, MessageWithSenderInfo msg);
}
