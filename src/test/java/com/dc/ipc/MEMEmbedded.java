package com.dc.ipc;

import java.net.URI;
import java.util.TreeSet;

import com.dc.messageclient.QueueClientJobsTest;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.deploy.AffirmDeployByAdmin;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

/**
 * MEMTest's program: embeds the broker (console.Main in its own JVM, started with the agent) and
 * runs a client beside it; prints the deploy mode, the transports and the messages received.
 */
public class MEMEmbedded {
	/** args: admin URI, message count */
	public static void main(String[] args) throws Exception {
		com.dc.messageserver.console.Main.main(new String[0]);
		ConnectionImpl connection = new ConnectionImpl(new URI(args[0]));
		System.out.println("mode " + AffirmDeployByAdmin.getInstance().getDeployMode(connection).name());
		Session session = connection.createSession();
		Receiver receiver = session.createReceiver("q1");
		Sender sender = session.createSender("q1");
		System.out.println("transports " + sender.getTransport().getClass().getSimpleName() + " "
				+ receiver.getTransport().getClass().getSimpleName());
		TreeSet<String> got = new TreeSet<String>();
		for (int i = 0; i < Integer.parseInt(args[1]); i++) {
			MessageServerBytesMessage msg = new MessageServerBytesMessage();
			msg.writeBytes(("mem " + i).getBytes("UTF-8"));
			sender.send(msg);
		}
		for (int i = 0; i < Integer.parseInt(args[1]); i++) {
			MessageServerBytesMessage msg = receiver.receive(10000);
			got.add(QueueClientJobsTest.body(msg));
		}
		System.out.println("got " + got);
		System.exit(0);
	}
}
