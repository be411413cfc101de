package com.dc.ipc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Random;

import com.dc.ipc.client.IPCQSender;
import com.dc.messageclient.ipc.server.IPCURI;

/**
 * The sending side of IPCQueueTest in a JVM of its own: sends the messages of message(i), then
 * waits for a line on its input and releases the queue.
 */
public class IPCQPeer {
	public static final int[] SIZES = { 1, 100, 8191, 8192, 8193, 20000, 40000 };

	public static byte[] message(int i) {
		byte[] msg = new byte[i < SIZES.length ? SIZES[i] : 1 + new Random(i).nextInt(10000)];
		new Random(31 * i).nextBytes(msg);
		return msg;
	}

	/** args: queue name, size, page, message count */
	public static void main(String[] args) throws Exception {
		IPCURI uri = new IPCURI(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), 0);
		MyIPCQ q = new MyIPCQ(uri, false);
		IPCQSender sender = new IPCQSender(args[0], false, q);
		for (int i = 0; i < Integer.parseInt(args[3]); i++) {
			sender.send(message(i));
		}
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		sender.close();
		q.stop();
		q.release(true);
		System.exit(0);
	}
}
