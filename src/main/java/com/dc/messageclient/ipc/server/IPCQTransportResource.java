/*
 * Pairs an IPC queue URI with the transport that serves it; the transport may be supplied later
 * through setTransport.
 */
package com.dc.messageclient.ipc.server;

import com.dc.messageserver.core.interfaces.ServerException;

public class IPCQTransportResource {
	private IPCURI q;
	private AbstractIPCTransport transport;

	public IPCQTransportResource(IPCURI q, AbstractIPCTransport transport) {
		this.q = q;
		this.transport = transport;
	}

	public IPCQTransportResource(IPCURI q) {
		this.q = q;
	}

	public void setTransport(AbstractIPCTransport transport) {
		this.transport = transport;
	}

	public IPCURI getQ() {
		return q;
	}

	public AbstractIPCTransport getTransport() {
		return transport;
	}

	/**
	 * With the one-argument constructor and no setTransport call, transport is null and this
	 * throws NullPointerException.
	 */
	public void stop() throws ServerException {
		transport.stop();
	}
}
