/*
 * Serves an admin channel: each command on an accepted transport is handed to a processor from
 * AdminProcessorImpl.newInstance(), and any non-null reply is written back on the same transport.
 * onAccept installs that listener, then starts the transport, then sends a marshalled
 * AdminChannelRegistFinishCommand to tell the client the channel is ready. Every step prints and
 * swallows its exceptions, so a failed start is still followed by the attempt to send the finish
 * command.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.command.AdminChannelRegistFinishCommand;
import com.dc.messageserver.core.impl.processor.AdminProcessorImpl;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.Transform;

import java.io.IOException;

public class AcceptAdminProcessor implements AcceptListener {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			AcceptAdminProcessor.class);

	private void doService(MessageWithSenderInfo msg, Transport transport) {
		byte[] response = null;
		CommandProcessor processor = null;
		if (log.isInfoEnabled()) {
			log.info("received a admin message from "
					+ transport.getRemoteAddress() + " ...");
		}
		processor = AdminProcessorImpl.newInstance();
		try {
			response = processor.process(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null reply, including the case where process threw, means nothing is sent back.
		if (response != null) {
			try {
				transport.sendOneWay(response);
				if (log.isInfoEnabled()) {
					log.info("send admin response to "
							+ transport.getRemoteAddress() + " finished...");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void onAccept(final Transport transport) {
		if (log.isInfoEnabled()) {
			log.info("accept a admin socket at url"
					+ transport.getRemoteAddress());
		}
		// The listener is installed before start() so it is in place once the transport begins
		// delivering commands.
		transport.setTransportListener(new TransportListener() {
			public void onCommand(byte[] command) {
				MessageWithSenderInfo msg = null;
				try {
					// An empty sender id is enough here because the reply goes to the transport
					// captured by this listener, not to one looked up by id.
					msg = new MessageWithSenderInfo(command, "");
				} catch (IOException e) {
					e.printStackTrace();
				}
				doService(msg, transport);
			}
		});
		try {
			transport.start();
		} catch (ServerException e) {
			e.printStackTrace();
		}
		// send registryFinish to as a resp to default format admin channel
		Command command = new AdminChannelRegistFinishCommand();
		try {
			// Reached even when start() threw above.
			transport.sendOneWay(Transform.marshal(command));
			if (log.isDebugEnabled()) {
				log.debug("admin channel from client "
						+ transport.getRemoteAddress() + " is valid now...");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
