/*
 * Max-priority thread that reads raw data from one queue and hands each non-null read to
 * q.splitMsg. The constructor sizes a bounded pool from the system properties
 * ipc.receiver.poolthreadsize (default 20) and ipc.receiver.pooltasksize (default 1000). An
 * IPCSignalException drops the queue's resource entry, releases the queue and ends the thread.
 * Other errors are printed and reading goes on.
 */
package com.dc.ipc.client;

import com.dc.ipc.MyIPCQ;
import com.dc.ipc.exception.IPCSignalException;
import com.dc.messageclient.ipc.server.IPCResourceManager;
import com.dc.messageclient.ipc.server.IPCURI;
import com.dc.messageserver.util.BoundedExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;

/**
 * 针对单个队列的接收线程
 */
public class ReceiverThread extends Thread {
	
	MyIPCQ q;
	private boolean isstarted = true;
	private Executor executor;
	private IPCURI uri;
	
	public ReceiverThread(MyIPCQ q, IPCURI uri) {
		super("ReceiverThread: " + q.getName());
		this.uri = uri;
		this.setPriority(Thread.MAX_PRIORITY);
		final String qname = q.getName();
		this.q = q;
		String threadCount = System.getProperty("ipc.receiver.poolthreadsize", "20");
		String tasksize = System.getProperty("ipc.receiver.pooltasksize", "1000");
		// Integer.valueOf throws NumberFormatException if either property is not a number.
		int count = Integer.valueOf(threadCount);
		int task = Integer.valueOf(tasksize);
		executor = BoundedExecutors.newFixedThreadPool(count, task, true, new ThreadFactory(){
					int count = 0;
					
					public Thread newThread(Runnable r) {
						return new Thread(r, "pool-" + qname + "-dealMessage " + count++);
					}
				});
	}

	public void run(){
		//not stopped
		while(isstarted){	
			try {
				byte[] msg = q.read();
				if(msg == null){
					continue;
				}
				q.splitMsg(msg);
			} catch (Throwable e) {
				if(e instanceof IPCSignalException){
					// The resource entry for uri is removed before the queue is released, and the
					// flag is cleared so isStop reports true.
					IPCResourceManager.getInstance().removeIPCQResource(uri);
					q.release(false);
					this.isstarted = false;
					break;
				}else{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 停止接收线程
	 */
	public void close(){
		isstarted = false;
	}
	
	public boolean isStop(){
		return !this.isstarted;
	}

}
