/*
 * Handles register commands for a queue, first reading the deploy mode and the role text
 * ("receiver" or "sender") from the RegisterCommand. A check-in command only produces an id for
 * the client and writes it into the command's sole id. Any other command does the registration
 * itself. A receiver gets a transport chosen by deploy mode and is added to the queue's
 * QueueRegister. A sender is accepted by the mode's socket server, and the returned id replaces
 * the sole id. On normal return the body is replaced with "success"; any exception reaches
 * process, which wraps it in ProcessFailed.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.ipc.client.MEMURI;
import com.dc.messageclient.ipc.server.AbstractIPCTransport;
import com.dc.messageclient.ipc.server.IPCQTransportResource;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageclient.ipc.server.IPCSenderTransport;
import com.dc.messageclient.ipc.server.IPCServerSocket;
import com.dc.messageclient.ipc.server.IPCURI;
import com.dc.messageclient.memory.server.MemServerSocket;
import com.dc.messageserver.core.impl.QueueRegister;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.impl.memory.MemoryQSenderTransport;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.impl.transport.OS;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.AdminCommand;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.TransportMap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class RegisterProcessor implements Processor {
	private MyLog log = MyLogHelper.getFactory().getLog(RegisterProcessor.class);

	/**
	 * Any exception from register, including a ClassCastException when the command is not a
	 * RegisterCommand, is printed and rethrown as ProcessFailed, so callers deal with that one
	 * type.
	 */
	@Override
	public void process(AdminCommand adminCommand) throws ProcessFailed {
		try {
			register(adminCommand);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ProcessFailed(e);
		}
	}

	/**
	 * Register a receiver or a sender.
	 * 
	 * @param adminCommand
	 * 
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws ServerException
	 */
	private void register(AdminCommand adminCommand)
			throws URISyntaxException, IOException, ServerException {
		String queueName = adminCommand.getQueueName();

		String registSole = adminCommand.getRegistSole();

		RegisterCommand rc = (RegisterCommand) adminCommand;
		int deployMode = rc.getDeployMode();
		DeployMode mode = DeployMode.getMode(deployMode);

		// A null role skips all registration work, but the body below is still set to "success".
		if (registSole != null) {
			final String clientId = rc.getClientID();

			// Role matching ignores case, so "RECEIVER" and "Receiver" both count as a receiver.
			final boolean registerReceiver = registSole
					.equalsIgnoreCase("receiver");
			final boolean registerSender = registSole
					.equalsIgnoreCase("sender");

			// Check-in builds no transport and touches no queue register; its only effect is the
			// id stored through setSoleID.
			if (rc.isCheckIn()) {
				String id = null;

				// Modes other than VMEM and MEM leave id null, and null is then stored as the sole
				// id. In MEM an unknown role also leaves id null, while VMEM throws
				// ServerException.
				switch (mode) {
				case VMEM:
					if (registerReceiver) {
						IPCServerSocket ipcrServer = IPCServerSocket
								.getIPCReceiverServer(queueName);
						id = ipcrServer.checkInReceiver(clientId);

						if (log.isDebugEnabled()) {
							log.debug("Check in receiver with id " + id);
						}
					} else if (registerSender) {
						IPCServerSocket ipcsServer = IPCServerSocket
								.getIPCSenderServer(queueName);
						id = ipcsServer.checkInSender(clientId);
					} else {
						throw new ServerException("No sole id.");
					}
					break;
				case MEM:
					if (registerReceiver) {
						// For queue "Q1" and client "c7", the id is the string form of a MEMURI
						// built from "Q1.receiver-c7".
						id = new MEMURI(queueName + ".receiver" + "-"
								+ clientId).toString();
					} else if (registerSender) {
						id = new MEMURI(queueName + ".sender" + "-"
								+ clientId).toString();
					}
					break;
				}
				
				adminCommand.setSoleID(id);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Deploy mode is " + mode);
				}

				if (registerReceiver) {
					if (log.isDebugEnabled()) {
						log.debug("Received a command --> register receiver.");
					}

					registReceiver(adminCommand);
				} else if (registerSender) {
					if (log.isDebugEnabled()) {
						log.debug("Received a command --> register sender.");
					}

					// id stays "" for modes other than VMEM and MEM. In VMEM an exception from
					// acceptSender is printed and passed on, so the sender is not answered as accepted.
					String id = "";
					switch (mode) {
					case VMEM:
						IPCServerSocket server = IPCServerSocket
								.getIPCSServer(queueName);
						try {
							id = server.acceptSender(adminCommand.getSoleID());
						} catch (URISyntaxException e) {
							e.printStackTrace();
							throw e;
						} catch (ServerException e) {
							e.printStackTrace();
							throw e;
						}
						break;
					case MEM:
						MemServerSocket ms = MemServerSocket
								.getMEMSenderServer(queueName);
						// MEM senders are accepted by the queue's memory sender server, which
						// receives the client's current sole id and returns the id stored back.
						id = ms.acceptSender(adminCommand.getSoleID());
						break;
					}

					adminCommand.setSoleID(id);
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Received a command --> register unknow sole.");
					}
				}
			}
		}

		// Reached on every normal path, including an unknown role or a null role, so the reply
		// reads "success" in each of those cases.
		adminCommand.clearBody();
		adminCommand.setBody("success".getBytes());
	}

	/**
	 * Register a receiver.
	 * 
	 * @param adminCommand
	 * 
	 * @throws ConfigurationException
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	private void registReceiver(AdminCommand adminCommand)
			throws ConfigurationException, URISyntaxException, IOException {
		// The queue's register info is fetched first; the receiver's transport is added to it only
		// at the end, after any selector is set.
		QueueRegister queueRegisterInfo = ServerManager.instance()
				.getQueue(adminCommand.getQueueName()).getQueueRegisterInfo();

		String soleID = adminCommand.getSoleID();

		// To judge which mode the receiver run,
		// if the receiver run in VM mode, the manager will provide a receiver
		// for this receiver.
		RegisterCommand cmd = (RegisterCommand) adminCommand;
		int mode = cmd.getDeployMode();
		DeployMode deployMode = DeployMode.getMode(mode);

		Transport transport = null;
		switch (deployMode) {
		case VMEM:
			OS os = OS.getOS();
			switch (os) {
			case LINUX:

				// On Linux the sole id is parsed as a URI. A sender transport for it is created
				// and recorded with IPCResourceManager as a receiver resource under the same
				// IPCURI, which is the URI UnRegisterProcessor later uses to find and stop it.
				String checkinid = cmd.getSoleID();// receiver
				URI uri = new URI(checkinid);
				transport = new IPCSenderTransport(uri, true);
				IPCResourceManager.getInstance().addReceiver(
						new IPCURI(uri),
						new IPCQTransportResource(new IPCURI(uri),
								(AbstractIPCTransport) transport));
				// A start failure is only printed, and the transport is still added to the queue
				// below.
				try {
					transport.start();
				} catch (ServerException e) {
					e.printStackTrace();
				}
				break;
			default:
				// Outside Linux, VMEM uses the same lookup as NETWORK: TransportMap keyed by sole
				// id, where SelectorThread stores accepted TCP transports under their remote
				// address.
				transport = TransportMap.getInstance().getTransport(soleID);
				break;
			}
			break;
		case MEM:
			String checkinid = cmd.getSoleID();
			URI uri = new URI(checkinid);
			// MEM receivers get a new memory queue sender transport built from the sole id URI,
			// started right away.
			transport = new MemoryQSenderTransport(uri);
			try {
				transport.start();
			} catch (ServerException e) {
				e.printStackTrace();
			}
			break;
		case NETWORK:
			transport = TransportMap.getInstance().getTransport(soleID);
			break;
		}

		String messageSelector = adminCommand.getSelector();
		if (log.isDebugEnabled()) {
			log.debug("message selector is " + messageSelector);
		}
		// A null, empty or whitespace-only selector means the receiver gets every message;
		// otherwise the expression is wrapped in a MessageSelector on the transport.
		if (messageSelector != null && !messageSelector.trim().equals("")) {
			// 如果订阅者定制了选择器
			MessageSelector selector = new MessageSelector(messageSelector);
			transport.setSelector(selector);
		}

		queueRegisterInfo.addReceiver(transport, soleID);
	}
}
