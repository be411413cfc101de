/*
 * Reads shared-memory sizing for an IPC queue name from server configuration and logs each result
 * at debug level. Both methods first strip the role suffix with IPCQueueConvert, so orders.sender
 * looks up orders.
 */
package com.dc.messageclient.ipc.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.QueueBean;

public class IPCConfig {

	private static final int DEFAULT_SIZE = 4096;
	private static final int DEFAULT_PAGE = 50;

	private static MyLog log = MyLogHelper.getFactory().getLog(IPCConfig.class);

	public static int getSize(String queueName) {
		String qname = IPCQueueConvert.getQueueName(queueName);
		QueueBean qb = ServerManager.getBrokerBean().getQueueByName(qname);
		// If getQueueByName returns null, this throws NullPointerException; a shmsize of 0 means
		// 4096, and the long is narrowed to int on return.
		long shmsize = qb.getShmsize();
		shmsize = shmsize == 0 ? DEFAULT_SIZE : shmsize;
		if (log.isDebugEnabled()) {
			log.debug("shmsize of queue[" + qname + "] == " + shmsize);
		}
		return (int) shmsize;
	}

	public static int getPage(String queueName) {
		String qname = IPCQueueConvert.getQueueName(queueName);
		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(qname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Starts at 50 and is replaced only by a non-zero shm depth from the running queue; a
		// lookup error is printed and the default is kept.
		int depth = DEFAULT_PAGE;
		if (queue != null) {
			int shmDepth = queue.getInfo().getShmDepth();
			if (shmDepth != 0) {
				depth = shmDepth;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("shmdepth of queue[" + qname + "] == " + depth);
		}
		return depth;
	}
}
