/*
 * Startup entry point that allows one server per working directory by locking file.lock in
 * user.dir before starting ServerManager. The shutdown hook is registered before start(), so stop
 * and lock release also run at JVM exit after a failed start. Release sits in finally so a failing
 * stop still frees the lock. If the lock is not obtained, it prints the lock path and starts
 * nothing.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.console.FileLockImpl;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.File;
import java.io.IOException;

public class Main {
	public static final MyLog log = MyLogHelper.getFactory().getLog(Main.class);
	private static String lockFileName = "file.lock";
	private static String lockFilePath = System.getProperty("user.dir");

	public static void main(String[] args) {
		try {
			// check if a instance with same name has been already started
			final String filepath = lockFilePath + File.separator
					+ lockFileName;
			final FileLockImpl lock = new FileLockImpl(filepath);
			// A false result is treated as another running server holding the same lock file.
			boolean isFree = lock.obtain();
			if (isFree) {
				try {
					final ServerManager instance = ServerManager.instance();
					// add shutdown hook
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
					// Startup errors are only logged as fatal; the registered hook still runs when
					// the JVM exits.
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
		} catch (IOException e) {
			// Covers IOException from creating or obtaining the lock.
			log.error("start messageServer failed!", e);
		}
	}
}
