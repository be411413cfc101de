/*
 * Routes each command that arrives on an accepted connection into one named queue. onAccept puts a
 * listener on the transport. The listener wraps each byte command with the transport's remote
 * address as the sender id and passes it to doService, which dispatches it to the queue. Errors
 * are printed and not rethrown.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;

public class AcceptActionProcessor implements AcceptListener {
	private String queueName;
	private static MyLog log = MyLogHelper.getFactory().getLog(
			AcceptActionProcessor.class);

	public AcceptActionProcessor(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * The queue is looked up through ServerManager on every message rather than once in the
	 * constructor.
	 */
	protected void doService(MessageWithSenderInfo msg) {
		try {
			Queue queue = ServerManager.instance().getQueue(queueName);
			if (queue == null) {
				String message = "Cannot find queue with named => " + queueName;
				log.error(message);
				// Thrown only to reach the catch below, so the caller gets no signal that the
				// queue was missing.
				throw new IllegalAccessException(message);
			}
			queue.dispatch(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onAccept(final Transport transport) {
		// save the sole id for this transport
		final String soleID = transport.getRemoteAddress();
		transport.setTransportListener(new TransportListener() {
			public void onCommand(byte[] command) {
				MessageWithSenderInfo msg = null;
				try {
					msg = new MessageWithSenderInfo(command, soleID);
				} catch (IOException e) {
					e.printStackTrace();
				}
				doService(msg);
			}
		});
	}
}
