package com.dc.messageserver.core.impl.config;

/**
 * class name:TopicBean.java <BR>
 * class description:主题, configured as a queue is <BR>
 */
public class TopicBean extends QueueBean {

	public TopicBean() {
		super();
	}

	public TopicBean(String name, String connector, long maxdepth,
			long maxlength, int transferThreadPool, boolean isPersistence,
			String persistenceName, long timeOut, String timeoutProcessName) {
		super(name, connector, maxdepth, maxlength, transferThreadPool,
				isPersistence, persistenceName, timeOut, timeoutProcessName);
	}
}
