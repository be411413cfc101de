package com.dc.messageserver.jmx;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;

/**
 * Version, name and remote stop of the broker.
 */
public class BrokerService implements BrokerServiceMBean {

	private static MyLog log = MyLogHelper.getFactory().getLog(BrokerService.class);

	public String getVersion() throws Exception {
		return ServerManager.instance().getVersion();
	}

	public String getBrokerName() {
		return ServerManager.getBrokerBean().getBrokername();
	}

	/**
	 * ServerManager.stop() also stops the JMX connector serving this call, so it runs on its own
	 * thread and the caller gets its reply first.
	 */
	public void stop() {
		log.info("stop broker requested through jmx ...");
		Thread stopper = new Thread(new Runnable() {
			public void run() {
				try {
					ServerManager.instance().stop();
				} catch (Exception e) {
					log.error("stop broker failed ...", e);
				}
			}
		}, "jmx stop broker");
		// RMI threads are daemons; without this the JVM could end before the stop completes
		stopper.setDaemon(false);
		stopper.start();
	}
}
