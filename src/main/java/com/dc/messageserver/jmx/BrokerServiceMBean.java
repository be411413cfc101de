package com.dc.messageserver.jmx;

/**
 * The broker as a whole; RMIClient invokes "stop" on it.
 */
public interface BrokerServiceMBean {

	String getVersion() throws Exception;

	String getBrokerName();

	/**
	 * Returns at once; the broker stops on another thread and the JVM exits shortly after.
	 */
	void stop();
}
