/*
 * Maps server queue names to IPC names by appending .sender or .receiver, and back by cutting at
 * the last dot.
 */
package com.dc.messageclient.ipc.server;

public class IPCQueueConvert {
	public static String getQueueName(IPCURI uri) {
		return getQueueName(uri.getQueueName());
	}

	public static String getQueueName(String ipcQname) {
		// orders.sender gives orders; a name without a dot makes substring throw.
		int lastDot = ipcQname.lastIndexOf('.');
		return ipcQname.substring(0, lastDot);
	}

	public static String getSenderIPCQueueName(String queueName) {
		return queueName + ".sender";
	}

	public static String getReceiverIPCQueueName(String queueName) {
		return queueName + ".receiver";
	}
}
