/*
 * Starts one JVM with the project jar as agent. That JVM runs the broker and a client side by
 * side, and the test then checks from its printed output that the deploy mode is MEM and both
 * transports are in-process.
 */
package com.dc.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dc.messageserver.BrokerProcess;

/**
 * mem://: broker and client in one JVM with the agent, as a program embedding the broker runs them.
 */
public class MEMTest {
	@Test
	public void clientInTheBrokersJVMGoesThroughInProcessQueues() throws Exception {
		File home = BrokerProcess.newHome("mem");
		File log = new File(home, "embedded.log");
		// The JVM runs in a fresh home directory, and all of its output goes to the log file.
		Process p = IPCQueueTest.java(home, log, Arrays.asList("-javaagent:" + new File(BrokerProcess.BASE, "target/message-server-1.0.jar")),
				MEMEmbedded.class, BrokerProcess.adminURI().toString(), "20");
		try {
			boolean ended = p.waitFor(60, TimeUnit.SECONDS);
			String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			// The whole log is the failure message, so a failing run shows what the program
			// printed.
			assertTrue(out, ended);
			assertEquals(out, 0, p.exitValue());
			assertTrue(out, out.contains("mode MEM"));
			assertTrue(out, out.contains("transports MemoryQSenderTransport MemoryQReceiveTransport"));
			TreeSet<String> sent = new TreeSet<String>();
			for (int i = 0; i < 20; i++) {
				sent.add("mem " + i);
			}
			// Both sides print a sorted TreeSet, so the received order does not matter, and the
			// trailing newline requires that the line ends there.
			assertTrue(out, out.contains("got " + sent + "\n"));
		} finally {
			p.destroyForcibly();
		}
	}
}
