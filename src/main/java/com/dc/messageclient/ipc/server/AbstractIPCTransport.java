/*
 * Base for IPC transports that implement the messaging Transport interface over a queue URI. It
 * holds the listeners, the selector and an isStarted flag; start sets the flag and calls the
 * subclass's ready hook once, while stop and release are left to subclasses. The local and remote
 * addresses are both the URI's string. readMessage and both sendOneWay overloads throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package com.dc.messageclient.ipc.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;

public abstract class AbstractIPCTransport implements Transport {

	private TransportExceptionListener eListener;
	private MyLog log = MyLogHelper.getFactory().getLog(AbstractIPCTransport.class);
	protected IPCURI uri;
	protected TransportListener listener;
	private MessageSelector selector = null;
	/**
	 * Public and unsynchronized; isClosed reads it here, and IPCReceiverTransport clears it in
	 * stop so that a later start can run ready again.
	 */
	public boolean isStarted;

	public AbstractIPCTransport() {
		this.selector = null;
	}

	@Override
	public String getLocalAddress() {
		return uri.toString();
	}

	@Override
	public String getRemoteAddress() {
		return uri.toString();
	}

	@Override
	public MessageSelector getSelector() {
		return selector;
	}

	@Override
	public TransportExceptionListener getTransportExceptionListener() {
		return eListener;
	}

	@Override
	public TransportListener getTransportListener() {
		return listener;
	}

	@Override
	public boolean isClosed() {
		return !isStarted;
	}

	@Override
	public void readMessage() {
		throw new UnsupportedOperationException("This Method has not implemented!");
	}

	protected abstract void ready();

	public abstract void release();

	@Override
	public void sendOneWay(byte[] command) throws IOException {
		throw new UnsupportedOperationException("This Method has not implemented!");
	}

	@Override
	public void sendOneWay(DCMessage message) throws IOException {
		throw new UnsupportedOperationException("This Method has not implemented!");
	}

	@Override
	public void setSelector(MessageSelector selector) {
		this.selector = selector;
	}

	@Override
	public void setTransportExceptionListener(TransportExceptionListener e) {
		this.eListener = e;
	}

	@Override
	public void setTransportListener(TransportListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() throws ServerException {
		// The flag is set before ready runs, so a repeated start does nothing; if ready throws,
		// the flag stays set and a later start will not retry.
		if (!isStarted) {
			isStarted = true;
			ready();
			if (log.isDebugEnabled()) {
				log.debug("Start IPCQReceiver " + this + " finish.");
			}
		}
	}

	@Override
	public abstract void stop() throws ServerException;

	public IPCURI getURI() {
		return uri;
	}
}
