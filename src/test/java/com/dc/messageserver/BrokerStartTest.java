/*
 * Starts one broker for the whole class in a fresh home and runs two checks against it. The first
 * sends a message with a body and a string property to q1 and expects it back unchanged on a
 * receiver in the same session. The second launches a second broker in the same home and expects
 * it to end by itself with a refusal message while the first broker's file.lock remains.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

/**
 * The broker started from the shipped config as the README starts it, and a client on q1.
 */
public class BrokerStartTest {
	/**
	 * Set once in startBroker and stopped in stopBroker, so both tests run against the same
	 * running process and its home.
	 */
	private static BrokerProcess broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerProcess(BrokerProcess.newHome("start")).start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	/**
	 * Sizes an array from getBodyLength and fills it with readBytes in one call; JmxTest and the
	 * other broker tests reuse it to decode received bodies.
	 */
	public static byte[] body(MessageServerBytesMessage msg) throws Exception {
		byte[] body = new byte[(int) msg.getBodyLength()];
		msg.readBytes(body);
		return body;
	}

	@Test
	public void queueRoundTrip() throws Exception {
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Session session = connection.createSession();
			Receiver receiver = session.createReceiver("q1");
			Sender sender = session.createSender("q1");
			MessageServerBytesMessage msg = new MessageServerBytesMessage();
			msg.writeBytes("hello q1".getBytes("UTF-8"));
			msg.setStringProperty("color", "red");
			sender.send(msg);

			// Waits up to 10 s; a null result means nothing arrived, which the assert below
			// reports.
			MessageServerBytesMessage got = receiver.receive(10000);
			assertNotNull("nothing received from q1", got);
			assertEquals("hello q1", new String(body(got), "UTF-8"));
			assertEquals("red", got.getStringProperty("color"));
		} finally {
			// Stopping in finally releases the connection even when an assert fails, so it does
			// not outlive the test.
			connection.stop();
		}
	}

	@Test
	public void secondStartInSameHomeIsRefused() throws Exception {
		BrokerProcess second = new BrokerProcess(broker.home);
		// Runs console.Main in the running broker's home with no extra JVM arguments; it must exit
		// by itself within 60 s instead of serving.
		Process p = second.launch(Collections.<String>emptyList(), "com.dc.messageserver.console.Main");
		assertTrue("the second broker did not end", p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(second.output(), second.output().contains("There is already a messageServer in running"));
		// The refused start must leave the running broker's lock file in place.
		assertTrue(new File(broker.home, "file.lock").exists());
	}
}
