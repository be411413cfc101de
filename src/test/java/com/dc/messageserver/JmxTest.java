/*
 * Starts one broker with usejmx switched on, opens a JMX connection to it, and shares both across
 * all tests, which read and drive the broker's MBeans by the key names JMXAgent.getObjectName
 * turns into ObjectNames. get and invoke wrap the connection's getAttribute and invoke calls. add
 * and remove build the managers' add and remove operation names from the manager key. xml reads
 * the config file back, so tests check both the registered MBeans and what the broker wrote to
 * messageserver.xml. Tests change the shared broker: one removes and re-adds q1 and t1, others add
 * and remove q2 and qp.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.QueueInUsingException;
import com.dc.messageserver.jmx.JMXAgent;

/**
 * The broker's MBeans with usejmx="true", through a JMX connection as a management client makes it.
 */
public class JmxTest {
	private static BrokerProcess broker;
	/**
	 * Closed in stopBroker before the broker stops; it stays null if connecting in startBroker
	 * failed, hence the null check there.
	 */
	private static JMXConnector jmx;
	private static MBeanServerConnection mbs;

	@BeforeClass
	public static void startBroker() throws Exception {
		File home = BrokerProcess.newHome("jmx");
		// Turns JMX on in this home's copy of the config before the broker starts and reads it.
		BrokerProcess.edit(home, "usejmx=\"false\"", "usejmx=\"true\"");
		broker = new BrokerProcess(home).start();
		// Connects to the port BrokerProcess.port gives for 1099, the same address TopicTest and
		// StopperTest use.
		jmx = JMXConnectorFactory.connect(new JMXServiceURL(JMXAgent.getServiceURL("127.0.0.1", BrokerProcess.port(1099))));
		mbs = jmx.getMBeanServerConnection();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		if (jmx != null) {
			jmx.close();
		}
		broker.stop();
	}

	private static ObjectName name(String key) throws Exception {
		return JMXAgent.getObjectName(key);
	}

	private static Object get(String key, String attribute) throws Exception {
		return mbs.getAttribute(name(key), attribute);
	}

	private static Object invoke(String key, String op, Object[] args, String[] types) throws Exception {
		return mbs.invoke(name(key), op, args, types);
	}

	/**
	 * The JMX signature of addQueue and addTopic, in the order add passes its arguments: name,
	 * host, port, two longs and an int that add fixes at 10000, 4194304 and 5, the persistence
	 * flag, the persistence name, the time-out and the time-out processor name.
	 */
	private static final String[] ADD = { "java.lang.String", "java.lang.String", "int", "long", "long", "int",
			"boolean", "java.lang.String", "long", "java.lang.String" };

	private static void add(String manager, String name, int port, boolean persistence, long timeout) throws Exception {
		invoke(manager, "add" + manager.replace("Manager", ""), new Object[] { name, "127.0.0.1", BrokerProcess.port(port),
				10000L, 4194304L, 5, persistence, "fs", timeout, "abandon" }, ADD);
	}

	private static void remove(String manager, String name) throws Exception {
		// Same naming as add: removeQueue or removeTopic, taking only the name.
		invoke(manager, "remove" + manager.replace("Manager", ""), new Object[] { name }, new String[] { "java.lang.String" });
	}

	private static String xml() throws Exception {
		// Rereads the file on every call, so asserts see what the add and remove operations most
		// recently saved.
		return new String(Files.readAllBytes(new File(broker.home, "config/messageserver.xml").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void viewsShowQueueAndTopic() throws Exception {
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Session session = connection.createSession();
			session.createReceiver("q1");
			assertEquals("q1", get("queue_q1", "Name"));
			assertEquals(1, get("queue_q1", "ReceiverCount"));
			assertEquals(0, get("queue_q1", "Depth"));
			assertEquals(10000L, get("queue_q1", "Maxdepth"));
			assertEquals("abandon", get("queue_q1", "TimeoutProcessorName"));
			assertEquals("t1", get("topic_t1", "Name"));
			assertEquals(0, get("topic_t1", "SubscriberCount"));
			assertEquals(0, get("topic_t1", "MessageCount"));
		} finally {
			connection.stop();
		}
	}

	@Test
	public void addedQueueTakesMessagesAndIsRemovedOnceUnused() throws Exception {
		// q2 gets a 1000 ms time-out, no persistence and the abandon processor.
		add("QueueManager", "q2", 9003, false, 1000L);
		assertTrue(xml().contains("name=\"q2\""));
		assertTrue(mbs.isRegistered(name("queue_q2")));
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Session session = connection.createSession();
			MessageServerBytesMessage late = new MessageServerBytesMessage();
			late.writeBytes("past q2's time-out".getBytes("UTF-8"));
			session.createSender("q2").send(late);
			// Three times q2's time-out passes with no receiver registered, so the first message
			// is timed out before anyone can take it.
			Thread.sleep(3000);
			Receiver receiver = session.createReceiver("q2");
			MessageServerBytesMessage msg = new MessageServerBytesMessage();
			msg.writeBytes("to q2".getBytes("UTF-8"));
			session.createSender("q2").send(msg);
			MessageServerBytesMessage got = receiver.receive(10000);
			assertNotNull("nothing received from q2", got);
			assertEquals("to q2", new String(BrokerStartTest.body(got), "UTF-8"));
			// The message sent before the wait must not follow the fresh one, having outlived q2's
			// 1000 ms time-out.
			assertNull("q2 kept a message past its time-out", receiver.receive(1000));
			try {
				// The receiver is still open, so the manager must refuse; JMX delivers the
				// operation's exception as the cause of an MBeanException.
				remove("QueueManager", "q2");
				fail("a queue in use was removed");
			} catch (MBeanException e) {
				assertTrue(e.getCause().toString(), e.getCause() instanceof QueueInUsingException);
			}
		} finally {
			connection.stop();
		}
		// The connection has just stopped, but the broker may still count its receiver for a
		// moment, so removal is retried.
		removeWhenUnused("QueueManager", "q2");
		assertFalse(xml().contains("name=\"q2\""));
		assertFalse(mbs.isRegistered(name("queue_q2")));
	}

	/** The server side sees a client's sockets closed a little after the client stops. */
	private static void removeWhenUnused(String manager, String name) throws Exception {
		// Tries 51 times, 100 ms apart, about five seconds in all. Any exception other than
		// QueueInUsingException, or that exception on the last try, is rethrown.
		for (int i = 0;; i++) {
			try {
				remove(manager, name);
				return;
			} catch (MBeanException e) {
				if (!(e.getCause() instanceof QueueInUsingException) || i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void removedQueueAndTopicFreeTheirConnectorsAndPorts() throws Exception {
		// Removing q1 and t1 must also drop their connectors q1c and t1c from the saved config.
		remove("QueueManager", "q1");
		remove("TopicManager", "t1");
		String xml = xml();
		assertFalse(xml.contains("\"q1c\""));
		assertFalse(xml.contains("\"t1c\""));
		// Re-added on their former mapped ports 9001 and 9002 with time-out 0, which succeeds only
		// if the removal released those ports; other tests in this class still use q1 and t1.
		add("QueueManager", "q1", 9001, false, 0L);
		add("TopicManager", "t1", 9002, false, 0L);
		assertTrue(mbs.isRegistered(name("queue_q1")));
		assertTrue(mbs.isRegistered(name("topic_t1")));
	}

	@Test
	public void brokerServiceAndTheOtherBeans() throws Exception {
		assertEquals("1.0.0.0", get("BrokerService", "Version"));
		assertEquals("broker1", get("BrokerService", "BrokerName"));
		// qp is persistent on "fs"; removing it in finally keeps it out of the shared broker's
		// config even if an assert fails.
		add("QueueManager", "qp", 9004, true, 0L);
		try {
			assertArrayEquals(new String[] { "qp" }, (String[]) get("Persistence", "PersistentQueues"));
			String[] type = { "java.lang.String" };
			assertEquals("file", invoke("Persistence", "getPersistenceType", new Object[] { "qp" }, type));
			// A newly added file-persistent queue is expected to have ten data files and two
			// journal files.
			assertEquals(10, ((String[]) invoke("Persistence", "getDataFiles", new Object[] { "qp" }, type)).length);
			assertEquals(2, ((String[]) invoke("Persistence", "getJournalFiles", new Object[] { "qp" }, type)).length);
		} finally {
			remove("QueueManager", "qp");
		}
		// Processors maps each configured processor name to its class name.
		Map<?, ?> processors = (Map<?, ?>) get("TimeOutProcessors", "Processors");
		assertEquals("com.dc.messageserver.core.impl.processor.AbandonMessageProcessorImpl", processors.get("abandon"));
		assertTrue(mbs.isRegistered(name("Authenticate")));
	}
}
