/*
 * Base loop for one NIO selector, run on its own thread. It accepts connections on server channels
 * and passes readable keys to the subclass's dealTcpTransport. An accepted connection becomes a
 * TCPTransport stored in TransportMap under its remote address, is sent one zero byte, is passed
 * to the server's accept listener and is then started. registChannel coordinates with run through
 * isRegistered and the asynFlag monitor: it raises the flag, wakes the selector, registers, clears
 * the flag and notifies. After each select, run waits on asynFlag while the flag is set.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.IService;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.util.TransportMap;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class SelectorThread implements IService, Runnable {
	private static MyLog logger = MyLogHelper.getFactory().getLog(SelectorThread.class);

	Selector selector;

	/**
	 * True while another thread is changing this selector's registrations; run waits on asynFlag
	 * while it holds.
	 */
	protected AtomicBoolean isRegistered = new AtomicBoolean(false);

	/**
	 * Zero-length array used only as the monitor for the registration handshake.
	 */
	protected byte[] asynFlag = new byte[0];

	private boolean stoped;
	
	/**
	 * Count of channels registered through registChannel, used only in the debug log.
	 */
	int channelCount = 0;

	SelectorThread(Selector selector) {
		this.selector = selector;
	}

	public SelectionKey registChannel(SelectableChannel channel, int ops, Object attach)
			throws ClosedChannelException {		
		SelectionKey key = null;
		int count;
		// Selector.register blocks while a select on the same selector is in progress, so the
		// selector is woken first and the registration runs while the flag keeps run waiting.
		synchronized (asynFlag) {
			count = ++channelCount;
			isRegistered.set(true);

			selector.wakeup();
			key = channel.register(selector, ops, attach);

			isRegistered.set(false);

			asynFlag.notify();
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("channel " + channel + " register successfully."
					+ "\n total channel size in selectorThread " + this + " is " + count);
		}

		return key;
	}

	public void run() {
		int n = 0;
		
		// The loop ends once stop sets stoped; stop also wakes and closes the selector so a
		// blocked select returns.
		while (!stoped) {
			n = 0;
			try {
				// An IOException is printed and leaves n at 0, so the loop simply selects again.
				n = selector.select();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// If a registration is under way, the loop parks here until registChannel or enable
			// notifies asynFlag.
			synchronized (asynFlag) {
				if (isRegistered.get()) {
					try {
						asynFlag.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (n != 0) {
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> it = selectedKeys.iterator();

				while (it.hasNext()) {
					SelectionKey key = it.next();
					// Each key is removed from the selected set as it is handled, so the same
					// readiness is not handled twice.
					it.remove();
					
					// The key's lock is the same one enable and disable take, so interest changes
					// do not overlap accept or read dispatch.
					synchronized (key) {
						try {
							if (key.isValid() && key.isAcceptable()) {

								SocketChannel clientChannel = null;
								TCPTransport transport = null;
								try {
									ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
											.channel();
									clientChannel = serverSocketChannel
											.accept();

									transport = new TCPTransport(
											clientChannel);

									// The remote address becomes the key in TransportMap, which
									// RegisterProcessor later looks up by sole id for NETWORK
									// receivers.
									String soleID = transport
											.getRemoteAddress();
									TransportMap.getInstance().add(soleID,
											transport);

									// send response for transport found
									byte[] bytes = { 0 };

									// The zero byte is sent before the accept listener runs and
									// before the transport starts.
									transport.sendOneWay(bytes);

									ServerTransport server = (ServerTransport) key
											.attachment();

									if (clientChannel != null) {
										server.getAcceptListener().onAccept(
												transport);
									}

									transport.start();
								} catch (IOException e) {
									// Both failure kinds take the same path: log, remove from
									// TransportMap, close the channel.
									dropAccepted(clientChannel, transport, e);
								} catch (ServerException e) {
									dropAccepted(clientChannel, transport, e);
								}
							} else if (key.isValid() && key.isReadable()) {
								dealTcpTransport(key);
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.warn("key of channel " + key.channel() + " found exception,", e);
						}
					}
				}

				selectedKeys.clear();
			}
		}
	}

	/**
	 * A connection whose handshake or start failed: logged, taken out of TransportMap and closed.
	 */
	private void dropAccepted(SocketChannel clientChannel, TCPTransport transport, Exception e) {
		logger.warn("accept connection " + clientChannel + " failed,", e);
		// transport is null when the failure came before the TCPTransport was built, and
		// clientChannel is null when accept itself failed.
		if (transport != null) {
			TransportMap.getInstance().remove(transport);
		}
		if (clientChannel != null) {
			try {
				clientChannel.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	protected abstract void dealTcpTransport(SelectionKey key);

	public void start() throws ServerException {
		if (stoped) {
			stoped = false;
		}

		// Each call starts a new thread named "SelectorThread" running this loop.
		Thread thread = new Thread(null, this, "SelectorThread");
		thread.start();	
		
		if (logger.isDebugEnabled()) {
			logger.debug("selector thread " + thread + " has been started.");
		}
	}

	public void stop() throws ServerException {
		if (!stoped) {
			stoped = true;			
		}
		
		try {
			// wakeup returns a blocked select so the loop can notice stoped before the selector is
			// closed.
			selector.wakeup();
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void disable(SelectionKey key) {
		if (key.isValid()) {
			synchronized (key) {
				if (key.isValid()) {
					// Interest 0 keeps the channel registered but has select ignore it until
					// enable sets new interest.
					key.interestOps(0);
				}
			}
		}
	}

	protected abstract void enable(SelectionKey key, int opt);

	public Selector getSelector() {
		return this.selector;
	}
}
