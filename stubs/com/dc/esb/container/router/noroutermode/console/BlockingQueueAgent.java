/*
 * Stand-in for the ESB container's BlockingQueueAgent (com.dc.esb.container.router.noroutermode
 * .console), which is not available: it holds one in-process queue.
 */
package com.dc.esb.container.router.noroutermode.console;

import com.dcfs.impls.esb.client.HalfConcurrentQueue;

public class BlockingQueueAgent<T> {
	private final HalfConcurrentQueue<T> queue = new HalfConcurrentQueue<T>();

	public HalfConcurrentQueue<T> getQueue() {
		return queue;
	}
}
