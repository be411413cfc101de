/*
 * Hands out one IPCServerSocket per converted queue name and uses it to set up shared-memory
 * queues for client processes. A client checks in with its pid. Check-in builds a queue uri from
 * the queue name, the pid and the configured size and page, registers a new queue resource in
 * IPCResourceManager if none exists, and returns the uri. When the client connects, acceptSender
 * wraps that uri in a server-side receiving transport and records it as a sender. It then passes
 * the transport to the listener and starts it.
 */
package com.dc.messageclient.ipc.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.ipc.MyIPCQ;
import com.dc.messageserver.core.impl.AcceptActionProcessor;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;

public class IPCServerSocket {
	
	private static MyLog logger = MyLogHelper.getFactory().getLog(IPCServerSocket.class);
	/**
	 * Two caches keyed by converted queue name: getIPCSServer uses sockets_s, while the receiver
	 * lookup and getIPCSenderServer use sockets_r.
	 */
	private static ConcurrentHashMap<String,IPCServerSocket> sockets_r = new ConcurrentHashMap<String,IPCServerSocket>();
	private static ConcurrentHashMap<String,IPCServerSocket> sockets_s = new ConcurrentHashMap<String,IPCServerSocket>();
	public static IPCServerSocket getIPCReceiverServer(String queueName){
		queueName = IPCQueueConvert.getReceiverIPCQueueName(queueName);
		return getIPCServer(queueName, sockets_r);
	}
	
	public static IPCServerSocket getIPCSenderServer(String queueName){
		queueName = IPCQueueConvert.getSenderIPCQueueName(queueName);
		return getIPCServer(queueName, sockets_r);
	}
	
	/**
	 * The unlocked get, safe on a concurrent map, skips the lock on hits. The second get under the
	 * lock keeps two first callers from each creating an instance.
	 */
	private static IPCServerSocket getIPCServer(String queueName,
			ConcurrentHashMap<String, IPCServerSocket> map) {
		IPCServerSocket socket = map.get(queueName);
		if(socket==null){
			synchronized(map){
				socket = map.get(queueName);
				if(socket==null){
					socket = new IPCServerSocket(queueName);
					map.put(queueName, socket);
				}
			}
		}
		return socket;
	}

	public static IPCServerSocket getIPCSServer(String queueName) {
		queueName = IPCQueueConvert.getSenderIPCQueueName(queueName);
		return getIPCServer(queueName, sockets_s);
	}

	private AcceptListener listener = null;
	/**
	 * size and page are read from IPCConfig once, at construction; bufferSize is 1024 for every
	 * queue.
	 */
	private int page;
	private int size;
	private int bufferSize=1024;
	private String queueName;
	
	private IPCServerSocket(String queueName){
		this.queueName = queueName;
		size = IPCConfig.getSize(queueName);
		page = IPCConfig.getPage(queueName);
		String name = IPCQueueConvert.getQueueName(queueName);
		listener = new AcceptActionProcessor(name);
	}

	/**
	 * Registers the queue resource for the given pid and returns its uri.
	 * example uri:ipc://default.request-2342//?size=2073600&page=50&bufferSize=102400
	 * @param pid for example ns.2342 or wsl.2342
	 * @return the queue uri as a string
	 */
	public String checkInSender(String pid) throws URISyntaxException, ServerException{
		// A second check-in with the same pid builds an equal uri, finds the resource already
		// registered and reuses it.
		IPCURI uri = checkIn(pid);
		IPCQResource ipcqResource = IPCResourceManager.getInstance().getIPCQResource(uri);
		if(ipcqResource==null){
			MyIPCQ ipcq = new MyIPCQ(uri, true);
			IPCQResource rs = new IPCQResource(uri, ipcq, false);
			IPCResourceManager.getInstance().addIPCQResource(uri, rs);
		}
		return uri.toString();
	}
	
	public String checkInReceiver(String pid) throws URISyntaxException, ServerException{
		IPCURI uri = checkIn(pid);
		IPCQResource ipcqResource = IPCResourceManager.getInstance().getIPCQResource(uri);
		if(ipcqResource==null){
			MyIPCQ ipcq = new MyIPCQ(uri, true);
			// The last flag is true here and false in checkInSender; that is the only difference
			// between them.
			IPCQResource rs = new IPCQResource(uri, ipcq, true);
			IPCResourceManager.getInstance().addIPCQResource(uri, rs);
		}
		return uri.toString();
	}

	private IPCURI checkIn(String pid) throws URISyntaxException, ServerException {
		String ipcqname = getIPCQName();
		return new IPCURI(ipcqname+"-"+pid, this.size, this.page, bufferSize);
	}

	public String  acceptSender(String uri) throws URISyntaxException, ServerException{
		IPCURI ipcuri = new IPCURI(uri);
		// The server end of a client's sender receives, so it gets a receiving transport built
		// with the server flag.
		Transport transport = new IPCReceiverTransport(ipcuri.getURI(), true);
		IPCQTransportResource rs = new IPCQTransportResource(ipcuri, (AbstractIPCTransport)transport);
		IPCResourceManager.getInstance().addSender(ipcuri, rs);
		// The listener is handed the transport before start is called on it.
		listener.onAccept(transport);
		transport.start();
		String localAddress = transport.getLocalAddress();
		if(logger.isDebugEnabled()){
			logger.debug("Accept a new IPCQSender with url " + localAddress );
		}
		return localAddress;
	}
	
	private String getIPCQName() {
		return this.queueName;
	}
}
