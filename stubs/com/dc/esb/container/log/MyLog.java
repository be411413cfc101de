/*
 * Stand-in for the ESB container's logger (com.dc.esb.container.log.MyLog), which is not
 * available: it hands every call on to log4j 1.2.
 */
package com.dc.esb.container.log;

import org.apache.log4j.Logger;

public class MyLog {
	private final Logger logger;

	MyLog(Class<?> clazz) {
		this.logger = Logger.getLogger(clazz);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(Object message) {
		if (message instanceof Throwable) {
			logger.error(message, (Throwable) message);
		} else {
			logger.error(message);
		}
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}
}
