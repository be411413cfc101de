/*
 * Keeps the inherited IPC sender registration flow unchanged except that the register command
 * built by the parent is tagged with the MEM deploy mode description before it is returned.
 */
package com.dc.messageclient.memory.client;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.ipc.client.IPCSenderRegister;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.RegisterCommand;

public class MemSenderRegister extends IPCSenderRegister {

	public MemSenderRegister(ConnectionImpl connection) {
		super(connection);
	}

	@Override
	protected AdminCommandImpl getRegisterCommand(String queueName, String uri) {
		RegisterCommand command = (RegisterCommand) super.getRegisterCommand(queueName, uri);
		command.setDeployMode(DeployMode.MEM.getDesc());
		return command;
	}
	
	
	
}
