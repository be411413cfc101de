/*
 * Receiving transport for an IPC queue that delegates to an IPCQReceiver built on the MyIPCQ
 * already held in IPCResourceManager for the URI. Messages reach the TransportListener through a
 * ReceiverListener callback; with no listener set, readMessage pulls one message and only logs it.
 * start runs ready to start the receiver, stop halts it, and release frees the shared queue
 * resource. Closure is judged by the receiver's own state rather than the isStarted flag.
 */
package com.dc.messageclient.ipc.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.ipc.MyIPCQ;
import com.dc.ipc.ReceiverListener;
import com.dc.ipc.client.IPCQReceiver;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class IPCReceiverTransport extends AbstractIPCTransport implements Transport {

	private MyLog log = MyLogHelper.getFactory().getLog(IPCReceiverTransport.class);

	private IPCQReceiver ipcQReceiver;

	private IPCQResource ipcqResource;

	public IPCReceiverTransport(URI _uri, boolean isServer) throws URISyntaxException {
		uri = new IPCURI(_uri);
		String queueName = uri.getQueueName();
		// The resource must already be registered, as IPCCheckIn does; otherwise getIPCQ is called
		// on null.
		ipcqResource = IPCResourceManager.getInstance().getIPCQResource(uri);
		MyIPCQ ipcq = ipcqResource.getIPCQ();
		ipcQReceiver = new IPCQReceiver(queueName, isServer, ipcq, uri);

		// In server mode, a shutdown hook stops the receiver and removes the resource when the JVM
		// exits.
		if (isServer) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					ipcQReceiver.stop();
					IPCResourceManager.getInstance().removeIPCQResource(uri);
				}
			});
		}
	}

	@Override
	public MessageSelector getSelector() {
		return null;
	}

	@Override
	public void readMessage() {
		if (listener == null) {
			byte[] msg = null;
			try {
				msg = ipcQReceiver.receive();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (msg != null && log.isDebugEnabled()) {
				log.debug("Message received is :" + new String(msg));
			}
		}
	}

	@Override
	protected void ready() {
		ipcQReceiver.start();
	}

	@Override
	public void release() {
		try {
			ipcqResource.release();
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop() throws ServerException {
		if (isStarted) {
			ipcQReceiver.stop();
			isStarted = false;
		}
	}

	@Override
	public void setTransportListener(TransportListener l) {
		this.listener = l;
		// Each incoming byte array is forwarded unchanged to the listener's onCommand.
		ReceiverListener rl = new ReceiverListener() {
			@Override
			public void callback(byte[] msg) {
				l.onCommand(msg);
			}
		};
		ipcQReceiver.setListener(rl);
	}

	@Override
	public boolean isClosed() {
		return ipcQReceiver.isStop();
	}
}
