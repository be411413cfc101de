/*
 * Stand-in for the ESB container's log factory (com.dc.esb.container.log.MyLogHelper): it gives
 * MyLog loggers over log4j 1.2.
 */
package com.dc.esb.container.log;

public class MyLogHelper {
	private static final MyLogHelper FACTORY = new MyLogHelper();

	public static MyLogHelper getFactory() {
		return FACTORY;
	}

	public MyLog getLog(Class<?> clazz) {
		return new MyLog(clazz);
	}
}
