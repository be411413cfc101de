/*
 * Runs the JMS adapter over a client connection. It covers sessions, receivers with and without
 * selectors, closing a session and the connection, the three receive methods and listeners, bytes
 * message encoding and read/write modes, calls the adapter does not offer, and the exception
 * listener. One broker JVM serves the whole class. connect gives each test a fresh ConnectionImpl,
 * the MessageServerConnection wrapped around it and a Sender on q1, and close shuts the JMS
 * connection after every test.
 */
package com.dc.messageclient.impl.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageListener;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.BrokerProcess;
import com.dc.messageserver.util.IntByteConvertor;

/**
 * The JMS adapter over a client connection to the broker started as the README starts it. JMS
 * offers no sender, so messages go to q1 through the client's own Sender.
 */
public class JmsAdapterTest {
	private static BrokerProcess broker;
	/**
	 * The three fields are replaced before each test, so no test sees another's connection or
	 * sender.
	 */
	private ConnectionImpl connection;
	private MessageServerConnection jms;
	private Sender sender;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerProcess(BrokerProcess.newHome("jms")).start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Before
	public void connect() throws Exception {
		connection = new ConnectionImpl(BrokerProcess.adminURI());
		// closeStopsTheConnection checks that closing this wrapper closes the wrapped connection
		// and its transport too.
		jms = new MessageServerConnection(connection);
		sender = connection.createSession().createSender("q1");
	}

	@After
	public void close() throws Exception {
		jms.close();
	}

	/**
	 * The text goes in as a writeUTF string, and a null color means no color property at all.
	 */
	private void send(String text, String color) throws Exception {
		MessageServerBytesMessage msg = new MessageServerBytesMessage();
		msg.writeUTF(text);
		if (color != null) {
			msg.setStringProperty("color", color);
		}
		sender.send(msg);
	}

	private static String text(Message msg) throws JMSException {
		// The failure message shows the object, so a wrong message class is visible in the report.
		assertTrue("not a MessageServerBytesMessage: " + msg, msg instanceof MessageServerBytesMessage);
		return ((BytesMessage) msg).readUTF();
	}

	@Test
	public void sessionsGiveReceiversWithAndWithoutSelector() throws Exception {
		// Only the type is checked; whether transacted and acknowledge mode change anything is not
		// tested here.
		assertTrue(jms.createSession(true, Session.CLIENT_ACKNOWLEDGE) instanceof MessageServerSession);
		QueueSession session = jms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q1 = session.createQueue("q1");
		assertEquals("q1", q1.getQueueName());
		QueueReceiver red = session.createReceiver(q1, "color=red");
		assertEquals("color=red", red.getMessageSelector());
		// The receiver gives back the same Queue instance it was created with.
		assertSame(q1, red.getQueue());

		send("blue one", "blue");
		send("red one", "red");
		Message got = red.receive(10000);
		assertNotNull("the red receiver got nothing", got);
		assertEquals("red one", text(got));
		assertEquals("red", got.getStringProperty("color"));
		// Waiting 1000 ms shows the red receiver is not handed the blue message.
		assertNull("the red receiver got the blue message", red.receive(1000));

		// the blue message waited for a receiver that takes it
		QueueReceiver all = session.createReceiver(q1);
		// A receiver created without a selector reports null, not an empty string.
		assertNull(all.getMessageSelector());
		Message blue = all.receive(10000);
		assertNotNull("the blue message was lost", blue);
		assertEquals("blue one", text(blue));
	}

	@Test
	public void closeStopsTheSession() throws Exception {
		QueueSession first = jms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		// The listener would run on a client thread, so the list is synchronized.
		final List<Message> heard = Collections.synchronizedList(new java.util.ArrayList<Message>());
		first.createReceiver(first.createQueue("q1")).setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				heard.add(message);
			}
		});
		// After close, this session's listener must hear nothing of the messages sent next.
		first.close();

		QueueSession second = jms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueReceiver receiver = second.createReceiver(second.createQueue("q1"));
		send("after close 1", null);
		send("after close 2", null);
		// a queue's transfer threads keep no order between two messages
		assertEquals(new HashSet<String>(Arrays.asList("after close 1", "after close 2")), new HashSet<String>(Arrays.asList(text(receiver.receive(10000)), text(receiver.receive(10000)))));
		assertTrue("a closed session's receiver still got " + heard, heard.isEmpty());
	}

	/**
	 * receive() without a timeout can block forever, so the test timeout keeps a lost message from
	 * hanging the run.
	 */
	@Test(timeout = 60000)
	public void receiveWaysAndListenerGetTheQueuesMessages() throws Exception {
		QueueSession session = jms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueReceiver receiver = session.createReceiver(session.createQueue("q1"));
		send("one", null);
		assertEquals("one", text(receiver.receive()));
		send("two", null);
		assertEquals("two", text(receiver.receive(10000)));
		send("three", null);
		Message got = null;
		// receiveNoWait does not wait, so it is polled every 100 ms up to 100 times while "three"
		// is on its way.
		for (int i = 0; i < 100 && got == null; i++) {
			Thread.sleep(100);
			got = receiver.receiveNoWait();
		}
		assertEquals("three", text(got));
		assertNull(receiver.receiveNoWait());

		send("before the listener", null);
		// The pause lets the earlier message arrive before the listener is set. The listener must
		// still be given it first.
		Thread.sleep(1000);
		final LinkedBlockingQueue<Message> heard = new LinkedBlockingQueue<Message>();
		MessageListener listener = new MessageListener() {
			public void onMessage(Message message) {
				heard.add(message);
			}
		};
		receiver.setMessageListener(listener);
		assertSame(listener, receiver.getMessageListener());
		send("after the listener", null);
		assertEquals("before the listener", text(heard.poll(10, TimeUnit.SECONDS)));
		assertEquals("after the listener", text(heard.poll(10, TimeUnit.SECONDS)));

		// With the listener removed, messages go back to receive calls instead of being lost.
		receiver.setMessageListener(null);
		send("after the removal", null);
		Message left = receiver.receive(10000);
		assertNotNull("a message after the listener's removal was lost", left);
		assertEquals("after the removal", text(left));
	}

	@Test
	public void bytesMessageBodyAndPropertiesCrossTheWire() throws Exception {
		QueueSession session = jms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueReceiver receiver = session.createReceiver(session.createQueue("q1"));
		BytesMessage msg = session.createBytesMessage();
		msg.writeInt(42);
		msg.writeUTF("héllo");
		msg.writeBytes(new byte[] { 1, 2, 3 });
		msg.writeObject(Long.valueOf(7));
		msg.setStringProperty("color", "red");
		((MessageServerBytesMessage) msg).getBytes();
		// a property set after the header was built must still reach the header's length field
		msg.setStringProperty("size", "big");
		MessageServerBytesMessage out = (MessageServerBytesMessage) msg;
		// The int at offset 0 of the header must equal the app header's length, including the
		// property set after the header was built.
		assertEquals(out.getAppHeader().length, IntByteConvertor.byte2Int(out.getHeader(), 0));
		sender.send(out);

		BytesMessage got = (BytesMessage) receiver.receive(10000);
		assertNotNull("nothing received", got);
		assertEquals("red", got.getStringProperty("color"));
		assertEquals("big", got.getStringProperty("size"));
		// 4 for the int, a 2-byte length plus 6 UTF-8 bytes for the string (é takes two), 3 raw
		// bytes and 8 for the long: 23 in all.
		assertEquals(4 + 2 + "héllo".getBytes("UTF-8").length + 3 + 8, got.getBodyLength());
		assertEquals(42, got.readInt());
		assertEquals("héllo", got.readUTF());
		byte[] three = new byte[3];
		assertEquals(3, got.readBytes(three));
		assertEquals(3, three[2]);
		// writeObject with a Long stores an 8-byte long, which readLong reads back.
		assertEquals(7L, got.readLong());
		// At the end of the body readBytes answers -1 instead of throwing.
		assertEquals(-1, got.readBytes(three));
	}

	@Test
	public void bytesMessageIsWriteOnlyUntilResetAndReceivedOnesAreReadOnly() throws Exception {
		MessageServerBytesMessage msg = new MessageServerBytesMessage();
		msg.writeShort((short) 5);
		try {
			msg.readShort();
			fail("a new message was readable");
		} catch (MessageNotReadableException expected) {
		}
		// reset switches the new message from writing to reading from the start.
		msg.reset();
		assertEquals(5, msg.readShort());
		try {
			msg.readByte();
			fail("read past the body's end");
		} catch (MessageEOFException expected) {
		}

		// A message built from bytes counts as received, so its body and properties start
		// read-only.
		MessageServerBytesMessage received = new MessageServerBytesMessage(msg.getBytes());
		try {
			received.writeInt(1);
			fail("a received body was writable");
		} catch (MessageNotWriteableException expected) {
		}
		try {
			received.setStringProperty("color", "red");
			fail("a received message's properties were writable");
		} catch (MessageNotWriteableException expected) {
		}
		// clearBody and clearProperties make each part writable again.
		received.clearBody();
		received.writeInt(1);
		received.clearProperties();
		received.setStringProperty("color", "red");
		assertFalse(received.propertyExists("size"));
	}

	@Test
	public void unofferedOperationsThrowUnSupportedJmsOperationException() throws Exception {
		QueueSession session = jms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue q1 = session.createQueue("q1");
		// Each index selects one call in the switch, so every call gets its own try and failure
		// message.
		Object[] calls = { 0, 1, 2, 3, 4, 5, 6, 7 };
		for (Object call : calls) {
			try {
				switch ((Integer) call) {
				case 0: jms.createTopicSession(false, Session.AUTO_ACKNOWLEDGE); break;
				case 1: jms.getClientID(); break;
				case 2: jms.setClientID("id"); break;
				case 3: jms.getMetaData(); break;
				case 4: jms.createConnectionConsumer(q1, null, null, 1); break;
				case 5: session.createSender(q1); break;
				case 6: session.createConsumer(q1); break;
				default: session.createTextMessage(); break;
				}
				fail("call " + call + " was offered");
			} catch (UnSupportedJmsOperationException expected) {
				// The adapter's exception is a JMSException, so JMS callers catch it without
				// knowing the class.
				assertTrue(expected instanceof JMSException);
			}
		}
	}

	@Test
	public void closeStopsTheConnection() throws Exception {
		final List<JMSException> heard = new java.util.Vector<JMSException>();
		// A Vector, because the listener would be called from another thread.
		jms.setExceptionListener(e -> heard.add(e));
		jms.close();
		assertTrue(connection.isClosed());
		assertTrue(connection.getTransport().isClosed());
		// The pause gives any asynchronous loss report time to arrive before the list is checked
		// for none.
		Thread.sleep(500);
		assertTrue("a close was reported as a loss: " + heard, heard.isEmpty());
	}

	@Test
	public void aFailingExceptionListenerStillHearsLaterErrors() throws Exception {
		final List<JMSException> heard = new java.util.Vector<JMSException>();
		jms.setExceptionListener(e -> {
			heard.add(e);
			// The listener fails on every call.
			throw new IllegalStateException("listener failed");
		});
		for (int i = 0; i < 2; i++) {
			try {
				// onAsyncException lets the listener's failure reach the caller. Because heard
				// ends with 2 entries, the first failure did not stop the listener from hearing
				// the second error.
				jms.onAsyncException(new java.io.IOException("lost " + i));
				fail("the listener's failure was hidden");
			} catch (IllegalStateException expected) {
			}
		}
		assertEquals(2, heard.size());
	}
}
