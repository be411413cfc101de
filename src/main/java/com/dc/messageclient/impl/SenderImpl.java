/*
 * Sends DCMessage objects one way over a transport from TransportFactory and listens on that same
 * transport for send-failure prompts from the server. Prompt code 100001 clears the permission
 * flag and starts a background thread (run) that polls session.isQueueFull every QUERY_INTERVAL
 * milliseconds until the queue has room, then restores permission. While permission is false, send
 * throws an IOException carrying the last prompt. stop() stops the transport, ends the polling
 * loop and releases IPC transport resources, with isStarted keeping the teardown to a single run.
 */
package com.dc.messageclient.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageclient.ipc.server.AbstractIPCTransport;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageclient.ipc.server.IPCSenderTransport;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;

public class SenderImpl implements Sender, TransportListener,
		TransportExceptionListener, Runnable {
	private static MyLog log = MyLogHelper.getFactory()
			.getLog(SenderImpl.class);
	private final String queueName;
	private final static long QUERY_INTERVAL = 1000;

	private Transport transport;
	private Session session;
	private String soleID;
	/**
	 * Gate for send; starts true, cleared by a 100001 prompt, and set again by run once the queue
	 * is no longer full.
	 */
	private boolean permission = true;
	/**
	 * Set by stop so a running depth-polling loop exits.
	 */
	private boolean isQueryStop;
	/**
	 * Last server prompt as "code : message", used as the text of the IOException thrown while
	 * sending is blocked.
	 */
	private String prompt;
	private URI uri;
	private boolean isStarted;

	public SenderImpl(URI uri, String queueName, Session session)
			throws IOException, ServerException {
		this.uri = uri;
		transport = TransportFactory.getInstance().getTransport(uri, this);
		transport.setTransportExceptionListener(this);
		// queueName and session are assigned only after start() returns.
		start();
		this.queueName = queueName;
		this.session = session;
	}

	public void onCommand(byte[] command) {
		if (log.isInfoEnabled()) {
			log.info("Server give Sender an send fail prompt.");
		}
		// The command must hold at least 70 bytes: 6 for the code and 64 for the message, decoded
		// with the platform charset. Shorter arrays make these constructors throw
		// IndexOutOfBoundsException. Example: "100001" plus 64 padded bytes of text gives the
		// prompt "100001 : text".
		String code = new String(command, 0, 6);
		String msg = new String(command, 6, 64).trim();
		String prompt = code + " : " + msg;
		this.prompt = prompt;
		// "100001": queue is full, suspend sending until the depth check clears it
		if ("100001".equals(code) && permission) {
			permission = false;
			// Because permission is checked first, a repeated 100001 while sending is already
			// blocked starts no second polling thread.
			Thread t = new Thread(this, "Query Q Depth State");
			t.start();
		} else if ("100002".equals(code)) {
			log.error(prompt);
		}
	}

	public void run() {
		// Exits either when the queue reports room or when stop sets isQueryStop; an exception
		// from isQueueFull is printed and the check is retried at once, without sleeping.
		while (!isQueryStop) {
			try {
				boolean isFull = session.isQueueFull(queueName);
				if (isFull) {
					Thread.sleep(QUERY_INTERVAL);
					continue;
				}
				this.permission = true;
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void send(DCMessage message) throws IOException {
		if (permission) {
			transport.sendOneWay(message);
		} else {
			throw new IOException(prompt);
		}
	}

	/**
	 * The unlocked check skips the lock when already stopped; the recheck inside makes concurrent
	 * calls tear down only once.
	 */
	public void stop() throws ServerException {
		if (!isStarted)
			return;
		synchronized (this) {
			if (isStarted) {
				transport.stop();
				this.isQueryStop = true;
				if (transport instanceof AbstractIPCTransport) {
					AbstractIPCTransport tran = (AbstractIPCTransport) transport;
					tran.release();
					IPCResourceManager.getInstance().removeIPCQResource(
							tran.getURI());
				}
				isStarted = false;
			}
		}
	}

	/**
	 * isStarted is set only after the transport starts, so if transport.start throws, stop later
	 * does nothing.
	 */
	private void start() throws ServerException {
		transport.start();
		this.soleID = transport.getLocalAddress();
		if (log.isDebugEnabled()) {
			log.debug("Sender Sole ID is :" + this.soleID + " started.");
		}
		isStarted = true;
	}

	public String getSoleID() {
		return this.soleID;
	}

	public String getQueueName() {
		return this.queueName;
	}

	public Transport getTransport() {
		return transport;
	}

	@Override
	public void onAsyncException(Throwable error) {
		// Only IPC connections react, by stopping and releasing the transport; isStarted is left
		// unchanged.
		boolean isIpc = TransportFactory.isIPC(uri);
		if (isIpc) {
			try {
				transport.stop();
			} catch (ServerException e) {
				e.printStackTrace();
			}
			((IPCSenderTransport) transport).release();
		}
	}

	public URI getServerURI() {
		return this.uri;
	}

	/**
	 * Changes only the URI used by getServerURI and onAsyncException; the existing transport is
	 * kept.
	 */
	public void setServerURI(URI uri){
		this.uri = uri;
	}
}
