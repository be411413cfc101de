package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.ServerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the timeout processors named in the broker config.
 */
public class TimeOutProcessors implements TimeOutProcessorsMBean {

	public Map<String, String> getProcessors() {
		return new HashMap<String, String>(ServerManager.getBrokerBean().getTimeoutProcessors());
	}
}
