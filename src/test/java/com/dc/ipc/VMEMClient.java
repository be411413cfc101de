/*
 * Connects through the admin URI and prints the deploy mode and the class names of both
 * transports. It prints the receiver's queue name, then sends and receives count messages on q1.
 * Last it stops the receiver and checks that the resource manager no longer holds a resource for
 * that URI. Each result is a printed line that VMEMTest searches for in the log.
 */
package com.dc.ipc;

import java.net.URI;

import com.dc.messageclient.QueueClientJobsTest;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.deploy.AffirmDeployByAdmin;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageclient.ipc.server.AbstractIPCTransport;
import com.dc.messageclient.ipc.server.IPCResourceManager;

/**
 * VMEMTest's client, in a JVM of its own started with the agent: prints the deploy mode, its
 * transports, the messages it gets from q1 and whether Receiver.stop unregistered its receiver.
 */
public class VMEMClient {
	/** args: admin URI, message count */
	public static void main(String[] args) throws Exception {
		ConnectionImpl connection = new ConnectionImpl(new URI(args[0]));
		System.out.println("mode " + AffirmDeployByAdmin.getInstance().getDeployMode(connection).name());
		Session session = connection.createSession();
		Receiver receiver = session.createReceiver("q1");
		Sender sender = session.createSender("q1");
		// The cast gives access to getURI, which the receiver queue name and the unregister check
		// both use.
		AbstractIPCTransport transport = (AbstractIPCTransport) receiver.getTransport();
		System.out.println("transports " + sender.getTransport().getClass().getSimpleName() + " " + transport.getClass().getSimpleName());
		// VMEMTest parses this line to find the IPC objects it expects to be released.
		System.out.println("receiver " + transport.getURI().getQueueName());
		for (int i = 0; i < Integer.parseInt(args[1]); i++) {
			MessageServerBytesMessage msg = new MessageServerBytesMessage();
			msg.writeBytes(("vmem " + i).getBytes("UTF-8"));
			sender.send(msg);
		}
		for (int i = 0; i < Integer.parseInt(args[1]); i++) {
			// Waits up to 10 seconds for each message.
			MessageServerBytesMessage got = receiver.receive(10000);
			System.out.println("got " + QueueClientJobsTest.body(got));
		}
		receiver.stop();
		// Prints true only when stop removed the receiver's entry from the manager.
		System.out.println("unregistered " + (IPCResourceManager.getInstance().getIPCQResource(transport.getURI()) == null));
		// Exits at once so the parent's waitFor ends with status 0.
		System.exit(0);
	}
}
