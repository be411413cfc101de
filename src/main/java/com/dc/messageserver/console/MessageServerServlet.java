/*
 * Starts the ServerManager singleton during servlet init, but only when FileLockImpl.obtain on
 * mom_file.lock in the working directory returns true; otherwise it just prints a message to
 * stderr. A shutdown hook stops the server and then releases the lock. Startup failures are logged
 * as fatal, not thrown.
 */
package com.dc.messageserver.console;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class MessageServerServlet extends HttpServlet {
	
	private static final long serialVersionUID = 8205891962902041635L;
	
	public static final MyLog log = MyLogHelper.getFactory().getLog(com.dc.messageserver.core.impl.Main.class);
	private static String lockFileName = "mom_file.lock";
	private static String lockFilePath = System.getProperty("user.dir");

	public void init() throws ServletException {
		try {
			String filepath = lockFilePath + File.separator + lockFileName;
			final FileLockImpl lock = new FileLockImpl(filepath);
			boolean isFree = lock.obtain();
			if (isFree) {
				try {
					final ServerManager instance = ServerManager.instance();
					// The hook is added before start, so even a start that fails partway gets stop
					// and a lock release at JVM exit; an IOException from release is ignored.
					Runtime.getRuntime().addShutdownHook(new Thread() {
						public void run() {
							try {
								instance.stop();
							} finally {
								try {
									lock.release();
								} catch (IOException e) {
								}
							}
						}
					});
					instance.start();
				} catch (ConfigurationException ce) {
					log.fatal("MessageServer Startup failed.", ce);
				} catch (Throwable e) {
					log.fatal("MessageServer Startup Error: ", e);
				}
			} else {
				System.err
						.println("There is already a messageServer in running with a same lock on file "
								+ filepath);
			}
		} catch (final IOException e) {
			log.error("start messageServer failed!", e);
		}
	}

}
