/*
 * Declares a queue consumer that takes messages either pushed to a ReceiverListener or pulled with
 * receive: blocking, waiting up to a timeout, or returning at once. Its selector can be changed
 * while it runs, optionally with a selector to switch to afterwards.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import javax.jms.JMSException;

/**
 * 队列消息接收者。消息或推送给监听器，或由receive方法取得。
 */
public interface Receiver {
	String getSoleID();

	String getQueueName();

	Transport getTransport();

	void stop() throws ServerException;

	void setListener(ReceiverListener listener);

	MessageServerBytesMessage receive() throws JMSException;

	MessageServerBytesMessage receive(long timeout) throws JMSException;

	MessageServerBytesMessage receiveNoWait() throws JMSException;

	boolean modifySelector(String newSelector);

	boolean modifySelectorAndReset(String newSelector, String resetSelector);
}
