/*
 * Gives shared-memory sizing for an IPC queue name: a fixed size of 4096 and a page count taken
 * from the server queue's shm depth.
 */
package com.dc.messageclient.ipc.server;

import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.ServerManager;

public class ICPConfig {

	private static final int DEFAULT_SIZE = 4096;
	private static final int DEFAULT_PAGE = 100;

	public static int getSize(String queueName) {
		return DEFAULT_SIZE;
	}

	public static int getPage(String queueName) {
		// The role suffix is cut off first; a missing queue, a lookup error or a depth of 0 all
		// give 100.
		String qname = IPCQueueConvert.getQueueName(queueName);
		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(qname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (queue != null) {
			int depth = queue.getInfo().getShmDepth();
			if (depth != 0) {
				return depth;
			}
		}
		return DEFAULT_PAGE;
	}
}
