/*
 * Admin command with no content: every getter returns null, the setters discard their input, and
 * isAdminMessage is true, so its meaning lies only in its type.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.command.Command;

/**
 * Admin command signalling that channel registration has finished.
 *
 */
public class AdminChannelRegistFinishCommand implements Command {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			AdminChannelRegistFinishCommand.class);

	@Override
	public void clearBody() {
	}

	@Override
	public Object getBody() {
		return null;
	}

	@Override
	public String getCorrelationID() {
		return null;
	}

	@Override
	public boolean isAdminMessage() {
		return true;
	}

	@Override
	public void setBody(byte[] body) {
	}

	@Override
	public void setCorrelationID(String correlationID) {
	}

}
