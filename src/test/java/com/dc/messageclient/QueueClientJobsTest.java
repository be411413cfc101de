/*
 * Runs the message client's queue operations against one broker JVM that every test in the class
 * shares. startBroker builds a test home with two extra connectors and the queues q2 and q3, then
 * starts the broker. It also hooks a root log4j appender that copies each rendered message into
 * the shared log buffer, which waitForLog polls. Each test opens its own connection through
 * connect and stops it in a finally block, so a failed assertion still closes it.
 */
package com.dc.messageclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.SenderPool;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.impl.cache.SenderCache;
import com.dc.messageclient.impl.cache.SenderFactory;
import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageclient.impl.cache.interfaces.ResourceObject;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.ReceiverListener;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.BrokerProcess;
import com.dc.messageserver.BrokerStartTest;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.util.BoundedExecutors;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.FormatHeaderUtilExt;

/**
 * The queue jobs of the client against one broker started as the README starts it, its home
 * holding q2 (maxdepth 2, maxlength 300) for flow control and q3 for selectors besides q1.
 */
public class QueueClientJobsTest {
	/**
	 * Set once in startBroker and ended in stopBroker. Every test in the class sends to and
	 * receives from this one broker.
	 */
	private static BrokerProcess broker;
	/** What the client's log says, through its log4j stand-in. */
	static final StringBuffer log = new StringBuffer();

	@BeforeClass
	public static void startBroker() throws Exception {
		// The new home's shipped ports are already shifted by the port offset.
		File home = BrokerProcess.newHome("client-jobs");
		// The closing connectors tag is replaced by two connectors followed by the same tag, so
		// the file stays well formed. Their ports go through port() so the offset applies as it
		// does to the shipped ones. edit fails the run if the tag is missing.
		BrokerProcess.edit(home, "</connectors>", "<connector name=\"q2c\" protocol=\"tcp\" host=\"127.0.0.1\" port=\""
				+ BrokerProcess.port(9003) + "\" interval=\"60000\"/><connector name=\"q3c\" protocol=\"tcp\" host=\"127.0.0.1\" port=\""
				+ BrokerProcess.port(9004) + "\" interval=\"60000\"/></connectors>");
		// q2's maxdepth 2 and maxlength 300 are what fullQueueHoldsSendsAndLongMessagesAreRefused
		// relies on: two messages fill it and a 400-byte body is too long. q3 gets wide limits so
		// that only the selectors decide where its messages go.
		BrokerProcess.edit(home, "</queues>", queue("q2", "q2c", 2, 300) + queue("q3", "q3c", 10000, 4194304) + "</queues>");
		// start blocks until the broker prints its started line, or fails after 60000 ms.
		broker = new BrokerProcess(home).start();
		// The broker runs in another JVM, so this appender only sees the client's logging in this
		// JVM.
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// The rendered message is the text without any layout. Each message ends with a
				// newline so two messages cannot run together into a false match.
				log.append(event.getRenderedMessage()).append('\n');
			}

			public void close() {
			}

			// No layout is needed because append formats the text itself.
			public boolean requiresLayout() {
				return false;
			}
		});
	}

	/**
	 * Builds one queue element. Transfer pool size 5, persistence off and timeout 0 are the same
	 * for both queues; only name, connector, depth and length vary.
	 */
	private static String queue(String name, String connector, int maxdepth, int maxlength) {
		return "<queue name=\"" + name + "\" connector=\"" + connector + "\" maxdepth=\"" + maxdepth + "\" maxlength=\"" + maxlength
				+ "\" transferthreadpool=\"5\" taskqueuesize=\"20000\" persistence=\"false\" persistencename=\"fs\" timeout=\"0\""
				+ " timeoutprocessorname=\"abandon\" shmsize=\"0\" shmdepth=\"0\"/>";
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	/**
	 * props alternate name and value: message("b1", "color", "blue") sets the single property
	 * color=blue. An odd count throws ArrayIndexOutOfBoundsException at props[i + 1].
	 */
	public static MessageServerBytesMessage message(String body, String... props) throws Exception {
		MessageServerBytesMessage msg = new MessageServerBytesMessage();
		msg.writeBytes(body.getBytes("UTF-8"));
		for (int i = 0; i < props.length; i += 2) {
			msg.setStringProperty(props[i], props[i + 1]);
		}
		return msg;
	}

	public static String body(MessageServerBytesMessage msg) throws Exception {
		// A null message, as from a receive that timed out, gives null, so an assertEquals against
		// a body fails rather than throwing.
		return msg == null ? null : new String(BrokerStartTest.body(msg), "UTF-8");
	}

	static ConnectionImpl connect() throws Exception {
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		connection.setTimeOut(5000);
		return connection;
	}

	@Test
	public void selectorsPickTheirMessagesAndUnclaimedOnesAreOfferedAgain() throws Exception {
		ConnectionImpl connection = connect();
		try {
			Session session = connection.createSession();
			Receiver red = session.createReceiver("q3", "color=red");
			Receiver blue = session.createReceiver("q3", "color=blue");
			Sender sender = session.createSender("q3");
			sender.send(message("b1", "color", "blue"));
			sender.send(message("r1", "color", "red"));
			// d1 has no color property, yet the test expects it to reach the red receiver through
			// its default_selector value.
			sender.send(message("d1", "default_selector", "color=red"));
			assertEquals("b1", body(blue.receive(10000)));
			// a queue's transfer threads keep no order between two messages
			assertEquals(new TreeSet<String>(Arrays.asList("r1", "d1")), new TreeSet<String>(Arrays.asList(body(red.receive(10000)), body(red.receive(10000)))));

			// After this, blue takes green messages instead of blue ones.
			assertTrue(blue.modifySelector("color=green"));
			connection.existsQueue("q3"); // the order has no reply: a request behind it waits for it
			sender.send(message("g1", "color", "green"));
			assertEquals("g1", body(blue.receive(10000)));

			// blue takes one yellow message and then goes back to color=blue. That is why y2 stays
			// queued while b2 reaches blue.
			assertTrue(blue.modifySelectorAndReset("color=yellow", "color=blue"));
			connection.existsQueue("q3");
			sender.send(message("y1", "color", "yellow"));
			assertEquals("y1", body(blue.receive(10000)));
			sender.send(message("y2", "color", "yellow"));
			sender.send(message("b2", "color", "blue"));
			assertEquals("the reset selector holds after one message", "b2", body(blue.receive(10000)));
			sender.send(message("w1", "color", "white"));
			// w1 matches neither red nor blue, so red gets nothing within the 1000 ms wait.
			assertNull(red.receive(1000));

			// Switching red to yellow lets it pick up y2, which waited in the queue.
			assertTrue(red.modifySelector("color=yellow"));
			assertEquals("y2", body(red.receive(10000)));
			// A receiver created after w1 was sent still gets it, so an unmatched message stays
			// queued.
			Receiver white = session.createReceiver("q3", "color=white");
			assertEquals("w1", body(white.receive(10000)));
			assertNull(blue.receiveNoWait());
		} finally {
			connection.stop();
		}
	}

	@Test
	public void queueQueriesAnswerForKnownAndUnknownQueues() throws Exception {
		ConnectionImpl connection = connect();
		try {
			assertTrue(connection.existsQueue("q1"));
			assertFalse(connection.existsQueue("nope"));
			assertFalse(connection.isQueueFull("q1"));
			// q1's action port is the offset 9001 of the shipped config; an unknown queue answers
			// -1.
			assertEquals(BrokerProcess.port(9001), connection.getActionPort("q1"));
			assertEquals(-1, connection.getActionPort("nope"));
			// Unlike existsQueue, which answers false for an unknown queue, isQueueFull throws
			// IOException for one.
			try {
				connection.isQueueFull("nope");
				fail("isQueueFull answered for a queue that does not exist");
			} catch (IOException expected) {
			}
			assertTrue("the admin channel still answers", connection.existsQueue("q1"));
			// Feeds the connection bytes that are no command, as if an unreadable reply had
			// arrived. The existsQueue call after it must still get its own answer.
			connection.onCommand("unreadable".getBytes("UTF-8"));
			assertTrue("an unreadable answer broke the admin channel", connection.existsQueue("q1"));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void failedAdminCommandsAreNotAnsweredAsDone() throws Exception {
		ConnectionImpl connection = connect();
		try {
			Command unknown = connection.send(new AdminCommandImpl("noSuchCommand"));
			// The body of the reply is the bytes of "failed", not a success answer.
			assertTrue("an unknown command was not answered as failed", Arrays.equals("failed".getBytes(), (byte[]) unknown.getBody()));
			// a shared-memory sender whose address the broker cannot open is not accepted
			RegisterCommand sender = new RegisterCommand("ask_regist");
			sender.setRegistSole("sender");
			sender.setQueueName("q1");
			sender.setSoleID("ipc://not an address");
			sender.setDeployMode(DeployMode.VMEM.getDesc());
			// send answers null when the broker refuses the registration.
			assertNull("a sender the broker could not accept was answered", connection.send(sender));
			assertTrue("the admin channel still answers", connection.existsQueue("q1"));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void fullQueueHoldsSendsAndLongMessagesAreRefused() throws Exception {
		ConnectionImpl connection = connect();
		try {
			Session session = connection.createSession();
			Sender sender = session.createSender("q2");
			// new char[400] holds 400 NUL characters; replacing them gives 400 x's, over q2's
			// maxlength of 300. send returns normally here, and the refusal shows only in the
			// client's log, which waitForLog waits for.
			sender.send(message(new String(new char[400]).replace('\0', 'x')));
			waitForLog("100002 : message to broker1:q2 is longer than maxlength");

			IOException held = null;
			// Up to 100 sends, 50 ms apart, until one throws. With maxdepth 2, m0 and m1 are
			// queued and a later send is held, as the set check below confirms.
			for (int i = 0; held == null && i < 100; i++) {
				try {
					sender.send(message("m" + i));
				} catch (IOException e) {
					held = e;
				}
				Thread.sleep(50);
			}
			assertNotNull("sends to a full queue are not held", held);
			assertTrue(held.getMessage(), held.getMessage().startsWith("100001 : queue broker1:q2 is full"));
			assertTrue(connection.isQueueFull("q2"));

			Receiver receiver = session.createReceiver("q2");
			// Draining both queued messages makes room again. A set is used because the two may
			// arrive in either order.
			Set<String> queued = new TreeSet<String>(Arrays.asList(body(receiver.receive(10000)), body(receiver.receive(10000))));
			assertEquals(new TreeSet<String>(Arrays.asList("m0", "m1")), queued);
			boolean sent = false;
			// Retries up to 100 times, 100 ms apart, because the client may still see q2 as full
			// for a while after it has room.
			for (int i = 0; !sent && i < 100; i++) {
				try {
					sender.send(message("after"));
					sent = true;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			assertTrue("sends stay held after the queue has room", sent);
			assertEquals("after", body(receiver.receive(10000)));
		} finally {
			connection.stop();
		}
	}

	/**
	 * Polls every 100 ms and fails once i passes 100, about ten seconds.
	 */
	static void waitForLog(String text) throws InterruptedException {
		for (int i = 0; !log.toString().contains(text); i++) {
			if (i > 100) {
				fail("no '" + text + "' in the client's log");
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void listenerGetsEarlierMessagesToo() throws Exception {
		ConnectionImpl connection = connect();
		try {
			Session session = connection.createSession();
			Receiver receiver = session.createReceiver("q1");
			Sender sender = session.createSender("q1");
			sender.send(message("before"));
			// The pause lets "before" reach the receiver before any listener is set. The listener
			// must then get it ahead of "after".
			Thread.sleep(1000);
			final LinkedBlockingQueue<MessageServerBytesMessage> got = new LinkedBlockingQueue<MessageServerBytesMessage>();
			receiver.setListener(new ReceiverListener() {
				public void onMessage(MessageServerBytesMessage m) {
					got.add(m);
				}
			});
			sender.send(message("after"));
			assertEquals("before", body(got.poll(10, TimeUnit.SECONDS)));
			assertEquals("after", body(got.poll(10, TimeUnit.SECONDS)));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void poolAndCacheHandOutSendersThatSend() throws Exception {
		ConnectionImpl connection = connect();
		try {
			Session session = connection.createSession();
			Receiver receiver = session.createReceiver("q1");
			try {
				// A queue the broker does not know yields no senders, and the constructor throws
				// instead of building an empty pool.
				new SenderPool("nope", session, 1);
				fail("a pool without senders was built");
			} catch (ServerException expected) {
			}
			SenderPool pool = new SenderPool("q1", session, 2);
			Sender a = pool.getSender();
			a.send(message("pool a"));
			// Once a is back, the pool of two can hand out two distinct senders.
			pool.releaseSender(a);
			Sender b = pool.getSender();
			Sender c = pool.getSender();
			assertNotSame(b, c);
			b.send(message("pool b"));
			c.send(message("pool c"));

			final int[] replaced = new int[1];
			// A capacity of 1 means a second sender put back for the same key has to go through
			// this strategy. It counts each call, then releases the oldest sender in the key's
			// list and appends the new one.
			SenderCache cache = new SenderCache(new SenderFactory(), 1, new ReplaceStrategy() {
				public <T extends ResourceObject> void replace(Map<String, LinkedList<T>> map, T newObject) {
					replaced[0]++;
					LinkedList<T> list = map.get(newObject.getKey());
					list.removeFirst().release();
					list.add(newObject);
				}
			});
			Sender first = cache.getSender(BrokerProcess.adminURI(), "q1");
			first.send(message("cache 1"));
			cache.putCache(first);
			// Putting first back and asking again for the same address and queue gives the very
			// same object.
			assertSame(first, cache.getSender(BrokerProcess.adminURI(), "q1"));
			Sender second = cache.getSender(BrokerProcess.adminURI(), "q1");
			// The first put fills the single slot and the second triggers one replacement, which
			// releases first and keeps second. The count and the next getSender check this.
			cache.putCache(first);
			cache.putCache(second);
			assertEquals(1, replaced[0]);
			assertSame(second, cache.getSender(BrokerProcess.adminURI(), "q1"));
			// The sender kept by the cache still sends after the replacement.
			second.send(message("cache 2"));

			Set<String> got = new TreeSet<String>();
			// Five messages came from the pool and the cache. Their arrival order is not kept, so
			// they are compared as a set.
			for (int i = 0; i < 5; i++) {
				got.add(body(receiver.receive(10000)));
			}
			assertEquals(new TreeSet<String>(Arrays.asList("cache 1", "cache 2", "pool a", "pool b", "pool c")), got);
		} finally {
			connection.stop();
		}
	}

	/**
	 * The timeout makes a renewal that retries forever fail the test instead of hanging it.
	 */
	@Test(timeout = 60000)
	public void renewalsGiveUpWhenTheQueueStaysUnreachable() throws Exception {
		ConnectionImpl connection = connect();
		try {
			Session session = connection.createSession();
			Sender sender = session.createSender("q1");
			Receiver receiver = session.createReceiver("q1");
			// a queue without an action port fails every try
			session.renewSender(sender.getSoleID(), "nope");
			session.renewReceiver(receiver.getSoleID(), "nope", null);
			// Once renewal gives up, the sender is no longer in the session.
			assertTrue(session.getSenders().isEmpty());
		} finally {
			connection.stop();
		}
	}

	@Test
	public void noArgumentConnectionTakesTheAddressFromClientXml() throws Exception {
		File config = new File(broker.home, "config");
		File xml = new File(config, "client.xml");
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// Only the admin port, written as >9000< element text, is shifted so the file points at
		// this test's broker.
		Files.write(xml.toPath(), text.replace(">9000<", ">" + BrokerProcess.port(9000) + "<").getBytes(StandardCharsets.UTF_8));
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// The context class loader now also searches the home's config directory. The no-argument
		// constructor is expected to find client.xml through it.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { config.toURI().toURL() }, old));
		try {
			ConnectionImpl connection = new ConnectionImpl();
			try {
				assertEquals(BrokerProcess.adminURI(), connection.getServerAddress());
				assertTrue(connection.existsQueue("q1"));
			} finally {
				connection.stop();
			}
		} finally {
			// Restores the loader so later tests on this thread do not load this client.xml.
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	@Test
	public void typedHeaderDatesComeBackInZonesOutsideTheUS() throws Exception {
		// The default zone applies to the whole JVM, so it is saved here and restored in the
		// finally block.
		TimeZone zone = TimeZone.getDefault();
		Date sent = new Date(1797000000000L);
		try {
			for (String id : new String[] { "Asia/Shanghai", "Europe/Berlin" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				FormatHeaderUtilExt util = FormatHeaderUtilExt.getInstance();
				// A Date must survive a round trip through the typed header in each zone.
				assertEquals(id, sent, util.bytes2map(util.map2bytes(Collections.singletonMap("at", sent))).get("at"));
				// what a sender writing Date.toString in its own zone sends
				byte[] old = FormatHeaderUtil.getInstance().map2bytes(Collections.singletonMap("at_00006", sent.toString()));
				// The suffixed key written by the plain util is read back by the typed util under
				// the bare name "at", and it must give the same instant.
				assertEquals(id, sent, util.bytes2map(old).get("at"));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void rejectedDispatchTasksRunOnTheHandlersPoolOfTen() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		// Each hold blocks on the latch, so any handler thread running one stays alive while the
		// threads are counted.
		final Runnable hold = new Runnable() {
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		};
		final ExecutorService pool = BoundedExecutors.newFixedThreadPool(1, 1, true, Executors.defaultThreadFactory());
		pool.execute(hold);
		pool.execute(hold);
		// Fifteen more submissions arrive from separate threads while the two earlier holds are
		// still blocked.
		Thread[] submitters = new Thread[15];
		for (int i = 0; i < submitters.length; i++) {
			submitters[i] = new Thread() {
				public void run() {
					pool.execute(hold);
				}
			};
			submitters[i].start();
		}
		// After a second, the threads named Thread-DirectlyRunExecutionHandler are counted while
		// every hold is still blocked.
		Thread.sleep(1000);
		int running = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Thread-DirectlyRunExecutionHandler")) {
				running++;
			}
		}
		// The count is taken first and checked only after the latch is released and every
		// submitter has joined. That way a failing assertion does not leave threads blocked.
		release.countDown();
		for (Thread t : submitters) {
			t.join();
		}
		pool.shutdown();
		assertTrue(running + " handler threads", running <= 10);
	}
}
