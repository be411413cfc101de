/*
 * Receiving side of the memory-queue transport. Registering a TransportListener wires an anonymous
 * handler into consumer listeners on the named queue, and the byte body of each consumed message
 * is passed to the listener's onCommand.
 */
package com.dc.messageserver.core.impl.memory;

import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dcfs.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemoryQReceiveTransport extends AbstractMemoryQTransport
		implements Transport {
	/**
	 * Pool of 20 threads handed to every consumer listener created for this transport's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(20);

	public MemoryQReceiveTransport(URI uri) {
		super(uri);

	}

	public void setTransportListener(final TransportListener listener) {
		// Only the first listener set takes effect; later calls find the field non-null and return
		// without creating more consumers.
		if (this.listener == null) {
			synchronized (this) {
				if (this.listener == null) {
					this.listener = listener;

					MemoryRouterIServiceHandler handler = new MemoryRouterIServiceHandler() {

						@Override
						public byte[] dispatch(String serviceName, Object msg,
								Properties appHeaders) {
							InnerMessage innerMsg = (InnerMessage) msg;
							Object body = innerMsg.getMsg();
							byte[] bytes = null;
							// A body that is not a byte array reaches onCommand as null, and
							// dispatch always returns null.
							if (body instanceof byte[]) {
								bytes = (byte[]) body;
							}
							listener.onCommand(bytes);
							return null;
						}

						@Override
						public byte[] dispatch(String serviceName,
								byte[] msg, Properties appHeaders) {
							throw new UnsupportedOperationException("This Method has not implemented!");

						}

					};
					MemoryQNRLisManager.getInstance().createNRCL(
							super.getMQName(), executor,
							handler);

				}
			}
		}

	}

}
