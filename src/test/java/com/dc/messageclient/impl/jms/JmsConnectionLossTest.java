/*
 * Starts a broker JVM of its own so it can end it mid-test, then wraps a client connection in the
 * JMS adapter with an exception listener. After the broker stops, the listener must hear a
 * JMSException within ten seconds. The second stop in finally returns at once when the JVM has
 * already ended.
 */
package com.dc.messageclient.impl.jms;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.junit.Test;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageserver.BrokerProcess;

/**
 * The JMS connection's ExceptionListener when the broker's JVM ends under it.
 */
public class JmsConnectionLossTest {

	@Test
	public void exceptionListenerHearsTheAdminChannelLost() throws Exception {
		BrokerProcess broker = new BrokerProcess(BrokerProcess.newHome("jmsloss")).start();
		try {
			MessageServerConnection jms = new MessageServerConnection(new ConnectionImpl(BrokerProcess.adminURI()));
			final LinkedBlockingQueue<JMSException> heard = new LinkedBlockingQueue<JMSException>();
			jms.setExceptionListener(e -> heard.add(e));
			broker.stop();
			assertNotNull("the listener heard nothing", heard.poll(10, TimeUnit.SECONDS));
		} finally {
			broker.stop();
		}
	}
}
