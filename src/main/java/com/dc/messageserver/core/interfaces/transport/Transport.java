/*
 * One connection with a lifecycle: it sends raw commands or DCMessages one-way, hands what it
 * reads to a TransportListener and hands failures to an exception listener.
 */
package com.dc.messageserver.core.interfaces.transport;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.IService;

import java.io.IOException;

public interface Transport extends IService {
	String getLocalAddress();

	String getRemoteAddress();

	/**
	 * Holds this receiver's MessageSelector, whose property=value pair decides which messages
	 * match it.
	 */
	MessageSelector getSelector();

	void setSelector(MessageSelector selector);

	TransportListener getTransportListener();

	void setTransportListener(TransportListener transportListener);

	TransportExceptionListener getTransportExceptionListener();

	void setTransportExceptionListener(TransportExceptionListener exceptionListener);

	boolean isClosed();

	void readMessage();

	void sendOneWay(byte[] command) throws IOException;

	void sendOneWay(DCMessage message) throws IOException;
}
