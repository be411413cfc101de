/*
 * Receives raw byte commands from a transport, wraps each one as a MessageServerBytesMessage, and
 * either hands it to a ReceiverListener or buffers it in a blocking queue when no listener is set
 * yet. The constructor gets a transport from TransportFactory, then start() registers the receiver
 * with the session. For IPC URIs the transport starts only after registration succeeds; for other
 * URIs it starts before. Buffered messages are either drained to the listener by setListener or
 * pulled out by the receive methods, which all read the same queue. stop() stops the transport,
 * unregisters through SessionImpl, and releases IPC resources when unregistering succeeds.
 */
package com.dc.messageclient.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageclient.ipc.server.IPCReceiverTransport;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

public class ReceiverImpl implements Receiver, TransportListener,
		TransportExceptionListener {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ReceiverImpl.class);
	private long defaultTimeout = 30000;

	private ReceiverListener listener;
	private Transport transport;
	private String soleID;
	private String queueName;
	private Session session;
	private String selector;
	/**
	 * Holds messages that arrive while no listener is set; receive, receive(timeout) and
	 * receiveNoWait read only from here, so they see nothing once a listener is in place.
	 */
	private LinkedBlockingQueue<MessageServerBytesMessage> remains = new LinkedBlockingQueue<MessageServerBytesMessage>();

	/**
	 * True when TransportFactory classifies the URI as IPC; decides whether the transport starts
	 * before or after session registration.
	 */
	boolean ipc;

	public ReceiverImpl(URI uri, String queueName, Session session,
			String selector) throws IOException, ServerException {
		transport = TransportFactory.getInstance().getTransport(uri, this);
		ipc = TransportFactory.isIPC(uri);
		transport.setTransportExceptionListener(this);
		this.queueName = queueName;
		this.session = session;
		this.selector = selector;
		// Registration happens here, so a constructed receiver is already registered; a
		// registration IOException stops it and propagates out of the constructor.
		start();
	}

	@Override
	public void onCommand(byte[] command) {
		// A command that cannot be parsed is dropped after its stack trace is printed; nothing is
		// queued or delivered for it.
		MessageServerBytesMessage message = null;
		try {
			message = new MessageServerBytesMessage(command);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The unlocked read is a fast path; the null check is repeated under the same lock
		// setListener drains with, so a message queued here is still picked up by that drain.
		if (listener != null) {
			listener.onMessage(message);
		} else {
			synchronized (this) {
				if (listener == null) {
					// 说明并未获得Listener,暂时存入remains中.等待异步通知listener
					try {
						remains.put(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					log.info("add remain message finish,size of remains is :"
							+ remains.size());
				} else {
					listener.onMessage(message);
				}
			}
		}

	}

	/**
	 * The listener is assigned before the drain, so messages arriving during the drain go straight
	 * to it; with a null listener every buffered message is removed and discarded, with an error
	 * logged for each.
	 */
	public void setListener(ReceiverListener listener) {
		this.listener = listener;
		// 说明有残留消息,需要进行处理
		synchronized (this) {
			while (remains.size() > 0) {
				MessageServerBytesMessage msg = remains.remove();
				if (listener != null) {
					listener.onMessage(msg);
				} else {
					log.error("message listener is null!");
				}
			}
		}

	}

	public void stop() throws ServerException {
		// Does nothing once the transport is closed; this also guards the call made from start()
		// after a failed registration.
		if (!transport.isClosed()) {
			transport.stop();
			boolean success = false;
			try {
				// The session must be a SessionImpl; an IOException while unregistering becomes a
				// ServerException naming the local address.
				success = ((SessionImpl) session).unRegisterReceiver(this);
			} catch (IOException e) {
				e.printStackTrace();
				throw new ServerException("unRegister receiver --> "
						+ transport.getLocalAddress() + " failed.");
			}
			if (success) {
				// IPC resources are released only after a successful unregister, which SessionImpl
				// reports only for IPC transports.
				if (transport instanceof IPCReceiverTransport) {
					IPCReceiverTransport tran = (IPCReceiverTransport) transport;
					tran.release();
					IPCResourceManager.getInstance().removeIPCQResource(
							tran.getURI());
				}
			}
		}
	}

	private void start() throws IOException, ServerException {
		transport.setTransportListener(this);
		if (!ipc) {
			transport.start();
		}
		// The transport's local address becomes the sole ID, the key SessionImpl stores this
		// receiver under after registration.
		soleID = transport.getLocalAddress();
		try {
			if (log.isDebugEnabled()) {
				log.debug("Register receiver with sole id [" + soleID
						+ "] has started.");
			}
			session.registerReceiver(this, this.selector);
			if (log.isDebugEnabled()) {
				log.debug("Register receiver with sole id [" + soleID
						+ "] finish.");
			}
			if (ipc) {
				transport.start();
			}
		} catch (IOException ioe) {
			this.stop();
			throw ioe;
		}
	}

	public Transport getTransport() {
		return this.transport;
	}

	public String getSoleID() {
		return this.soleID;
	}

	public String getQueueName() {
		return queueName;
	}

	/**
	 * Asynchronous transport errors are ignored by this receiver.
	 */
	@Override
	public void onAsyncException(Throwable error) {
	}

	public boolean modifySelector(String newSelector) {
		return session.modifySelector(this, newSelector);
	}

	public boolean modifySelectorAndReset(String newSelector,
			String resetSelector) {
		return session.modifySelectorAndReset(this, newSelector, resetSelector);
	}

	@Override
	public MessageServerBytesMessage receive() throws JMSException {
		try {
			// Blocks until a buffered message exists; returns null if the thread is interrupted
			// while waiting.
			return remains.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public MessageServerBytesMessage receive(long timeout) throws JMSException {
		try {
			// Waits up to timeout milliseconds, then returns null if still empty; a timeout of 0
			// returns immediately.
			return remains.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public MessageServerBytesMessage receiveNoWait() throws JMSException {
		// Returns null at once when nothing is buffered.
		return remains.poll();
	}
}
