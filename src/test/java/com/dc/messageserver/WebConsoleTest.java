/*
 * Both tests launch the broker as separate processes through BrokerProcess, each in a fresh home
 * directory, and check it only from outside, over HTTP and through a client connection. The first
 * turns on the web console under /mq in the home's configuration, queues one message on q1,
 * fetches the console page and looks for the broker header and one row per destination. The second
 * starts two Jetty processes from jetty.xml on the same home. The first must run a broker that
 * passes a send and receive on q1, and the second must report that a broker is already running and
 * must not start its own.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.dc.messageclient.QueueClientJobsTest;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Session;

/**
 * The web console of a broker started as the README starts it, and MessageServerServlet started
 * by Jetty from webapp/WEB-INF/web.xml.
 */
public class WebConsoleTest {

	@Test
	public void consolePageListsQueuesAndTopics() throws Exception {
		File home = BrokerProcess.newHome("console");
		// Each edit works by replacing text, so it depends on the new home containing these exact
		// attribute strings.
		BrokerProcess.edit(home, "webconsole=\"false\"", "webconsole=\"true\"");
		BrokerProcess.edit(home, "contextpath=\"/\"", "contextpath=\"/mq\"");
		BrokerProcess broker = new BrokerProcess(home).start();
		ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
		try {
			connection.createSession().createSender("q1").send(QueueClientJobsTest.message("waits in q1"));
			String page;
			// The /mq/ path follows from the contextpath set above.
			try (InputStream in = new URL("http://127.0.0.1:" + BrokerProcess.port(7777) + "/mq/").openStream()) {
				page = new String(in.readAllBytes(), "UTF-8");
			}
			assertTrue(page, page.contains("Broker broker1, version 1.0.0.0"));
			// Matching is on raw markup, including the newline between cells. The 1 in q1's row is
			// the message sent above, and t1, which received nothing, shows 0.
			assertTrue(page, page.contains("<td>q1</td><td>" + BrokerProcess.port(9001) + "</td>\n<td>1</td><td>0</td>"));
			assertTrue(page, page.contains("<td>t1</td><td>" + BrokerProcess.port(9002) + "</td>\n<td>0</td><td>0</td>"));
		} finally {
			connection.stop();
			broker.stop();
		}
	}

	@Test
	public void servletInitStartsOneBrokerPerDirectory() throws Exception {
		File home = BrokerProcess.newHome("servlet");
		// Port 0 lets Jetty bind any free port, so the two Jetty processes do not clash.
		List<String> jvm = Arrays.asList("-Djetty.port=0", "-Dwebapp=" + new File(BrokerProcess.BASE, "webapp"));
		String jettyXml = new File(BrokerProcess.BASE, "webapp/WEB-INF/jetty.xml").getPath();
		BrokerProcess first = new BrokerProcess(home);
		Process p1 = first.launch(jvm, "org.eclipse.jetty.xml.XmlConfiguration", jettyXml);
		BrokerProcess second = new BrokerProcess(home);
		Process p2 = null;
		try {
			// Connecting before this line appears could fail, so the test waits up to 60 s for it.
			first.waitFor("MessageServer is already started", 60000);
			ConnectionImpl connection = new ConnectionImpl(BrokerProcess.adminURI());
			try {
				Session session = connection.createSession();
				session.createSender("q1").send(QueueClientJobsTest.message("to the servlet's broker"));
				// Waits up to 10 s, and gives null if nothing arrives.
				MessageServerBytesMessage got = session.createReceiver("q1").receive(10000);
				assertNotNull("nothing received from q1", got);
				assertEquals("to the servlet's broker", new String(BrokerStartTest.body(got), "UTF-8"));
			} finally {
				connection.stop();
			}
			// The second process is launched only after the first broker is known to be running,
			// so it has to find that broker.
			p2 = second.launch(jvm, "org.eclipse.jetty.xml.XmlConfiguration", jettyXml);
			// The started connector shows that the second process has finished its webapp
			// start-up, so its output is complete enough to check.
			second.waitFor("Started SelectChannelConnector", 60000);
			assertTrue(second.output(), second.output().contains("There is already a messageServer in running"));
			assertFalse(second.output().contains("MessageServer is already started"));
		} finally {
			p1.destroy();
			// Waiting for exit ensures each process has really ended before the test returns.
			p1.waitFor();
			if (p2 != null) {
				p2.destroy();
				p2.waitFor();
			}
		}
	}
}
