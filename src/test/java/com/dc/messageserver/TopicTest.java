/*
 * One broker with JMX on serves all tests, with t1's settings shrunk, plus one admin connection
 * that sends TopicCommands and reads their answers as text. Subscriber opens a TCP transport of
 * its own to a topic's port and registers it over the admin connection, queueing each body it
 * receives. Publishers come from PublisherFactory or PublisherCache. Errors captures
 * TopicPublisher's ERROR log lines so tests can wait for the codes logged there. One test stops
 * and restarts the broker and replaces admin, so later tests use the static fields' current
 * values.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.QueueClientJobsTest;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.cache.PublisherCache;
import com.dc.messageclient.impl.cache.PublisherFactory;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageserver.core.impl.command.TopicCommand;
import com.dc.messageserver.core.impl.transport.TCPTransport;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.jmx.JMXAgent;
import com.dc.messageserver.jmx.TopicManagerMBean;

/**
 * Topics against the broker started as the README starts it. t1 is set to hold one message, with
 * one transfer thread and one queued task, and to take messages up to 1 MiB, so that a subscriber
 * that stops reading fills it.
 */
public class TopicTest {
	private static BrokerProcess broker;
	/**
	 * Used by answer and by every Subscriber registration; replaced together with broker when a
	 * test restarts it.
	 */
	private static ConnectionImpl admin;

	@BeforeClass
	public static void startBroker() throws Exception {
		File home = BrokerProcess.newHome("topic");
		BrokerProcess.edit(home, "usejmx=\"false\"", "usejmx=\"true\"");
		// The first string is t1's settings as written in the shipped config; the second sets
		// depth, transfer threads and task queue to one, and maxlength to 1048576.
		BrokerProcess.edit(home, "name=\"t1\" connector=\"t1c\" maxdepth=\"10000\" maxlength=\"4194304\" transferthreadpool=\"5\" taskqueuesize=\"20000\"",
				"name=\"t1\" connector=\"t1c\" maxdepth=\"1\" maxlength=\"1048576\" transferthreadpool=\"1\" taskqueuesize=\"1\"");
		broker = new BrokerProcess(home).start();
		admin = new ConnectionImpl(BrokerProcess.adminURI());
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		admin.stop();
		broker.stop();
	}

	/** A subscriber as a client makes one: a TCP channel to the topic's port, registered on the admin channel. */
	static class Subscriber implements TransportListener {
		/**
		 * Filled by onCommand on the transport's thread and drained by next on the test thread.
		 */
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		final Transport transport;
		/**
		 * When set, onCommand blocks on it before reading each body, so the subscriber takes no
		 * more messages until the latch is counted down.
		 */
		volatile CountDownLatch hold;

		Subscriber(String topic, int port, String selector, String durableKey) throws Exception {
			transport = TransportFactory.getInstance().getTransport(new URI("tcp://127.0.0.1:" + BrokerProcess.port(port)), this);
			transport.start();
			((TCPTransport) transport).check();
			// The registration goes over the admin channel; the soleID set to this transport's
			// local address is what links it to the socket just opened.
			TopicCommand cmd = command(TopicCommand.ASK_REGIST, topic);
			cmd.setRegistSole("receiver");
			cmd.setSoleID(transport.getLocalAddress());
			cmd.setSelector(selector);
			cmd.setDurableKey(durableKey);
			assertEquals("success", answer(cmd));
		}

		public void onCommand(byte[] command) {
			try {
				if (hold != null) {
					hold.await();
				}
				// A failed read or an interrupted wait is queued as the exception's text, so the
				// test sees it as a wrong body instead of losing it.
				got.add(new String(BrokerStartTest.body(new MessageServerBytesMessage(command)), "UTF-8"));
			} catch (Exception e) {
				got.add(e.toString());
			}
		}

		String next() throws InterruptedException {
			// Returns null if nothing arrives within 10 s.
			return got.poll(10, TimeUnit.SECONDS);
		}

		void close() throws Exception {
			transport.stop();
		}
	}

	static TopicCommand command(String name, String topic) {
		TopicCommand cmd = new TopicCommand(name);
		cmd.setTopicName(topic);
		return cmd;
	}

	static String answer(TopicCommand cmd) throws IOException {
		// The answer body is decoded as bytes with the platform's default charset.
		return new String((byte[]) admin.send(cmd).getBody());
	}

	static MessageServerBytesMessage message(String body, String color) throws Exception {
		return QueueClientJobsTest.message(body, "color", color);
	}

	/**
	 * newPublisher returns null for an unknown topic, as the unknown-topic test checks; this
	 * helper fails with the topic name instead.
	 */
	static TopicPublisher publisher(String topic) throws Exception {
		TopicPublisher publisher = new PublisherFactory().newPublisher(BrokerProcess.adminURI(), topic);
		assertNotNull("no publisher for " + topic, publisher);
		return publisher;
	}

	/** Collects what the client logs at ERROR, where a publisher reports a too long message. */
	static class Errors extends AppenderSkeleton {
		/**
		 * A StringBuffer, because log4j calls append on the logging thread while the test thread
		 * reads it in waitFor.
		 */
		final StringBuffer text = new StringBuffer();

		protected void append(LoggingEvent event) {
			if (event.getLevel() == Level.ERROR) {
				text.append(event.getRenderedMessage()).append('\n');
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}

		void waitFor(String code) throws InterruptedException {
			// Polls every 100 ms for up to 10 s, then asserts, showing everything collected so
			// far.
			for (int i = 0; i < 100 && text.indexOf(code) < 0; i++) {
				Thread.sleep(100);
			}
			assertTrue("no " + code + " in: " + text, text.indexOf(code) >= 0);
		}
	}

	@Test
	public void factoryAndCachePublishersPublishAfterTheFactoryStoppedItsConnection() throws Exception {
		Subscriber sub = new Subscriber("t1", 9002, null, null);
		TopicPublisher publisher = publisher("t1");
		try {
			publisher.publish(message("from factory", "red"));
			assertEquals("from factory", sub.next());

			// A publisher put back with putCache must be the same instance handed out next for the
			// same URI and topic.
			PublisherCache cache = new PublisherCache(new PublisherFactory(), 10, null);
			TopicPublisher cached = cache.getPublisher(BrokerProcess.adminURI(), "t1");
			cached.publish(message("from cache", "red"));
			assertEquals("from cache", sub.next());
			cache.putCache(cached);
			assertSame(cached, cache.getPublisher(BrokerProcess.adminURI(), "t1"));
			cached.stop();
		} finally {
			publisher.stop();
			sub.close();
		}
	}

	@Test
	public void everySubscriberGetsWhatItsSelectorMatchesAndAdminCommandsAnswer() throws Exception {
		Subscriber all = new Subscriber("t1", 9002, null, null);
		Subscriber red = new Subscriber("t1", 9002, "color=red", null);
		TopicPublisher publisher = publisher("t1");
		try {
			publisher.publish(message("red one", "red"));
			publisher.publish(message("blue one", "blue"));
			// t1's one-task queue runs a task that does not fit on the dispatch thread: no order across them
			assertEquals(new HashSet<String>(Arrays.asList("red one", "blue one")), new HashSet<String>(Arrays.asList(all.next(), all.next())));
			assertEquals("red one", red.next());
			// The blue message must not reach the red subscriber; one second with nothing queued
			// is taken as proof.
			assertNull(red.got.poll(1, TimeUnit.SECONDS));

			TopicCommand modify = command(TopicCommand.MODIFY_SELECTOR, "t1");
			// MODIFY_SELECTOR finds the subscriber by the soleID it registered with, here its
			// transport's local address.
			modify.setSoleID(red.transport.getLocalAddress());
			modify.setSelector("color=blue");
			assertNotNull(admin.send(modify));
			publisher.publish(message("blue two", "blue"));
			assertEquals("blue two", red.next());

			assertEquals("success", answer(command(TopicCommand.LOOKUP_TOPIC, "t1")));
			assertEquals("failed", answer(command(TopicCommand.LOOKUP_TOPIC, "nosuch")));
			// N while t1 has room.
			assertEquals("N", answer(command(TopicCommand.IS_TOPIC_FULL, "t1")));
		} finally {
			publisher.stop();
			all.close();
			red.close();
		}
	}

	@Test
	public void unknownTopicAndDurableKeyAreAnsweredAndTheConnectionLives() throws Exception {
		long start = System.currentTimeMillis();
		// An unknown topic gives null. The time check requires the answer to come back within 10
		// s, rather than after the factory waits out a time-out.
		assertNull(new PublisherFactory().newPublisher(BrokerProcess.adminURI(), "zz"));
		assertTrue("newPublisher waited for its time-out", System.currentTimeMillis() - start < 10000);
		TopicCommand unsubscribe = command(TopicCommand.UNSUBSCRIBE, "t1");
		unsubscribe.setDurableKey("nokey");
		// UNSUBSCRIBE with a key that was never registered must still get an answer; the lookup
		// that follows shows the admin connection still works.
		assertNotNull("no answer to an unknown key", admin.send(unsubscribe));
		assertEquals("success", answer(command(TopicCommand.LOOKUP_TOPIC, "t1")));
	}

	@Test
	public void durableSubscriberGetsWhatWasPublishedWhileAwayAlsoAfterARestart() throws Exception {
		File dir = new File(broker.home, "data/broker1/topic/t1");
		// Registering with durable key keep1 and closing at once leaves a durable subscription
		// with no live subscriber.
		new Subscriber("t1", 9002, null, "keep1").close();
		Thread.sleep(1000);
		TopicPublisher publisher = publisher("t1");
		publisher.publish(message("while away", "red"));
		publisher.stop();
		Thread.sleep(1000);
		// While keep1 is away, t1's data directory must hold two files with _keep1_ in their
		// names.
		assertEquals(2, dir.list((d, name) -> name.contains("_keep1_")).length);

		// admin is stopped before the broker and reopened after it, because the remaining tests
		// share the static connection.
		admin.stop();
		broker.stop();
		broker = new BrokerProcess(broker.home).start();
		admin = new ConnectionImpl(BrokerProcess.adminURI());
		publisher = publisher("t1");
		publisher.publish(message("after restart", "red"));
		publisher.stop();
		Thread.sleep(1000);

		// Re-registering with keep1 must deliver both held messages in publish order: the one from
		// before the restart, then the one after it.
		Subscriber back = new Subscriber("t1", 9002, null, "keep1");
		assertEquals("while away", back.next());
		assertEquals("after restart", back.next());
		TopicCommand unsubscribe = command(TopicCommand.UNSUBSCRIBE, "t1");
		unsubscribe.setDurableKey("keep1");
		assertEquals("success", answer(unsubscribe));
		// A successful unsubscribe must delete every keep1 file.
		assertEquals("[]", Arrays.toString(dir.list((d, name) -> name.contains("_keep1_"))));
	}

	@Test
	public void fullAndTooLongRepliesReachThePublisher() throws Exception {
		Errors errors = new Errors();
		Logger.getLogger(TopicPublisher.class).addAppender(errors);
		Subscriber slow = new Subscriber("t1", 9002, null, null);
		// Set before any publish, so the subscriber blocks on the first message it receives.
		slow.hold = new CountDownLatch(1);
		TopicPublisher publisher = publisher("t1");
		try {
			// 1048577 chars against t1's maxlength of 1048576. publish does not throw here;
			// TopicPublisher logs code 100002 at ERROR.
			publisher.publish(message(new String(new char[1048577]), "red"));
			errors.waitFor("100002");

			String big = new String(new char[900 * 1024]);
			String refused = null;
			// Publishes 900 KiB bodies up to 60 times, stopping at the first IOException. With the
			// subscriber blocked and t1 allowed one message, one thread and one queued task, the
			// topic fills.
			for (int i = 0; i < 60 && refused == null; i++) {
				try {
					publisher.publish(message(big, "red"));
				} catch (IOException e) {
					refused = e.getMessage();
				}
			}
			assertNotNull("the topic never became full", refused);
			// The refusal for a full topic starts its message with code 100001.
			assertTrue(refused, refused.startsWith("100001"));
			assertEquals("Y", answer(command(TopicCommand.IS_TOPIC_FULL, "t1")));

			// Releasing the subscriber lets t1 drain. Publishing is then retried every 200 ms and
			// fails after 101 refused tries, about 20 s.
			slow.hold.countDown();
			for (int i = 0; ; i++) {
				try {
					publisher.publish(message("room again", "red"));
					break;
				} catch (IOException e) {
					if (i == 100) {
						fail("publishing stayed refused: " + e.getMessage());
					}
					Thread.sleep(200);
				}
			}
		} finally {
			Logger.getLogger(TopicPublisher.class).removeAppender(errors);
			// Counted down again in finally, so a failed assert does not leave the transport's
			// thread blocked in onCommand when close runs.
			slow.hold.countDown();
			publisher.stop();
			slow.close();
		}
	}

	@Test
	public void topicAddedAtRunTimeTakesPublishesAndReplies() throws Exception {
		JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(JMXAgent.getServiceURL("127.0.0.1", BrokerProcess.port(1099))));
		try {
			// A typed proxy calls addTopic on the TopicManager MBean. The fifth argument, 1000, is
			// the limit the 1001-char message below is meant to exceed.
			JMX.newMBeanProxy(jmx.getMBeanServerConnection(), JMXAgent.getObjectName(JMXAgent.TOPIC_MANAGER), TopicManagerMBean.class)
					.addTopic("t2", "127.0.0.1", BrokerProcess.port(9003), 10000, 1000, 5, false, null, 0, null);
		} finally {
			jmx.close();
		}
		Errors errors = new Errors();
		Logger.getLogger(TopicPublisher.class).addAppender(errors);
		Subscriber sub = new Subscriber("t2", 9003, null, null);
		TopicPublisher publisher = publisher("t2");
		try {
			publisher.publish(message("to t2", "red"));
			assertEquals("to t2", sub.next());
			publisher.publish(message(new String(new char[1001]), "red"));
			errors.waitFor("100002");
		} finally {
			Logger.getLogger(TopicPublisher.class).removeAppender(errors);
			publisher.stop();
			sub.close();
		}
	}

	@Test
	public void aSubscriberTransportThatCouldNotConnectClosesItsSocketOnStop() throws Exception {
		// Counts this JVM's open descriptors through /proc/self/fd, so the test needs Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			// Names under .invalid never resolve, so start must throw ServerException on every
			// round.
			Transport transport = TransportFactory.getInstance().getTransport(new URI("tcp://nosuch.invalid:" + BrokerProcess.port(9002)), null);
			try {
				transport.start();
				fail("connected to nosuch.invalid");
			} catch (ServerException e) {
			}
			transport.stop();
		}
		// Twenty failed transports must leave fewer than ten extra descriptors; one socket left
		// open per transport would exceed that.
		assertTrue("descriptors left open", new File("/proc/self/fd").list().length < open + 10);
	}
}
