/*
 * Java agent that stamps the JVM with System.nanoTime in premain; getID returns -1 when no agent
 * was loaded.
 */
package com.dc.messageclient.impl.deploy;

import java.lang.instrument.Instrumentation;

public class JVMAgent {
	
	private static long timestamp = -1;

	public static void premain(String agentArgs, Instrumentation inst) {
		timestamp = System.nanoTime();
		System.out.println("the identify of jvm is :" + timestamp);
	}
	
	public static long getID(){
		return timestamp;
	}
}
