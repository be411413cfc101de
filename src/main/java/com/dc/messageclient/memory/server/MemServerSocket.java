/*
 * Keeps one MemServerSocket per queue name in a static map, created lazily by getMEMSenderServer
 * with double-checked locking on that map. Each socket owns an accept listener for its queue and a
 * map from URI string to transport. The first acceptSender call for a URI builds a memory
 * transport, hands it to the listener and starts it. Every call, first or repeated, returns that
 * transport's local address, so repeat calls with the same URI share one transport.
 */
package com.dc.messageclient.memory.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.ipc.client.MEMURI;
import com.dc.messageserver.core.impl.AcceptActionProcessor;
import com.dc.messageserver.core.impl.memory.MemoryQReceiveTransport;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemServerSocket {
	private String qName;
	private AcceptListener listener = null;
	private static MyLog logger = MyLogHelper.getFactory().getLog(MemServerSocket.class);
	/**
	 * Reads of this map happen outside the lock, which a concurrent map allows; puts happen only
	 * inside synchronized(map).
	 */
	private static ConcurrentHashMap<String, MemServerSocket> sockets_s=  new ConcurrentHashMap<String, MemServerSocket>();
	private Map<String, Transport> transports = new ConcurrentHashMap<String, Transport>();
	private MemServerSocket(String queueName) {
		qName = queueName;
		listener = new AcceptActionProcessor(queueName);
		
	}

	public static MemServerSocket getMEMSenderServer(String queueName) {
		return getIPCServer(queueName, sockets_s);
	}

	private static MemServerSocket getIPCServer(String queueName,
			ConcurrentHashMap<String, MemServerSocket> map) {
		MemServerSocket socket = map.get(queueName);
		if(socket == null){
			synchronized (map) {
				// Re-read under the lock: a thread that lost the race finds the socket the winner
				// stored, so each queue name ends up with exactly one instance.
				socket = map.get(queueName);
				if(socket==null){
					socket = new MemServerSocket(queueName);
					map.put(queueName, socket);
				}
			}
		}
		return socket;
	}

	public String acceptSender(String uri) throws URISyntaxException, ServerException {
		Transport transport = transports.get(uri);
		if(transport == null){
			synchronized (this) {
				// another thread may have registered the transport meanwhile
				transport = transports.get(uri);
				if(transport == null){
					// A malformed uri throws URISyntaxException here, before any transport is
					// created or stored.
					MEMURI memuri = new MEMURI(new URI(uri));
					transport = new MemoryQReceiveTransport(memuri.getURI());
					// Order: the listener sees the transport first, then it is started, and only
					// then stored in transports.
					listener.onAccept(transport);
					transport.start();
					transports.put(uri, transport);
					if(logger.isDebugEnabled()){
						logger.debug("Accept a new IPCQSender with queueName " + qName);
					}
				}
			}
		}
		return transport.getLocalAddress();
	}
}
