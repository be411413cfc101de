package com.dc.messageserver.jmx;

import java.util.Map;

/**
 * Timeout processors the broker is configured with.
 */
public interface TimeOutProcessorsMBean {

	/**
	 * Processor name to implementing class name.
	 */
	Map<String, String> getProcessors();
}
