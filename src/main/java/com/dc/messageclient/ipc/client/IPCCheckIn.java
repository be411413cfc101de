/*
 * Registers a sender or receiver with the server over a ConnectionImpl and then makes sure a local
 * shared-queue resource exists for the identifier the server returns. checkIn calls _checkIn,
 * which builds the request through getRegisterCommand and sends it, and then passes the returned
 * sole id to createIPCQResource, which consults the process-wide IPCResourceManager. The order
 * matters because the resource key only exists once the server has replied, and subclasses may
 * override the protected steps.
 */
package com.dc.messageclient.ipc.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.ipc.MyIPCQ;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.impl.deploy.JVMAgent;
import com.dc.messageclient.ipc.server.IPCQResource;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageclient.ipc.server.IPCURI;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.interfaces.command.Command;

import java.io.IOException;
import java.net.URISyntaxException;

public class IPCCheckIn {
	private ConnectionImpl conn;

	private MyLog log = MyLogHelper.getFactory().getLog(IPCCheckIn.class);

	public IPCCheckIn(ConnectionImpl conn) {
		this.conn = conn;
	}

	protected AdminCommandImpl getRegisterCommand(String queueName, String registSole) {
		RegisterCommand command = new RegisterCommand("ask_regist");
		command.checkIn();
		command.setRegistSole(registSole);
		// The client id joins the JVM agent id with the hash code of this class's loader, so
		// copies of this class loaded by different loaders in one JVM send different ids.
		String id = JVMAgent.getID() + "-" + getClass().getClassLoader().hashCode();
		command.setClientID(id);
		command.setQueueName(queueName);
		command.setDeployMode(DeployMode.VMEM.getDesc());
		return command;
	}

	/**
	 * Returns the identifier the server assigned; registSole must not be null, because
	 * createIPCQResource compares it with equals.
	 */
	public String checkIn(String queueName, String registSole) throws IOException {
		String uriseq = _checkIn(queueName, registSole);
		createIPCQResource(uriseq, registSole);
		return uriseq;
	}

	protected String _checkIn(String queueName, String registSole) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Begin to check in receiver");
		}
		AdminCommandImpl registerCommand = getRegisterCommand(queueName, registSole);
		Command command = conn.send(registerCommand);
		// A null reply becomes an IOException, so callers never receive a null identifier from
		// here.
		if (command == null) {
			throw new IOException("checkIn failed with queue " + queueName);
		}
		String uriseq = ((RegisterCommand) command).getSoleID();
		if (log.isDebugEnabled()) {
			log.debug("Check in receiver finish, return id = [" + uriseq + "]");
		}
		return uriseq;
	}

	private void createIPCQResource(String uriseq, String registSole) {
		IPCURI uri = null;
		try {
			uri = new IPCURI(uriseq);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		IPCQResource ipcqResource = IPCResourceManager.getInstance().getIPCQResource(uri);
		// A resource already held for the same URI is reused as is, so a repeated check-in creates
		// no new queue.
		if (ipcqResource == null) {
			MyIPCQ ipcq = new MyIPCQ(uri, false);
			IPCQResource rs;
			// Only the exact value "sender" marks the resource as the sender side; any other role
			// string gives a receiver-side resource.
			if (registSole.equals("sender")) {
				rs = new IPCQResource(uri, ipcq, true);
			}
			else
				rs = new IPCQResource(uri, ipcq, false);
			IPCResourceManager.getInstance().addIPCQResource(uri, rs);
		}
	}
}
