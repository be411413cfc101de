package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.TopicBean;

/**
 * Hands topic changes to ServerManager, which also registers or unregisters the topic's view.
 */
public class TopicManager implements TopicManagerMBean {

	public void addTopic(String name, String host, int port, long maxdepth, long maxlength,
			int transferThreadPool, boolean persistence, String persistenceName,
			long timeOut, String timeoutProcessorName) throws Exception {
		// the connector is named after the topic
		ConnectorBean connector = new ConnectorBean(name, "tcp", host, port);
		TopicBean info = new TopicBean(name, name, maxdepth, maxlength,
				transferThreadPool, persistence, persistenceName, timeOut,
				timeoutProcessorName);
		ServerManager.instance().addTopic(name, info, connector);
	}

	public void removeTopic(String name) throws Exception {
		ServerManager.instance().removeTopic(name);
	}
}
