/*
 * Withdraws a receiver registration. unRegister stops the given transport, sends an
 * UnRegisterCommand carrying the transport's local address as sole id, and drops the local queue
 * resource only when the server answers with a body equal to Processor.SUCCESS. Because the
 * transport is stopped before the request is sent, it stays stopped even when the server refuses
 * or does not reply.
 */
package com.dc.messageclient.ipc.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.ipc.server.AbstractIPCTransport;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.impl.command.UnRegisterCommand;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.Command;

import java.io.IOException;
import java.util.Arrays;

public class IPCReceiverUnregister {
	private ConnectionImpl conn;

	private MyLog log = MyLogHelper.getFactory().getLog(IPCReceiverUnregister.class);

	public IPCReceiverUnregister(ConnectionImpl conn) {
		this.conn = conn;
	}

	/**
	 * Returns true only for a non-null reply whose byte body matches Processor.SUCCESS; a null
	 * reply or any other body returns false and leaves the resource in IPCResourceManager.
	 */
	public boolean unRegister(AbstractIPCTransport transport) throws IOException, ServerException {
		transport.stop();
		AdminCommandImpl unregistReceiver = getUnRegisterCommand(transport);
		Command command = conn.send(unregistReceiver);
		if (command != null) {
			String uriseq = ((RegisterCommand) command).getSoleID();
			byte[] body = (byte[]) command.getBody();
			if (log.isDebugEnabled()) {
				log.debug("Unregister IPCReceiver finish, return id = [" + uriseq + "]");
			}
			if (Arrays.equals(Processor.SUCCESS, body)) {
				IPCResourceManager.getInstance().removeIPCQResource(transport.getURI());
				return true;
			}
		}
		return false;
	}

	private AdminCommandImpl getUnRegisterCommand(AbstractIPCTransport transport) {
		RegisterCommand command = new UnRegisterCommand();
		command.setRegistSole("receiver");
		// The role is fixed to receiver, and the sole id is the transport's URI string as returned
		// by getLocalAddress.
		command.setSoleID(transport.getLocalAddress());
		command.setDeployMode(DeployMode.VMEM.getDesc());
		return command;
	}
}
