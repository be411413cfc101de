package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;

/**
 * Routes every command from an accepted transport to the one topic named at construction, tagging
 * each message with the sender's remote address.
 */
public class TopicAcceptProcessorListener implements AcceptListener {
	private String topicName;
	private static MyLog log = MyLogHelper.getFactory().getLog(
			TopicAcceptProcessorListener.class);

	public TopicAcceptProcessorListener(String topicName) {
		this.topicName = topicName;
	}

	/**
	 * Errors, including a missing topic, are printed or logged here and never reach the transport
	 * listener.
	 */
	private void doService(MessageWithSenderInfo msg) {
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
