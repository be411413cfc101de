/*
 * Handles its admin command by doing nothing: process leaves the command unchanged and never
 * throws.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.command.AdminCommand;

public class CheckInReceiverProcessor  implements Processor{

	public void process(AdminCommand req) throws ProcessFailed {
	}

}
