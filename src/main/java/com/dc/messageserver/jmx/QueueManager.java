package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.QueueBean;

/**
 * Hands queue changes to ServerManager, which also registers or unregisters the queue's view.
 */
public class QueueManager implements QueueManagerMBean {

	public void addQueue(String name, String host, int port, long maxdepth, long maxlength,
			int transferThreadPool, boolean persistence, String persistenceName,
			long timeOut, String timeoutProcessorName) throws Exception {
		// the connector is named after the queue
		ConnectorBean connector = new ConnectorBean(name, "tcp", host, port);
		QueueBean info = new QueueBean(name, name, maxdepth, maxlength,
				transferThreadPool, persistence, persistenceName, timeOut,
				timeoutProcessorName);
		ServerManager.instance().addQueue(name, info, connector);
	}

	public void removeQueue(String name) throws Exception {
		ServerManager.instance().removeQueue(name);
	}
}
