/*
 * Stand-in for the ESB container's HalfConcurrentQueue (com.dcfs.impls.esb.client), which is not
 * available: an unbounded FIFO that any thread may add to and a consumer takes from, waiting
 * while it is empty.
 */
package com.dcfs.impls.esb.client;

import java.util.concurrent.LinkedBlockingQueue;

public class HalfConcurrentQueue<T> {
	private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<T>();

	public void add(T t) {
		queue.add(t);
	}

	/**
	 * Waits until an element is there and removes it.
	 */
	public T take() throws InterruptedException {
		return queue.take();
	}
}
