package com.dc.messageserver.core.impl.config;

/**
 * class name:ConnectorBean.java <BR>
 * class description:连接器, a listening address of the broker <BR>
 */
public class ConnectorBean {
	private String name;

	private String protocol = "tcp";

	private String host;

	private int port;

	// sleep in ms between two scans for closed receivers
	private int interval = 60000;

	public ConnectorBean() {
		super();
	}

	public ConnectorBean(String name, String protocol, String host, int port) {
		super();
		this.name = name;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
}
