/*
 * Stops a running broker through RMIClient. It reads an optional host and JMX port from a
 * two-element argument array, passes them to RMIClient.getInstance and calls stopBroker, logging
 * before and after.
 */
package com.dc.messageserver.console;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public class MainStopper {
	
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			MainStopper.class);

	public static void main(String[] args) throws MalformedObjectNameException,
			NullPointerException, IOException, InstanceNotFoundException,
			MBeanException, ReflectionException {
		if (logger.isInfoEnabled()) {
			logger.info("begin to stop broker...");
		}

		String serverHost = null;
		int serverPort = 0;
		// Any other argument count, or Stopper's {null, null}, leaves host null and port 0 for
		// RMIClient.getInstance.
		if (args.length == 2 && args[0] != null) {
			serverHost = args[0].trim();
			String portArg = args[1].trim();
			if (logger.isDebugEnabled()) {
				logger.debug("the serverHost is " + serverHost);
				logger.debug("the jmx port is " + portArg);
			}
			// If the port is not a decimal integer, NumberFormatException escapes main before any
			// client is made; a null args[1] already throws NullPointerException at the trim
			// above.
			serverPort = Integer.parseInt(portArg);
		}

		RMIClient client = RMIClient.getInstance(serverHost, serverPort);
		client.stopBroker();
		if (logger.isInfoEnabled()) {
			logger.info("stop broker finished...");
		}
	}

}
