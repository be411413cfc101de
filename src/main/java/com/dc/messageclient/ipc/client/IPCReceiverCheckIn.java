/*
 * Registers a receiver for a queue with the server over a ConnectionImpl and returns the
 * identifier the server assigns. checkIn builds an ask_regist RegisterCommand fixed to the
 * receiver role and the VMEM deploy mode, sends it and reads the sole id from the reply; unlike
 * IPCCheckIn it sets no client id and creates no local queue resource.
 */
package com.dc.messageclient.ipc.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.interfaces.command.Command;

import java.io.IOException;

public class IPCReceiverCheckIn {

	private ConnectionImpl conn;
	private MyLog log = MyLogHelper.getFactory().getLog(IPCReceiverCheckIn.class);

	public IPCReceiverCheckIn(ConnectionImpl connection) {
		this.conn = connection;
	}

	private AdminCommandImpl getRegisterCommand(String queueName) {
		RegisterCommand command = new RegisterCommand("ask_regist");
		command.checkIn();
		command.setRegistSole("receiver");
		command.setQueueName(queueName);
		command.setDeployMode(DeployMode.VMEM.getDesc());
		return command;
	}

	public String checkIn(String queueName) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Begin to check in receiver");
		}
		AdminCommandImpl registerCommand = getRegisterCommand(queueName);
		Command command = conn.send(registerCommand);
		// A null reply becomes an IOException naming the queue, so a null identifier never reaches
		// the caller.
		if (command == null) {
			throw new IOException("checkIn failed with queue " + queueName);
		}
		// The reply is expected to be a RegisterCommand; any other reply type fails this cast with
		// a ClassCastException.
		String uriseq = ((RegisterCommand) command).getSoleID();
		if (log.isDebugEnabled()) {
			log.debug("Check in receiver finish, return id = [" + uriseq + "]");
		}
		return uriseq;
	}
}
