/*
 * Starts a broker JVM with the project jar as agent, then a client JVM in the same home with the
 * same agent. The first test reads the client's log to check VMEM mode, the shared-memory
 * transports, delivery of three messages and that the receiver was unregistered. It then waits
 * until no System V object of that receiver's queue remains. The second test runs in this JVM only
 * and checks the sender count of one URI.
 */
package com.dc.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dc.messageclient.ipc.server.IPCQTransportResource;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageclient.ipc.server.IPCURI;
import com.dc.messageserver.BrokerProcess;

/**
 * VMEM: the broker and a client JVM on one host, both with -javaagent on the project's jar.
 */
public class VMEMTest {
	@Test
	public void clientOnTheSameHostGoesThroughSharedMemory() throws Exception {
		String agent = "-javaagent:" + new File(BrokerProcess.BASE, "target/message-server-1.0.jar");
		BrokerProcess broker = new BrokerProcess(BrokerProcess.newHome("vmem")).start(agent);
		File log = new File(broker.home, "client.log");
		try {
			// The last argument, "3", is the message count, which matches the three "got vmem"
			// lines checked below.
			Process p = IPCQueueTest.java(broker.home, log, Arrays.asList(agent), VMEMClient.class, BrokerProcess.adminURI().toString(), "3");
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(out, ended);
			assertEquals(out, 0, p.exitValue());
			assertTrue(out, out.contains("mode VMEM"));
			assertTrue(out, out.contains("transports IPCSenderTransport IPCReceiverTransport"));
			assertTrue(out, out.contains("got vmem 0\n") && out.contains("got vmem 1\n") && out.contains("got vmem 2\n"));
			assertTrue(out, out.contains("unregistered true"));
			// The regex keeps the token after "receiver ". The capitalised "Receiver" in the
			// transport class name does not match it.
			String name = out.replaceAll("(?s).*receiver (\\S+).*", "$1");
			IPCQueueTest.assertReleased(name);
		} finally {
			broker.stop();
		}
	}

	@Test
	public void senderUnregisterKeepsTheOtherSendersOfItsQueue() throws Exception {
		IPCURI uri = new IPCURI("q1.sender-7", 1024, 10, 1024);
		IPCResourceManager manager = IPCResourceManager.getInstance();
		// Three senders registered under one URI.
		for (int i = 0; i < 3; i++) {
			manager.addSender(uri, new IPCQTransportResource(uri));
		}
		// Each unregister removes one sender and returns how many are left, so the calls give 2, 1
		// and 0.
		assertEquals(2, manager.unregisterSender(uri));
		assertEquals(1, manager.unregisterSender(uri));
		assertEquals(0, manager.unregisterSender(uri));
	}
}
