package com.dc.messageserver.core.interfaces.command;

import java.io.Serializable;

/**
 * A command on the admin channel, sent serialized and answered with the same correlation id.
 */
public interface Command extends Serializable {
	void clearBody();

	Object getBody();

	void setBody(byte[] body);

	String getCorrelationID();

	void setCorrelationID(String correlationID);

	boolean isAdminMessage();
}
