package com.dc.messageserver.console;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.jmx.JMXAgent;

import java.io.IOException;
import java.util.Iterator;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * JMX client of a running broker, used by MainStopper to stop it.
 */
public class RMIClient {

	private static MyLog log = MyLogHelper.getFactory().getLog(RMIClient.class);

	private String host;
	private int port;

	private RMIClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * A null host or a port of 0 or less is taken from the jmx settings of the first broker in
	 * messageserver.xml, or BrokerBean's defaults when the config cannot be read.
	 */
	public static RMIClient getInstance(String host, int port) {
		if (host == null || port <= 0) {
			BrokerBean broker = new BrokerBean();
			try {
				Iterator<BrokerBean> brokers = Config.getInstance().getBrokers().values().iterator();
				if (brokers.hasNext()) {
					broker = brokers.next();
				}
			} catch (Exception e) {
				log.warn("read jmx settings from config failed, use " + broker.getJmxhost() + ":"
						+ broker.getJmxport(), e);
			}
			if (host == null) {
				host = broker.getJmxhost();
			}
			if (port <= 0) {
				port = broker.getJmxport();
			}
		}
		return new RMIClient(host, port);
	}

	/**
	 * Invokes "stop" on the broker's BrokerService. The broker shuts its JMX connector down while
	 * stopping, so a connection lost during the call or the close is only logged.
	 */
	public void stopBroker() throws MalformedObjectNameException, NullPointerException,
			IOException, InstanceNotFoundException, MBeanException, ReflectionException {
		JMXServiceURL url = new JMXServiceURL(JMXAgent.getServiceURL(host, port));
		if (log.isInfoEnabled()) {
			log.info("connect to " + url);
		}
		JMXConnector connector = JMXConnectorFactory.connect(url, null);
		try {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			connection.invoke(JMXAgent.getObjectName(JMXAgent.BROKER_SERVICE), "stop", null, null);
		} catch (IOException e) {
			log.warn("connection to broker lost while stopping it", e);
		} finally {
			try {
				connector.close();
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.debug("close jmx connection failed: " + e);
				}
			}
		}
	}
}
