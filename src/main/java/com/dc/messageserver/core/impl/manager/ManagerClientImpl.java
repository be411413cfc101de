/*
 * Carries length-prefixed admin commands over one TCP socket, either one accepted by the server or
 * one this class opens to a URI. A frame is an optional tag from messageValid, a four-byte length
 * written by IntByteConvertor, then the payload; the tag is present only when the message.valid
 * system property is "true". send builds frames, and a daemon Reader thread parses incoming frames
 * and passes each payload to the TransportListener. The isStarted flag is shared by start, stop,
 * close, onError and the reader loop. onError acts only while the flag is set, and closing clears
 * it, which also ends the reader loop.
 */
package com.dc.messageserver.core.impl.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageserver.core.impl.SimpleMessageValid;
import com.dc.messageserver.core.interfaces.IMOMMessageValid;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManagerClientImpl extends Observable implements IManagerClient {
	private class Reader implements Runnable {

		/**
		 * Reads up to length bytes into the buffer, stopping early at end of stream.
		 */
		private void readInputStream(int length, byte[] buffer)
				throws IOException {
			// If the stream ends early this returns without error, leaving the rest of the buffer
			// unchanged for the caller to read.
			int offset = 0, remaining = length, count;

			while ((count = ManagerClientImpl.this.input.read(buffer,
					offset, remaining)) != -1) {
				offset += count;
				remaining -= count;
				if (remaining == 0)
					break;
			}
		}

		/**
		 * Reads a command of the given length, growing the buffer only as data arrives.
		 */
		private byte[] readCommand(int length) throws IOException {
			// The initial capacity is capped at 8192, and each read asks for at most what remains.
			// This way a large declared length does not allocate memory up front, and no bytes of
			// the next frame are consumed. Example: 20000 is read as 8192, 8192 and 3616 when the
			// socket delivers full chunks. End of stream before the length is reached throws
			// IOException.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] buffer = new byte[8192];
			int remaining = length, count;
			while (remaining > 0) {
				count = ManagerClientImpl.this.input.read(buffer, 0,
						Math.min(buffer.length, remaining));
				if (count == -1)
					throw new IOException("remote socket is closed...");
				out.write(buffer, 0, count);
				remaining -= count;
			}
			return out.toByteArray();
		}

		@Override
		public void run() {
			byte[] tag,msgTag;
			// Runs until stop or onError clears isStarted, or until input is shut down.
			while (ManagerClientImpl.this.isStarted.get()
					&& !ManagerClientImpl.this.socket.isInputShutdown()) {
				byte[] lengthByte = new byte[4];
				try {
					
					// The tag is expected only when validation is on at both ends; a mismatch is
					// handled like any other read failure.
					if(msgValid){
						if(messageValid!=null){
							tag = messageValid.getTag();
							int taglen = tag.length;
							msgTag = new byte[taglen];
							readInputStream(taglen, msgTag);
							if (!tagMatches(msgTag,tag))
								throw new IOException("msg is not valid");
						}
					}

					readInputStream(4, lengthByte);

					int commandLength = IntByteConvertor.byte2Int(lengthByte);

					// 如果读入的长度超过管理命令最大长度，则判为非法命令
					if (commandLength >= 0 && commandLength < 1246907721) {
						byte[] commandByte = readCommand(commandLength);

						// A zero-length command is treated as a closed socket.
						if (commandByte.length == 0) {
							throw new IOException("remote socket is closed...");
						}
						ManagerClientImpl.this.listener.onCommand(commandByte);

					} else {
						ManagerClientImpl.this.onError(new IOException(
								"illegal command length " + commandLength));
						break;
					}
				} catch (IOException e) {
					// onError closes the socket and clears isStarted, so continue lets the loop
					// condition end the thread. If the client was already stopped, onError does
					// nothing and the loop ends the same way.
					try {
						ManagerClientImpl.this.onError(e);
					} catch (IOException e1) {
					}
					continue;

				}
			}

		}

		/**
		 * Compares msgTag.length bytes; the only caller allocates msgTag with tag.length, so both
		 * arrays are the same length.
		 */
		private boolean tagMatches(byte[] msgTag, byte[] tag){
			int len = msgTag.length;
			for (int i=0;i<len;i++){
				if(msgTag[i]!=tag[i])
					return false;
			}
				return true;
		}
	}

	private static MyLog logger = MyLogHelper.getFactory().getLog(
			ManagerClientImpl.class);

	private static final int TIMEOUT = 60000;

	private InputStream input;
	
	private IMOMMessageValid messageValid = new SimpleMessageValid();
	
	/**
	 * Read once for each instance. Only "true", in any letter case, turns validation on, and both
	 * ends must agree because it changes the frame layout.
	 */
	private String valid =System.getProperty("message.valid","false");

	private boolean msgValid =Boolean.valueOf(valid);
	
	private boolean isUseLocalHost = false;

	private TransportListener listener;

	private TransportExceptionListener exceptionListener;

	private OutputStream output;

	@SuppressWarnings("unused")
	private URI serverURI;

	private AtomicBoolean isStarted = new AtomicBoolean(false);

	private Socket socket;

	public ManagerClientImpl(URI managerServerURI) throws ManagerException {
		this(managerServerURI, TIMEOUT);

	}

	/**
	 * The ConnectionImpl is added as an Observer and is notified through onError when the
	 * connection fails.
	 */
	public ManagerClientImpl(URI serverAddress, ConnectionImpl connectionImpl)
			throws ManagerException {
		this(serverAddress, TIMEOUT);
		this.addObserver(connectionImpl);
	}

	/**
	 * 服务器端新连接，启动对应客户端对象
	 */
	public ManagerClientImpl(Socket socket) throws ManagerException {

		// The accepted socket is already connected, so only options and streams are set up; a
		// failure to set an option is only logged.
		this.socket = socket;

		try {
			this.socket.setTcpNoDelay(true);
		} catch (SocketException e1) {
			logger.warn("set TcpNoDelay to true failed! ",e1);
		}

		try {
			this.socket.setKeepAlive(true);
		} catch (SocketException e1) {
			logger.warn("set KeepAlive to true failed! ",e1);
		}

		try {
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException e) {
			throw new ManagerException(e);
		}
	}

	/**
	 * 客户端新连接，向服务器发起连接请求后，生成对应客户端对象
	 */
	public ManagerClientImpl(URI managerServerURI, int timeout)
			throws ManagerException {

		// Options are set before connecting. The connect timeout is in milliseconds, and is 60000
		// when the URI-only constructor is used. Any failure, including an unknown host, becomes
		// ManagerException.
		this.serverURI = managerServerURI;
		this.socket = new Socket();

		try {
			this.socket.setTcpNoDelay(true);
		} catch (SocketException e1) {
			logger.warn("set TcpNoDelay to true failed! ",e1);
		}

		try {
			this.socket.setKeepAlive(true);
		} catch (SocketException e1) {
			logger.warn("set KeepAlive to true failed! ",e1);
		}
		try {
			String host = resolveHostName(managerServerURI.getHost());
			SocketAddress sockAddr = new InetSocketAddress(host,managerServerURI.getPort());
			
			
			socket.connect(sockAddr, timeout);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (Exception e) {
			throw new ManagerException(e);
		}

	}

	/**
	 * Example with a 2-byte tag and a 10-byte payload: the tag goes at 0–1, the length at 2–5 and
	 * the payload at 6–15, 16 bytes in all. Without validation the same payload takes 14 bytes,
	 * with the length at 0–3.
	 */
	private byte[] compositeBytes(byte[] src){
		int length =src.length;
		int taglen;
		byte[] tag;

		if(msgValid){
			if(messageValid!=null){
				tag = messageValid.getTag();
				taglen = tag.length;
				byte[] dest = new byte[length+4+taglen];
				System.arraycopy(tag, 0, dest, 0,taglen);
				 IntByteConvertor.int2Byte(length, dest, taglen);
				 System.arraycopy(src, 0, dest, 4+taglen, length);
				 return dest;
			}
		}
		
		byte[] dest = new byte[length+4];

        IntByteConvertor.int2Byte(length, dest, 0);

		System.arraycopy(src, 0, dest, 4,length);
		return dest;
	}
	
	/**
	 * Returns "localhost" only when isUseLocalHost is set and the target is this machine's own
	 * host name.
	 */
	private String resolveHostName(String host) throws UnknownHostException{
		
		// 如果当前机器既是server，也是client，并且是通本机模式，则直接通过 localhost 访问
		String localName = InetAddress.getLocalHost().getHostName();
		if (localName != null && this.isUseLocalHost
				&& localName.equals(host)) {
			return "localhost";
		} else {
			return host;
		}
	}
	@Override
	public void send(byte[] command) throws ManagerException {

		// Write failures are not thrown to the caller; they go to onError, which closes the
		// connection.
		try {
			
			this.output.write(compositeBytes(command));
			this.output.flush();
			if (logger.isDebugEnabled())
				logger.debug("send commandbytes finished...");
		}catch(SocketException e){
			try {
				onError(e);
			} catch (IOException e1) {
			}
		} catch (IOException e) {
			try {
				onError(e);
			} catch (IOException e2) {
			}

		}
	}

	@Override
	public void start() throws ServerException {

		// Only a call that flips the flag from false starts a reader thread. The thread is a
		// daemon, so it does not keep the JVM running.
		if (this.isStarted.compareAndSet(false, true)) {
			Thread t = new Thread(new Reader());
			t.setDaemon(true);
			t.start();
			if (logger.isInfoEnabled())
				logger.info("ManagerClient start finish...");
		}

	}

	@Override
	public void stop() throws ServerException {
		// The flag is cleared before the socket closes, so the reader's failed read finds it
		// cleared and exits without notifying anyone.
		if (isStarted.compareAndSet(true, false)) {
			try {
				this.close();

			} catch (IOException e) {
				throw new ServerException(e.getLocalizedMessage());
			}
			if (logger.isInfoEnabled())
				logger.info("ManagerClient stop finish...");
		}

	}

	@Override
	public void setTransportListener(TransportListener listener) {
		this.listener = listener;
	}

	@Override
	public String getLocalAddress() {
		return this.socket.getLocalAddress().toString();
	}

	@Override
	public String getRemoteAddress() {
		return this.socket.getRemoteSocketAddress().toString();
	}

	private void close() throws IOException {

		this.socket.close();
		// Also clears the flag on the onError path, where stop was not called.
		this.isStarted.compareAndSet(true, false);
	}

	@Override
	public void setTransportExceptionListener(
			TransportExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	/**
	 * Closes the connection, notifies observers and forwards the error to the exception listener.
	 */
	private void onError(Exception ioe) throws IOException {

		// Skipped once the client is stopped, so a read failure caused by stop raises no
		// notification. setChanged must come before notifyObservers, which otherwise notifies no
		// one.
		if (!isStarted.get()) {
			return;
		}

		this.close();
		this.setChanged();
		this.notifyObservers();

		if (this.exceptionListener != null) {
			this.exceptionListener.onAsyncException(ioe);
		}
	}

	@Override
	public TransportExceptionListener getTransportExceptionListener() {
		return this.exceptionListener;
	}
	
	@Override
	public boolean isClosed() {
	    // Reflects the flag only, not the state of the socket.
	    return !(this.isStarted.get());
	}
	
	public void setMessageValid(IMOMMessageValid messageValid){
		this.messageValid =messageValid;
	}
}
