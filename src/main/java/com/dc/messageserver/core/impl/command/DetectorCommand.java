/*
 * Non-admin command that carries only a byte body and a correlation ID, both plain fields.
 * isAdminMessage returns false, which separates it from the admin commands.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.core.interfaces.command.Command;

public class DetectorCommand implements Command {
	
	private byte[] body;
	private String correlationID;
	
	private static final long serialVersionUID = -2206420746228052496L;

	@Override
	public void clearBody()  {
		body = null;
	}

	@Override
	public Object getBody()  {
		return body;
	}

	@Override
	public String getCorrelationID()  {
		return correlationID;
	}

	@Override
	public boolean isAdminMessage()  {
		return false;
	}

	@Override
	public void setBody(byte[] body)  {
		this.body = body;
	}

	@Override
	public void setCorrelationID(String correlationID)  {
		this.correlationID = correlationID;
	}
}
