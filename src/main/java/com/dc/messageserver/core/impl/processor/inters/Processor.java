/*
 * Contract for admin command handlers, which write their reply into the command; SUCCESS holds the
 * shared "success" body bytes.
 */
package com.dc.messageserver.core.impl.processor.inters;

import com.dc.messageserver.core.interfaces.command.AdminCommand;

public interface Processor {
	byte[] SUCCESS = "success".getBytes();

	void process(AdminCommand adminCommand) throws ProcessFailed;
}
