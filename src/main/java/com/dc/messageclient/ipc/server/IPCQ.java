/*
 * Keeps one IPCQ per queue name for the class loader, each wrapping a server-side Queue.
 */
package com.dc.messageclient.ipc.server;

import com.dc.ipc.server.Queue;

import java.util.concurrent.ConcurrentHashMap;

public class IPCQ {
	private static ConcurrentHashMap<String, IPCQ> qs = new ConcurrentHashMap<String, IPCQ>();
	private Queue q;
	private String queueName;

	/**
	 * Double-checked creation under a lock on the map makes concurrent first calls share one
	 * instance; later calls ignore their sizing arguments.
	 */
	public static IPCQ getIPCQ(String qname, int size, int page, int bufferSize) {
		IPCQ q = qs.get(qname);
		if (q == null) {
			synchronized (qs) {
				q = qs.get(qname);
				if (q == null) {
					q = new IPCQ(qname, size, page, bufferSize);
					qs.put(qname, q);
				}
			}
		}
		return q;
	}

	private IPCQ(String qname, int size, int page, int bufferSize) {
		this.queueName = qname;
		// Arguments are passed to Queue in the order name, page, size, buffer size.
		q = new Queue(qname, page, size, bufferSize);
	}

	public String getQueueName() {
		return queueName;
	}
}
