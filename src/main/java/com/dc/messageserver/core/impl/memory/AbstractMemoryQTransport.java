/*
 * Common base for transports that pass messages through named in-process memory queues instead of
 * sockets. The constructor's URI is both the local and the remote address, and getMQName turns it
 * into the key of the shared queue. start() and stop() only flip a flag that isClosed() reports.
 * Sending, reading and listener registration throw UnsupportedOperationException here, so each
 * subclass overrides the direction it supports.
 */
package com.dc.messageserver.core.impl.memory;

import com.dc.messageclient.ipc.client.MEMURI;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractMemoryQTransport implements Transport {
	private URI uri;
	/**
	 * The full URI string, kept as the fallback queue name and used in subclass log text.
	 */
	protected String pipeName;
	protected TransportListener listener;
	protected MessageSelector selector;
	/**
	 * Starts false, so a new transport reports isClosed() as true until start() is called.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean();

	public AbstractMemoryQTransport(URI uri) {
		this.uri = uri;
		this.pipeName = uri.toString();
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
		 
		return null;
	}

	@Override
	public TransportListener getTransportListener() {
		 
		return listener;
	}

	@Override
	public boolean isClosed() {
		 
		return !isStarted.get();
	}

	@Override
	public void readMessage() {
		 
		throw new UnsupportedOperationException("This Method has not implemented!");
	}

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

	/**
	 * The exception listener is not stored, which is why getTransportExceptionListener returns
	 * null.
	 */
	@Override
	public void setTransportExceptionListener(
			TransportExceptionListener exceptionListener) {

	}

	@Override
	public void setTransportListener(TransportListener listener) {
		 
		throw new UnsupportedOperationException("This Method has not implemented!");
	}

	@Override
	public void start() throws ServerException {
		isStarted.compareAndSet(false, true);
	}

	@Override
	public void stop() throws ServerException {
		isStarted.compareAndSet(true, false);
	}
	
	/**
	 * Parses the string again with MEMURI to get the queue name; if it is not a valid URI, the
	 * whole string is used as the name.
	 */
	protected String getMQName(){
		String qname = this.pipeName;
		try {
			MEMURI memUri = new MEMURI(new URI(this.pipeName));
			qname = memUri.getQueueName();
		} catch (URISyntaxException e) {
		}
		return qname;
	}
}
