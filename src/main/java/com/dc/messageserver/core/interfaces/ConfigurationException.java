package com.dc.messageserver.core.interfaces;

/**
 * A configuration file that cannot be read or is not valid. The error log tells the operator what
 * to check.
 */
public class ConfigurationException extends ServerException {
	private static final long serialVersionUID = 1L;

	private String errorLog;

	public ConfigurationException(String message) {
		super(message);
		this.errorLog = message;
	}

	public ConfigurationException(String message, String errorLog, Throwable cause) {
		super(message, cause);
		this.errorLog = errorLog;
	}

	public String getErrorLog() {
		return errorLog;
	}
}
