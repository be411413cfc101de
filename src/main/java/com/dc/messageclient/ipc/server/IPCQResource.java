/*
 * Pairs an IPC queue URI with its MyIPCQ and the side, sender or receiver, that owns it. release
 * stops the queue first and then releases it with that side flag.
 */
package com.dc.messageclient.ipc.server;

import com.dc.ipc.MyIPCQ;
import com.dc.messageserver.core.interfaces.ServerException;

public class IPCQResource {
	private IPCURI uri;
	private MyIPCQ ipcq;
	private boolean isSender;

	public IPCQResource(IPCURI uri, MyIPCQ ipcq, boolean isSender) {
		this.uri = uri;
		this.ipcq = ipcq;
		this.isSender = isSender;
	}

	public void setTransport(MyIPCQ ipcq) {
		this.ipcq = ipcq;
	}

	public IPCURI getIPCUri() {
		return uri;
	}

	public MyIPCQ getIPCQ() {
		return ipcq;
	}

	public void release() throws ServerException {
		ipcq.stop();
		ipcq.release(isSender);
	}
}
