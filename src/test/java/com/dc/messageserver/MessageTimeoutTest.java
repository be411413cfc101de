package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.dc.messageclient.QueueClientJobsTest;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Session;

/**
 * Message time-outs: q1 times out after its own 400 ms and hands timed-out messages to "drop"
 * (the abandon class under another name); q2 names a processor the config does not hold; t1 names
 * one whose class does not exist. The late-receiver case runs first, while q2 lists no receiver:
 * a closed one still listed makes the message old when the next receiver registers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTimeoutTest {
	private static final String ABANDON = "com.dc.messageserver.core.impl.processor.AbandonMessageProcessorImpl";
	private static BrokerProcess broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		File home = BrokerProcess.newHome("timeout");
		String abandon = "<timeoutprocessor name=\"abandon\" class=\"" + ABANDON + "\"/>";
		BrokerProcess.edit(home, abandon, abandon + "<timeoutprocessor name=\"drop\" class=\"" + ABANDON
				+ "\"/><timeoutprocessor name=\"broken\" class=\"com.dc.NoSuchProcessor\"/>");
		BrokerProcess.edit(home, "timeout=\"0\" timeoutprocessorname=\"abandon\"", "timeout=\"400\" timeoutprocessorname=\"drop\"");
		BrokerProcess.edit(home, "</queues>", "<queue name=\"q2\" connector=\"q2c\" timeout=\"300\" timeoutprocessorname=\"nosuch\"/></queues>");
		BrokerProcess.edit(home, "</connectors>", "<connector name=\"q2c\" host=\"127.0.0.1\" port=\""
				+ BrokerProcess.port(9003) + "\"/></connectors>");
		BrokerProcess.edit(home, "timeout=\"0\"/>", "timeout=\"0\" timeoutprocessorname=\"broken\"/>");
		broker = new BrokerProcess(home).start("-Dscan.interval=200");
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	private static MessageServerBytesMessage message(String text, long expiresIn) throws Exception {
		MessageServerBytesMessage msg = QueueClientJobsTest.message(text, "color", "red");
		if (expiresIn > 0) {
			msg.setJMSExpiration(System.currentTimeMillis() + expiresIn);
		}
		return msg;
	}

	private static long cpuNanos() {
		return broker.process().toHandle().info().totalCpuDuration().get().toNanos();
	}

	/** The broker's CPU time over 3 s, as a share of the wall-clock time. */
	private static double cpuRatio() throws Exception {
		long cpu = cpuNanos(), wall = System.nanoTime();
		Thread.sleep(3000);
		return (double) (cpuNanos() - cpu) / (System.nanoTime() - wall);
	}

	@Test
	public void timedOutMessagesAreAbandonedOthersDelivered() throws Exception {
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Session session = connection.createSession();
			session.createSender("q1").send(message("queue timeout", 0));
			session.createSender("q1").send(message("own timeout", 100));
			session.createSender("q1").send(message("own timeout over the queue's", 60000));
			Thread.sleep(1500);
			Receiver receiver = session.createReceiver("q1");
			MessageServerBytesMessage got = receiver.receive(5000);
			assertNotNull("the message that had not timed out was not delivered", got);
			assertEquals("own timeout over the queue's", new String(BrokerStartTest.body(got), "UTF-8"));
			assertNull("a timed-out message was delivered", receiver.receive(1500));
			// with the abandoned messages gone, q1's dispatch thread waits instead of spinning
			double ratio = cpuRatio();
			assertTrue("the idle broker used " + ratio + " of a core", ratio < 0.3);
		} finally {
			connection.stop();
		}
	}

	@Test
	public void onlyALoadFailureIsReported() throws Exception {
		// t1's missing class is logged; q2's unknown name leaves it without a processor, silently.
		String[] reports = broker.output().split("timeOutProcessor is null!", -1);
		assertEquals(broker.output(), 2, reports.length);
	}

	@Test
	public void queueWithoutProcessorGivesTimedOutOldMessageToNextReceiver() throws Exception {
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Session session = connection.createSession();
			Receiver blue = session.createReceiver("q2", "color=blue");
			// No receiver matches, so the message turns old; once q2's 300 ms have passed the
			// scanner hands it to the next receiver, whatever its selector.
			session.createSender("q2").send(message("old and timed out", 0));
			MessageServerBytesMessage got = blue.receive(5000);
			assertNotNull("the timed-out old message was not kept for a receiver", got);
			assertEquals("old and timed out", new String(BrokerStartTest.body(got), "UTF-8"));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void lateReceiverGetsTimedOutNewMessageAndTheQueueIdles() throws Exception {
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Session session = connection.createSession();
			session.createSender("q2").send(message("new and timed out", 0));
			Thread.sleep(1000);
			// the receiver's registration and the dispatch thread both reach for the new message
			Receiver receiver = session.createReceiver("q2");
			MessageServerBytesMessage got = receiver.receive(5000);
			assertNotNull("the timed-out new message was not delivered", got);
			assertEquals("new and timed out", new String(BrokerStartTest.body(got), "UTF-8"));
			double ratio = cpuRatio();
			assertTrue("the idle broker used " + ratio + " of a core", ratio < 0.3);
		} finally {
			connection.stop();
		}
	}
}
