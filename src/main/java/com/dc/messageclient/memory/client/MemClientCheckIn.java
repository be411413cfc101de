/*
 * Checks in through the inherited IPC check-in flow with two changes: the register command the
 * parent builds is tagged with the MEM deploy mode, and checkIn goes straight to the parent's
 * _checkIn.
 */
package com.dc.messageclient.memory.client;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.ipc.client.IPCCheckIn;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.RegisterCommand;

import java.io.IOException;

public class MemClientCheckIn extends IPCCheckIn {

	public MemClientCheckIn(ConnectionImpl conn) {
		super(conn);
	}
	
	@Override
	protected AdminCommandImpl getRegisterCommand(String queueName, String registSole) {
		// The cast assumes the parent builds a RegisterCommand; any other AdminCommandImpl would
		// throw ClassCastException here.
		RegisterCommand command = (RegisterCommand) super.getRegisterCommand(queueName, registSole);
		command.setDeployMode(DeployMode.MEM.getDesc());
		return command;
	}

	@Override
	public String checkIn(String queueName, String registSole) throws IOException {
		return super._checkIn(queueName, registSole);
	}

	
}
