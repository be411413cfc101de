/*
 * Registers a sender for a queue with the server over a ConnectionImpl and returns the identifier
 * from the reply. registSender builds an ask_regist RegisterCommand through the overridable
 * getRegisterCommand, carrying the sender role, the queue name, the caller's URI as sole id and
 * the VMEM deploy mode, then reads the sole id back from the reply.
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

public class IPCSenderRegister {
	private ConnectionImpl conn;
	private MyLog log = MyLogHelper.getFactory().getLog(IPCSenderRegister.class);

	public IPCSenderRegister(ConnectionImpl connection) {
		this.conn = connection;
	}

	protected AdminCommandImpl getRegisterCommand(String queueName, String uri) {
		RegisterCommand command = new RegisterCommand("ask_regist");
		command.setRegistSole("sender");
		command.setQueueName(queueName);
		command.setSoleID(uri);
		command.setDeployMode(DeployMode.VMEM.getDesc());
		return command;
	}

	public String registSender(String queueName, String uri) throws IOException {
		AdminCommandImpl registSender = getRegisterCommand(queueName, uri);
		Command command = conn.send(registSender);
		// A null reply becomes an IOException naming the queue, so a null identifier never reaches
		// the caller.
		if (command == null) {
			throw new IOException("regist sender failed with queue " + queueName);
		}
		String uriseq = ((RegisterCommand) command).getSoleID();
		if (log.isDebugEnabled()) {
			log.debug("Regist Sender finish, return id = [" + uriseq + "]");
		}
		return uriseq;
	}
}
