/*
 * Server-side queue that passes true as the last MyIPCQ constructor argument.
 */
package com.dc.ipc.server;

import com.dc.ipc.MyIPCQ;
import com.dc.ipc.exception.IPCSignalException;

/**
 * 管道,带有一个服务端接受数据的接口，用于网络到共享内存之间的数据传递
 */
public class Queue extends MyIPCQ {

	public Queue(String qName, int qdepth, int msgMaxSize, int bufferSize) {
		super(qName, qdepth, msgMaxSize, bufferSize, true);
	}
	
	public int messageInQueue(){
		try {
			return this.size();
		} catch (IPCSignalException e) {
			e.printStackTrace();
		}
		// Returning 0 when size fails makes a failure look the same as an empty queue.
		return 0;		
	}
	
}
