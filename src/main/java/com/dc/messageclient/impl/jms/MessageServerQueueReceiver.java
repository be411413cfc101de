/*
 * Adapts a client Receiver to a JMS QueueReceiver. Receive calls go straight to the underlying
 * receiver, while the queue and selector are only stored and returned. A JMS MessageListener is
 * wrapped in a ReceiverListener so that pushed messages reach it.
 */
package com.dc.messageclient.impl.jms;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageserver.core.interfaces.ServerException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class MessageServerQueueReceiver implements QueueReceiver {

	private static MyLog log = MyLogHelper.getFactory().getLog(MessageServerQueueReceiver.class);

	private Receiver smartReceiver;
	private final Queue queue;
	private final String selector;

	private MessageListener listener;

	/**
	 * The selector is only kept for getMessageSelector; it is not passed on to the receiver given
	 * here.
	 */
	public MessageServerQueueReceiver(Receiver smartReceiver, Queue queue, String selector) {
		this.selector = selector;
		this.queue = queue;
		this.smartReceiver = smartReceiver;

	}

	public Queue getQueue() throws JMSException {
		return queue;
	}

	/**
	 * Closing stops the underlying receiver; the stored listener is left in place.
	 */
	public void close() throws JMSException {
		try {
			smartReceiver.stop();
		} catch (ServerException e) {
			throw JMSExceptionSupport.create("close receiver failed.", e);
		}
	}

	public MessageListener getMessageListener() throws JMSException {
		return this.listener;
	}

	public String getMessageSelector() throws JMSException {
		return selector;
	}

	public Message receive() throws JMSException {
		return smartReceiver.receive();
	}

	public Message receive(long timeout) throws JMSException {
		return smartReceiver.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException {
		return smartReceiver.receiveNoWait();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		this.listener = listener;
		// A null listener is removed from the receiver, so messages wait for the receive calls.
		if (listener == null) {
			smartReceiver.setListener(null);
			return;
		}
		// The adapter captures this call's listener, so a later call installs a new adapter
		// instead of changing this one; messages arrive as MessageServerBytesMessage.
		smartReceiver.setListener(new ReceiverListener() {
			@Override
			public void onMessage(MessageServerBytesMessage message) {
				listener.onMessage(message);
			}
		});
	}

}
