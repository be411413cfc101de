package com.dc.messageserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dc.messageserver.console.FileLockImpl;

/**
 * The README's stop command, console.Stopper run in the broker's home, against a broker with usejmx="true".
 */
public class StopperTest {

	private static void stopWith(String... args) throws Exception {
		File home = BrokerProcess.newHome("stop");
		BrokerProcess.edit(home, "usejmx=\"false\"", "usejmx=\"true\"");
		BrokerProcess broker = new BrokerProcess(home).start();
		try {
			Process stopper = broker.launch(Collections.<String>emptyList(), "com.dc.messageserver.console.Stopper", args);
			assertTrue("the stopper did not end", stopper.waitFor(60, TimeUnit.SECONDS));
			assertTrue("the broker's JVM did not end:\n" + broker.output(), broker.process().waitFor(30, TimeUnit.SECONDS));
			FileLockImpl lock = new FileLockImpl(new File(home, "file.lock").getPath());
			assertTrue("file.lock is still held", lock.obtain());
			lock.release();
		} finally {
			broker.stop();
		}
	}

	@Test
	public void stopsWithHostAndPort() throws Exception {
		stopWith("127.0.0.1", String.valueOf(BrokerProcess.port(1099)));
	}

	/** Without arguments Stopper hands MainStopper {null, null}: the home's config gives the JMX address. */
	@Test
	public void stopsWithTheConfigsSettings() throws Exception {
		stopWith();
	}
}
