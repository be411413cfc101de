package com.dc.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dc.ipc.client.IPCQReceiver;
import com.dc.messageclient.ipc.server.IPCURI;
import com.dc.messageserver.BrokerProcess;

/**
 * MyIPCQ between two JVM processes: this one receives as the server side does, IPCQPeer sends.
 */
public class IPCQueueTest {
	/** the System V keys that MyIPCQ gives a queue name, as ipcs prints them */
	static String[] keys(String name) {
		return new String[] { String.format("0x%08x", name.hashCode()), String.format("0x%08x", (name + "-1").hashCode()),
				String.format("0x%08x", (name + "1").hashCode()) };
	}

	static String ipcs() throws Exception {
		Process p = new ProcessBuilder("ipcs", "-m", "-s").redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = in.readLine()) != null;) {
				out.append(line).append('\n');
			}
		}
		return out.toString();
	}

	/** Waits until no IPC object of the queue name is left; fails after 10 seconds. */
	static void assertReleased(String name) throws Exception {
		String left = null;
		for (int i = 0; i < 100; i++) {
			left = null;
			String ipcs = ipcs();
			for (String key : keys(name)) {
				if (ipcs.contains(key)) {
					left = key;
				}
			}
			if (left == null) {
				return;
			}
			Thread.sleep(100);
		}
		assertFalse("left behind: " + left, true);
	}

	/** Starts a JVM in dir with the project's and the tests' classes, its output going to out. */
	static Process java(File dir, File out, List<String> jvmArgs, Class<?> main, String... args) throws Exception {
		String classPath = new File(BrokerProcess.BASE, "target/test-classes") + File.pathSeparator + BrokerProcess.classPath();
		return new ProcessBuilder(BrokerProcess.command(jvmArgs, classPath, main.getName(), args)).directory(dir)
				.redirectErrorStream(true).redirectOutput(out).start();
	}

	@Test
	public void messagesPassByteForByteInOrderBetweenProcesses() throws Exception {
		String name = "ipctest.receiver-" + System.nanoTime();
		int count = 40;
		// a control block left by an earlier run, which the server side must reset (W3)
		MemoryPointer stale = new MemoryPointer(name);
		stale.setSize(3);
		stale.unmat();
		// bufferSize 0 stands for the default 1024 (W2)
		IPCURI uri = new IPCURI(name, 1024, 8, 0);
		MyIPCQ q = new MyIPCQ(uri, true);
		final LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<byte[]>();
		IPCQReceiver receiver = new IPCQReceiver(name, true, q, uri);
		receiver.setListener(new ReceiverListener() {
			public void callback(byte[] msg) {
				got.add(msg);
			}
		});
		receiver.start();

		peerSends(name, count, got, "target/ipcqpeer.log");
		// the sender's release deletes the semaphore: the receiving side's next wait fails and
		// it releases its side
		assertReleased(name);
		assertEquals(0, got.size());
	}

	/** A peer JVM sends count messages on the queue; got must take each, in order and whole. */
	private static void peerSends(String name, int count, LinkedBlockingQueue<byte[]> got, String log) throws Exception {
		Process peer = java(BrokerProcess.BASE, new File(BrokerProcess.BASE, log), Collections.<String>emptyList(),
				IPCQPeer.class, name, "1024", "8", String.valueOf(count));
		try {
			for (int i = 0; i < count; i++) {
				byte[] msg = got.poll(20, TimeUnit.SECONDS);
				assertNotNull("message " + i + " not received", msg);
				assertArrayEquals("message " + i, IPCQPeer.message(i), msg);
			}
			peer.getOutputStream().write('\n');
			peer.getOutputStream().flush();
			assertEquals(0, peer.waitFor());
		} finally {
			peer.destroyForcibly();
		}
	}

	@Test
	public void receiveWithoutAListenerGetsEveryMessage() throws Exception {
		String name = "ipctest.receive-" + System.nanoTime();
		int count = 10;
		IPCURI uri = new IPCURI(name, 1024, 8, 0);
		final IPCQReceiver receiver = new IPCQReceiver(name, true, new MyIPCQ(uri, true), uri);
		receiver.start();
		final LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<byte[]>();
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						got.add(receiver.receive());
					}
				} catch (IOException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		peerSends(name, count, got, "target/ipcqpeer-receive.log");
	}

	@Test
	public void aQueueWhoseSegmentCannotBeMadeFailsAtOnce() throws Exception {
		String name = "ipctest.small-" + System.nanoTime();
		// a smaller segment of the same name, still attached, cannot be made the queue's size
		IPCMemory small = new IPCMemory(name, 10);
		try {
			new MyIPCQ(new IPCURI(name, 1024, 8, 0), true);
			fail("queue made without its segment");
		} catch (IllegalStateException expected) {
		} finally {
			small.release();
		}
	}
}
