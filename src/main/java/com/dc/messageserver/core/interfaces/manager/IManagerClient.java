/*
 * An admin-channel client with a start and stop lifecycle: it sends raw command bytes and passes
 * incoming data and asynchronous failures to the listeners set on it.
 */
package com.dc.messageserver.core.interfaces.manager;

import com.dc.messageserver.core.interfaces.IService;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

public interface IManagerClient extends IService {
	/**
	 * Failures surface as ManagerException, not IOException.
	 */
	void send(byte[] command) throws ManagerException;

	void setTransportListener(TransportListener transportListener);

	void setTransportExceptionListener(TransportExceptionListener exceptionListener);

	TransportExceptionListener getTransportExceptionListener();

	String getLocalAddress();

	String getRemoteAddress();

	boolean isClosed();
}
