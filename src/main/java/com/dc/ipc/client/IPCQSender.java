/*
 * Writing end of a shared memory queue. The constructor binds to the queue as the sender side and
 * takes its sender buffer. send only appends to that buffer, which another thread then drains into
 * shared memory. close clears the started flag, after which send throws ClosedIPCException.
 */
package com.dc.ipc.client;

import com.dc.ipc.MyIPCQ;
import com.dc.ipc.exception.ClosedIPCException;
import com.dc.ipc.exception.IPCSignalException;
import com.dc.messageserver.util.MyConcurrentLinkedQueue;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * channel对象中的写端
 */
public class IPCQSender {
	
	private String queueName;
	int count;
	MyConcurrentLinkedQueue<byte[]> buffer;
	boolean isStarted = false;
	
	public IPCQSender(String qName, boolean isServer, MyIPCQ queue){
		this.queueName = qName;
		this.buffer = queue.getSenderBuffer();
		//在初始化channel的时候，就已经创建好了管道的两端。该管道的写端只需要绑定一个共享内存就可以了
		try {
			// An init failure is only printed, and the sender is still marked started.
			queue.init(true);
		} catch (IPCSignalException e) {
			e.printStackTrace();
		}		
		isStarted = true;	
	}
	
	
	/**
	 *写数据 
	 * @param msg
	 * @throws IOException 
	 */
	public void send(byte[] msg) throws IOException{
		if(!isStarted){
			throw new ClosedIPCException(this.queueName + "IPCQSender already closed !");
		}else{
			try {
				// An interrupt while adding is turned into InterruptedIOException, so callers
				// handle a single I/O exception type.
				buffer.add(msg);
			} catch (InterruptedException e) {
				throw new InterruptedIOException(this.queueName + " IPCQSender send interrupted !");
			}
		}
	}
	
	public void close(){
		this.isStarted = false;
	}
    
}
