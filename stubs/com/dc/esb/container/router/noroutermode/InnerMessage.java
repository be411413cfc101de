/*
 * Stand-in for the ESB container's InnerMessage (com.dc.esb.container.router.noroutermode), which
 * is not available: one message on an in-process queue, with the service it is for and its
 * application headers.
 */
package com.dc.esb.container.router.noroutermode;

import java.util.Properties;

public class InnerMessage {
	private String serviceName;
	private Object msg;
	private Properties appHeaders;

	/**
	 * The fourth argument is always null at the call site and is not kept.
	 */
	public InnerMessage(String serviceName, Object msg, Properties appHeaders, Object context) {
		this.serviceName = serviceName;
		this.msg = msg;
		this.appHeaders = appHeaders;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Object getMsg() {
		return msg;
	}

	public Properties getAppHeaders() {
		return appHeaders;
	}
}
