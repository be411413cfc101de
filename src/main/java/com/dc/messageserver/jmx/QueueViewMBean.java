package com.dc.messageserver.jmx;

import java.util.Map;

/**
 * Management interface of one queue: its state and the settings it was created with.
 */
public interface QueueViewMBean {

	String getName();

	int getDepth();

	boolean isFull();

	int getReceiverCount();

	/**
	 * Selector string to number of receivers; receivers with an empty selector count under "null".
	 */
	Map<String, Integer> getReceiverCountWithSelector();

	String getConnector();

	long getMaxdepth();

	long getMaxlength();

	int getTransferThreadPool();

	boolean isPersistence();

	String getPersistenceName();

	long getTimeOut();

	String getTimeoutProcessorName();
}
