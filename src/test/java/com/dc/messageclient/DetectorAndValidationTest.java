/*
 * Runs one broker for the class with message.valid=true, and this JVM sets the same property. It
 * also attaches an appender that copies ConnectionImpl's log messages into a shared buffer. The
 * first test turns on the detector with a 300 ms period and counts admin responses in that buffer.
 * The second sends a tagged message, then connects with message.valid=false and checks that q1 is
 * not reported to exist.
 */
package com.dc.messageclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.BrokerProcess;

/**
 * -Dadtconn with -Ddetect.period on the client, and -Dmessage.valid on both sides: the broker
 * runs with message.valid=true, and so does this JVM unless a test says otherwise.
 */
public class DetectorAndValidationTest {
	private static BrokerProcess broker;
	/**
	 * StringBuffer's methods are synchronized, so the appender can add text while a test reads it.
	 */
	private static final StringBuffer log = new StringBuffer();

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerProcess(BrokerProcess.newHome("valid")).start("-Dmessage.valid=true");
		System.setProperty("message.valid", "true");
		Logger.getLogger(ConnectionImpl.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				log.append(event.getRenderedMessage()).append('\n');
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	public void detectorProbesEveryPeriodAndTheBrokerAnswers() throws Exception {
		System.setProperty("adtconn", "true");
		System.setProperty("detect.period", "300");
		ConnectionImpl connection;
		// The properties are set only around the constructor and cleared in finally, so later
		// tests do not inherit the detector settings.
		try {
			connection = new ConnectionImpl(BrokerProcess.adminURI());
		} finally {
			System.clearProperty("adtconn");
			System.clearProperty("detect.period");
		}
		try {
			// The buffer is cleared first, so only responses that arrive during the 2000 ms wait
			// are counted.
			log.setLength(0);
			Thread.sleep(2000);
			String text = log.toString();
			// 2000 ms at a 300 ms period allows about six probes, and more than 4 split pieces
			// means at least 4 responses.
			assertTrue(text, text.split("Received a new admin command response").length > 4);
			assertFalse(text, text.contains("no synObj"));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void taggedTrafficFlowsAndUntaggedFramesAreRefused() throws Exception {
		ConnectionImpl connection = QueueClientJobsTest.connect();
		try {
			Session session = connection.createSession();
			Receiver receiver = session.createReceiver("q1");
			session.createSender("q1").send(QueueClientJobsTest.message("tagged", "color", "red"));
			assertEquals("tagged", QueueClientJobsTest.body(receiver.receive(10000)));
		} finally {
			connection.stop();
		}

		// Only this JVM stops tagging; the broker still validates. The finally block restores true
		// for the other tests.
		System.setProperty("message.valid", "false");
		try {
			ConnectionImpl untagged = QueueClientJobsTest.connect();
			try {
				assertFalse(untagged.existsQueue("q1"));
			} finally {
				untagged.stop();
			}
		} finally {
			System.setProperty("message.valid", "true");
		}
	}
}
