/*
 * Each test builds its own broker home, with q1 switched to persistent and the shipped filecount
 * and messagelimit replaced by text the test passes, then inspects the queue's files under
 * data/broker1/q1 directly. Each file is read as length-prefixed records. data_ files hold stored
 * messages, journal_ files the ids of delivered ones, and the first statesFile_ record is parsed
 * with StatesMap. The polling helpers retry every 100 ms for up to 10 s, because the broker writes
 * from its own process. The broker field is stopped after each test, including one started by a
 * restart inside the test.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.persistent.impls.file.PersistentMessageImpl;
import com.dc.messageserver.persistent.impls.file.StatesMap;
import com.dc.messageserver.persistent.interfaces.States;

/**
 * q1 made persistent on the file persistence "fs", with a broker in a JVM of its own that is
 * stopped as a kill stops it and started again.
 */
public class PersistentQueueTest {
	private BrokerProcess broker;

	@After
	public void stopBroker() throws Exception {
		if (broker != null) {
			broker.stop();
		}
	}

	private static File home(String name, String persistence) throws IOException {
		File home = BrokerProcess.newHome(name);
		// The second edit replaces the shipped filecount="10" messagelimit="100" with the given
		// text; an empty string drops both attributes so the broker's defaults apply.
		BrokerProcess.edit(home, "persistence=\"false\" persistencename", "persistence=\"true\" persistencename");
		BrokerProcess.edit(home, "filecount=\"10\" messagelimit=\"100\"", persistence);
		return home;
	}

	/**
	 * Sorted by name, because listFiles returns files in no set order; callers rely on a stable
	 * index 0.
	 */
	private static File[] files(File home, final String prefix) {
		File[] files = new File(home, "data/broker1/q1").listFiles((dir, name) -> name.startsWith(prefix));
		Arrays.sort(files);
		return files;
	}

	/** The [length][bytes] records of a data, journal or states file. */
	private static List<byte[]> records(File file) throws IOException {
		List<byte[]> records = new ArrayList<byte[]>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// Stops once fewer than four bytes remain, so a trailing length cut short, like the
			// three bytes one test appends, is skipped rather than read.
			while (in.available() >= 4) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				records.add(record);
			}
		}
		return records;
	}

	/** The records of all files of the queue with the prefix, once there are count of them. */
	private static List<byte[]> records(File home, String prefix, int count) throws Exception {
		List<byte[]> records = new ArrayList<byte[]>();
		// Each round clears the list and rereads every file, so records are never counted twice.
		// After 100 rounds it returns whatever it has, and the caller's assert reports the
		// shortfall.
		for (int i = 0; i < 100 && records.size() < count; i++) {
			Thread.sleep(100);
			records.clear();
			for (File file : files(home, prefix)) {
				records.addAll(records(file));
			}
		}
		return records;
	}

	private static void send(String... bodies) throws Exception {
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Sender sender = connection.createSession().createSender("q1");
			for (String body : bodies) {
				MessageServerBytesMessage msg = new MessageServerBytesMessage();
				msg.writeBytes(body.getBytes("UTF-8"));
				sender.send(msg);
			}
		} finally {
			connection.stop();
		}
	}

	/** Receives until nothing comes for two seconds. */
	private static List<String> receiveAll() throws Exception {
		List<String> got = new ArrayList<String>();
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			Receiver receiver = connection.createSession().createReceiver("q1");
			MessageServerBytesMessage msg;
			// Waits 10 s for the first message, then 2 s for each later one; the first null ends
			// the loop.
			while ((msg = receiver.receive(got.isEmpty() ? 10000 : 2000)) != null) {
				got.add(new String(BrokerStartTest.body(msg), "UTF-8"));
			}
		} finally {
			connection.stop();
		}
		return got;
	}

	/** The message's state in the states file, once it is the expected one. */
	private static Byte state(File home, byte[] id, Byte expected) throws Exception {
		Byte state = null;
		// Polls up to 10 s, reading only the first record of the first statesFile_. It returns
		// null while that file or record does not exist yet.
		for (int i = 0; i < 100 && state != expected; i++) {
			Thread.sleep(100);
			File[] states = files(home, "statesFile_");
			List<byte[]> snapshot = states.length == 0 ? new ArrayList<byte[]>() : records(states[0]);
			state = snapshot.isEmpty() ? null : new StatesMap(snapshot.get(0)).get(id);
		}
		return state;
	}

	@Test
	public void messageStoredBeforeQueuedAndMarkedDeliveredOnceSent() throws Exception {
		// filecount 2 and messagelimit 3 make files fill after a few messages.
		File home = home("pstore", "filecount=\"2\" messagelimit=\"3\"");
		broker = new BrokerProcess(home).start();
		assertEquals("filecount from messageserver.xml", 2, files(home, "data_").length);
		send("kept");

		List<byte[]> stored = records(home, "data_", 1);
		assertEquals(1, stored.size());
		// The stored record is parsed back into a PersistentMessageImpl to obtain the id the
		// broker gave the message.
		byte[] id = new PersistentMessageImpl(stored.get(0)).getMessageID();
		// The message must be in SAVE_STATE after sending and before anyone receives it.
		assertEquals(States.SAVE_STATE, state(home, id, States.SAVE_STATE));

		assertEquals(Arrays.asList("kept"), receiveAll());
		List<byte[]> journaled = records(home, "journal_", 1);
		assertEquals(1, journaled.size());
		// The journal record is the bare message id.
		assertTrue(Arrays.equals(id, journaled.get(0)));
		assertEquals(States.OVER_STATE, state(home, id, States.OVER_STATE));
	}

	@Test
	public void undeliveredMessagesComeBackOnceAfterRestartAndFullDeliveredFilesGo() throws Exception {
		File home = home("precover", "filecount=\"2\" messagelimit=\"3\"");
		broker = new BrokerProcess(home).start();
		// The three a messages are received, so their records count as delivered, while the five b
		// messages stay queued. At three records per file, eight records need more than the two
		// configured files.
		send("a0", "a1", "a2");
		assertEquals(3, receiveAll().size());
		send("b0", "b1", "b2", "b3", "b4");
		// All eight records must be on disk before the broker stops.
		assertEquals(8, records(home, "data_", 8).size());
		assertTrue("files full at messagelimit 3 replaced", files(home, "data_").length > 2);
		broker.stop();
		// a record torn by a crash while writing, at the end of an old data file
		try (FileOutputStream out = new FileOutputStream(files(home, "data_")[0], true)) {
			// Three bytes are less than a four-byte length, so this leaves a torn record the
			// restarted broker has to get past.
			out.write(new byte[] { 0, 0, 1 });
		}

		broker = new BrokerProcess(home).start();
		List<String> got = receiveAll();
		got.sort(null);
		// Sorted so the order of recovery does not matter; each b must come back exactly once, and
		// no a at all.
		assertEquals(Arrays.asList("b0", "b1", "b2", "b3", "b4"), got);

		// the Scanner judges a full file from the round after it appears
		Thread.sleep(3000);
		File[] data = files(home, "data_");
		// The full, fully delivered files must be deleted without a new file added for each one
		// deleted, leaving exactly the configured two.
		assertEquals("old files deleted, no writer added per deleted file", 2, data.length);
		for (File file : data) {
			// Each remaining file holds fewer than messagelimit 3 records, so it is not full.
			assertTrue(file + " is full", records(file).size() < 3);
		}
	}

	@Test
	public void fileCountAndMessageLimitDefaultTo10And100() throws Exception {
		// The empty replacement leaves both attributes out, so the broker uses its defaults of ten
		// files.
		File home = home("pdefault", "");
		broker = new BrokerProcess(home).start();
		assertEquals(10, files(home, "data_").length);
		broker.stop();

		// Adds filecount="1" next to type="file" and keeps messagelimit at its default of 100.
		BrokerProcess.edit(home, "type=\"file\" ", "type=\"file\" filecount=\"1\"");
		broker = new BrokerProcess(home).start();
		String[] bodies = new String[101];
		Arrays.fill(bodies, "x");
		send(bodies);
		// Only waits until all 101 records are written; the records are counted per file below.
		records(home, "data_", 101);
		List<Integer> counts = new ArrayList<Integer>();
		for (File file : files(home, "data_")) {
			counts.add(records(file).size());
		}
		// Empty files are dropped before sorting. 101 messages at a limit of 100 must give one
		// full file and one holding the remaining message.
		counts.removeIf(count -> count == 0);
		counts.sort(null);
		assertEquals(Arrays.asList(1, 100), counts);
	}

	/** Stopped through JMX, as the README's stop command does, so the stop's steps run in the broker. */
	@Test
	public void queueOfAnotherPersistenceTypeHandsOnMessagesAndStops() throws Exception {
		File home = home("ptype", "");
		// The queue stays persistent, but its persistence type becomes db; the test only checks
		// that a message still passes through and that the broker stops.
		BrokerProcess.edit(home, "type=\"file\"", "type=\"db\"");
		BrokerProcess.edit(home, "usejmx=\"false\"", "usejmx=\"true\"");
		broker = new BrokerProcess(home).start();
		send("kept");
		assertEquals(Arrays.asList("kept"), receiveAll());
		// Runs console.Stopper with no arguments in the broker's home.
		Process stopper = broker.launch(Collections.<String>emptyList(), "com.dc.messageserver.console.Stopper");
		assertTrue("the stopper did not end", stopper.waitFor(60, TimeUnit.SECONDS));
		// The broker's JVM must exit by itself within 30 s; its output is included in the failure
		// message if it does not.
		assertTrue("the broker's JVM did not end:\n" + broker.output(), broker.process().waitFor(30, TimeUnit.SECONDS));
	}
}
