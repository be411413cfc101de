package com.dc.messageserver.jmx;

/**
 * Adds and removes queues at run time.
 */
public interface QueueManagerMBean {

	/**
	 * The queue listens on host:port through a new tcp connector that carries the queue's name.
	 */
	void addQueue(String name, String host, int port, long maxdepth, long maxlength,
			int transferThreadPool, boolean persistence, String persistenceName,
			long timeOut, String timeoutProcessorName) throws Exception;

	void removeQueue(String name) throws Exception;
}
