/*
 * Holds the address the web console is served at; each field keeps its default until a setter
 * replaces it.
 */
package com.dc.messageserver.core.impl.config;

/**
 * class name:WebconsoleBean.java <BR>
 * class description:web 控制台 address <BR>
 */
public class WebconsoleBean {
	private String host = "localhost";

	private int port = 7777;

	/**
	 * Defaults are localhost, port 7777 and the root context path.
	 */
	private String contextpath = "/";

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

	public String getContextpath() {
		return contextpath;
	}

	public void setContextpath(String contextpath) {
		this.contextpath = contextpath;
	}
}
