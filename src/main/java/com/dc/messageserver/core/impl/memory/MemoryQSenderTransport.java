/*
 * Sending side of the memory-queue transport. Each message is wrapped in an InnerMessage and added
 * to the shared in-memory queue whose name comes from this transport's URI. A DCMessage is first
 * flattened into one byte array.
 */
package com.dc.messageserver.core.impl.memory;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dcfs.impls.esb.client.HalfConcurrentQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

public class MemoryQSenderTransport extends AbstractMemoryQTransport implements
		Transport {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MemoryQSenderTransport.class);

	public MemoryQSenderTransport(URI uri) {
		super(uri);
	}

	@Override
	public void sendOneWay(byte[] command) throws IOException {
		_send(command);

	}

	private void _send(Object command) throws IOException {
		// The payload is either the raw byte array or the flattened DCMessage, wrapped with an
		// empty first argument.
		InnerMessage para = new InnerMessage("", command, null, null);
		BlockingQueueAgent<InnerMessage> pipe = SharedQueueManager
				.getInstance().getMemoryQWithName(getMQName());
		HalfConcurrentQueue queue = pipe.getQueue();
		// Any Throwable from the add is rethrown as an IOException naming the pipe, so callers see
		// one failure type.
		try {
			queue.add(para);
			if (log.isDebugEnabled()) {
				log.debug("Send message to pipleline with name [" + pipeName
						+ "] finish.");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IOException("Send message to pipleline with name [" + pipeName
					+ "] error.", e);
		}
		
	}

	@Override
	public void sendOneWay(DCMessage message) throws IOException {
		_send(getPkg(message));
	}

	private byte[] getPkg(DCMessage message) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] header = message.getHeader();
		byte[] appHeader = (byte[]) message.getAppHeader();
		byte[] appBody = (byte[]) message.getAppBody();
		// Header, application header and body are written back to back with no separators or
		// lengths, so a 4-byte header, a 10-byte app header and a 20-byte body give a 34-byte
		// array.
		os.write(header);
		os.write(appHeader);
		os.write(appBody);
		os.flush();
		os.close();
		return os.toByteArray();
	}

}
