/*
 * Sends byte messages into a MyIPCQ queue through an IPCQSender. The constructor looks up the
 * queue resource that check-in registered in IPCResourceManager for the same uri, so that
 * registration must happen first. On the server side, a shutdown hook releases the resource and
 * removes it from the manager. release does only the resource step, and stop closes the sender. A
 * DCMessage is flattened into one array of header, application header and body before sending.
 */
package com.dc.messageclient.ipc.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.ipc.MyIPCQ;
import com.dc.ipc.client.IPCQSender;
import com.dc.ipc.exception.QFullException;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class IPCSenderTransport extends AbstractIPCTransport implements
		Transport {
	private IPCQSender ipcSender;
	private IPCQResource ipcqResource;
	private MyLog log = MyLogHelper.getFactory().getLog(IPCSenderTransport.class);
	public IPCSenderTransport(URI _uri, boolean isServer) throws URISyntaxException {
		this.uri = new IPCURI(_uri);
		String queueName = uri.getQueueName();
		if(log.isDebugEnabled()){
			log.debug("Queue name of uri " + this.uri + "  => " + queueName);
		}
		// The lookup result is used right away, so an unregistered uri fails here with a
		// NullPointerException.
		ipcqResource = IPCResourceManager.getInstance().getIPCQResource(uri);
		MyIPCQ ipcq = ipcqResource.getIPCQ();
		ipcSender = new IPCQSender(queueName, isServer, ipcq);
		if(isServer){
			Runtime.getRuntime().addShutdownHook(new Thread(){
				@Override
				public void run() {
					try {
						ipcqResource.release();
					} catch (ServerException e) {
						e.printStackTrace();
					}
					IPCResourceManager.getInstance().removeIPCQResource(uri);
				}
			});
		}
	}

	/**
	 * Copies all of src into des starting at desstrpos and returns the offset just past it, so
	 * calls can be chained.
	 */
	private int copyAllSrc(int desstrpos,byte[] src, byte[] des){
		System.arraycopy(src, 0, des, desstrpos, src.length);
		return desstrpos+src.length;
	}
	/**
	 * For a header, appHeader and body of 10, 4 and 20 bytes, size is 34 and the parts land at
	 * offsets 0, 10 and 14; a size below the sum makes arraycopy throw.
	 */
	private byte[] merge(int size, byte[] header, byte[] appHeader, byte[] body) {
		byte[] merge = new byte[size];
		int offset = 0;
		offset = this.copyAllSrc(offset, header, merge);
		offset = this.copyAllSrc(offset, appHeader, merge);
		offset = this.copyAllSrc(offset, body, merge);
		if(log.isInfoEnabled()){
			log.info("write bytes to buffer finish.");
		}
		return merge;
	}
	@Override
	protected void ready() {
		if (log.isDebugEnabled()) {
			log.debug("IPCSenderTransport " +this + " is ready.");
		}
	}

	@Override
	public void release() {
		if (log.isDebugEnabled()) {
			log.debug("Begin to release IPCSenderTransport " + this);
		}
		try {
			this.ipcqResource.release();
		} catch (ServerException e) {
			e.printStackTrace();
		}
		if (log.isDebugEnabled()) {
			log.debug("Release IPCSenderTransport " +this + " finish.");
		}
	}

	@Override
	public void stop() {
		// The flag makes a repeated stop do nothing, so the sender is closed at most once per
		// start.
		if (isStarted) {
			if (log.isDebugEnabled()) {
				log.debug("Begin to stop IPCSenderTransport Thread " + this);
			}
			ipcSender.close();
			if (log.isDebugEnabled()) {
				log.debug("stop IPCSenderTransport  Thread " + this + " finish.");
			}
			isStarted = false;
		}
	}

	@Override
	public void sendOneWay(byte[] command) throws IOException {
		try {
			this.ipcSender.send(command);
		} catch (QFullException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}
	
	@Override
	public void sendOneWay(DCMessage message) throws IOException {
		byte[] header = message.getHeader();
		// The casts assume both application parts are byte arrays; any other type throws
		// ClassCastException.
		byte[] appHeader = (byte[])message.getAppHeader();
		byte[] appBody = (byte[])message.getAppBody();
		int length = header.length + appHeader.length + appBody.length;
		byte[] msg = merge(length, header,appHeader,appBody);
		try {
			this.ipcSender.send(msg);
		} catch (QFullException e) {
			e.printStackTrace();
			throw new IOException();
		}
	}

}
