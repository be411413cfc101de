/*
 * Undoes receiver and sender registrations, but only when the command name equals "unRegister"
 * ignoring case. For a receiver it converts the IPC queue name back to the server queue, stops and
 * detaches every transport IPCResourceManager held for the URI, then stops and releases the IPC
 * queue resource. A sender is only torn down in VMEM mode, and its IPC queue resource is removed
 * and stopped only when the returned count drops to zero. Every normal return replies with the
 * shared SUCCESS body.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.ipc.MyIPCQ;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.ipc.server.AbstractIPCTransport;
import com.dc.messageclient.ipc.server.IPCQResource;
import com.dc.messageclient.ipc.server.IPCQTransportResource;
import com.dc.messageclient.ipc.server.IPCQueueConvert;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageclient.ipc.server.IPCURI;
import com.dc.messageserver.core.impl.QueueRegister;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.AdminCommand;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

public class UnRegisterProcessor implements Processor {
	private MyLog log = MyLogHelper.getFactory().getLog(UnRegisterProcessor.class);

	@Override
	public void process(AdminCommand req) throws ProcessFailed {
		try {
			unRegister(req);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ProcessFailed(e);
		}
	}

	/**
	 * UnRegister a receiver or a sender.
	 * 
	 * @param adminCommand
	 * 
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws ServerException
	 */
	private void unRegister(AdminCommand adminCommand)
			throws URISyntaxException, IOException, ServerException {
		RegisterCommand rc = (RegisterCommand) adminCommand;
		// Any other command name skips all teardown but still gets the SUCCESS body.
		boolean unRegister = rc.getCommand().equalsIgnoreCase("unRegister");

		String soleid = rc.getSoleID();
		// The sole id is parsed into an IPCURI up front and used as the lookup key for both roles.
		IPCURI uri = new IPCURI(soleid);

		if (unRegister) {
			final boolean unregisterReceiver = adminCommand.getRegistSole()
					.equalsIgnoreCase("receiver");
			final boolean unregisterSender = adminCommand.getRegistSole()
					.equalsIgnoreCase("sender");
			int deployMode = rc.getDeployMode();
			DeployMode mode = DeployMode.getMode(deployMode);
			if (log.isDebugEnabled()) {
				log.debug("Deploy mode is " + mode);
			}

			if (unregisterReceiver) {
				if (log.isDebugEnabled()) {
					log.debug("Received a command --> unregister receiver [" + uri + "]");
				}
				
				// The URI carries the IPC-side queue name; IPCQueueConvert maps it back to the
				// server queue whose register info holds the transports.
				String receiverQueueName = uri.getQueueName();
				String queueName = IPCQueueConvert.getQueueName(receiverQueueName);

				QueueRegister queueRegisterInfo = ServerManager.instance().getQueue(queueName).getQueueRegisterInfo();

				List<IPCQTransportResource> transportList = IPCResourceManager
						.getInstance().unregisterReceiver(uri);

				// A null list means nothing was registered under this URI; in that case the IPC
				// queue resource is not looked up either.
				if (transportList != null) {
					for (IPCQTransportResource resource : transportList) {
						AbstractIPCTransport transport = resource
								.getTransport();
						// Each transport is stopped before it leaves the queue register, so none
						// stays registered while still running.
						transport.stop();

						queueRegisterInfo.removeReceiver(transport);
					}

					IPCQResource qResource = IPCResourceManager.getInstance()
							.removeIPCQResource(uri);
					if (qResource != null) {
						MyIPCQ myipcq = qResource.getIPCQ();
						// The receiver path both stops and releases the IPC queue; the sender path
						// below only stops it.
						myipcq.stop();
						myipcq.release(true);
					}
				}
			} else if (unregisterSender) {
				if (log.isDebugEnabled()) {
					log.debug("Received a command --> unregister sender [" + uri + "]");
				}
				
				// Only VMEM has sender teardown; other deploy modes just fall through to the
				// reply.
				switch (mode) {
				case VMEM:
					int size = IPCResourceManager.getInstance().unregisterSender(
							uri);
					// unregisterSender returns a count, and the shared IPC queue resource is
					// removed and stopped only when that count is 0, which keeps it alive while
					// any sender still uses it.
					if (size == 0) {
						IPCQResource qResource = IPCResourceManager
								.getInstance().removeIPCQResource(uri);
						if (qResource != null) {
							qResource.getIPCQ().stop();
						}
					}
					
					break;
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Received a command --> unregister unknow sole.");
				}
			}
		}

		adminCommand.clearBody();
		adminCommand.setBody(SUCCESS);
	}
}
