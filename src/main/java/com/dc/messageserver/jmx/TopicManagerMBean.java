package com.dc.messageserver.jmx;

/**
 * Adds and removes topics at run time.
 */
public interface TopicManagerMBean {

	/**
	 * The topic listens on host:port through a new tcp connector that carries the topic's name.
	 */
	void addTopic(String name, String host, int port, long maxdepth, long maxlength,
			int transferThreadPool, boolean persistence, String persistenceName,
			long timeOut, String timeoutProcessorName) throws Exception;

	void removeTopic(String name) throws Exception;
}
