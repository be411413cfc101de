/*
 * Checks that the first byte read from a client socket channel is the tag 'M'. Any other byte is
 * logged with the connection's local and remote addresses, whatever else can be read at once is
 * dumped in hex, and the connection is rejected with an IOException.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.IMOMMessageValid;
import com.dc.messageserver.util.LogPrintTool;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SimpleMessageValid implements IMOMMessageValid {
	private static MyLog log = MyLogHelper.getFactory().getLog(SimpleMessageValid.class);
	private static byte tag = 'M';
	/**
	 * Both buffers are reused across calls, so one instance should not check two channels at the
	 * same time.
	 */
	private ByteBuffer momTag = ByteBuffer.allocate(1);
	private int bufferSize = 10260;
	private ByteBuffer readBuffer =  ByteBuffer.allocate(bufferSize);
	/**
	 * Consumes one byte from the channel. If that read returns 0 or -1, no byte is checked and the
	 * method returns true; only a byte other than the tag is rejected.
	 */
	public boolean isValid(SocketChannel socketChannel) throws IOException{
		
		momTag.clear();
		momTag.limit(1);
		int length = socketChannel.read(momTag);
		momTag.flip();
		if (length > 0 && momTag.get(0) != tag) { // client invalid connection
			log.error("Illegal message received ! connect: "+getAddress(socketChannel));
			readBuffer.clear();
			// A single read of at most 10260 bytes; -1 means the peer closed, which raises
			// EOFException instead of the generic IOException.
			int count = socketChannel.read(readBuffer);
			
			if(count == 0){//没有数据可以读
				readBuffer.flip();
			} else if(count == -1){//end of stream
				throw new EOFException();
			}else {

				readBuffer.flip();
				byte[] msg = new byte[count];
				readBuffer.get(msg, 0, count);
				log.error(LogPrintTool.printToHex(msg));
			}
			throw new IOException("Illegal message");
		}
		return true;
	}

	public byte[] getTag(){
		return new byte[]{tag};
	}

	private String getAddress(SocketChannel socketChannel) {
		try{
			Socket socket = socketChannel.socket();
			String local = socket.getLocalAddress().toString()+":"+socketChannel.socket().getLocalPort();
			String remote = socket.getRemoteSocketAddress().toString();

			return "localAddress:[" + local + "] remoteAddress["
					+ remote + "]";
		} catch(Throwable e){
			// Any failure while building the address text, such as a socket with no remote
			// address, yields an empty string so the error log line is still written.
			return "";
		}
	}
}
