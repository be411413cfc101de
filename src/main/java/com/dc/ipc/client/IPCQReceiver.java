/*
 * Receiving end of a shared memory queue. start initialises the queue as the non-sender side,
 * takes the queue's receiver thread and, when a listener was set beforehand, starts a thread that
 * keeps calling ipcq.remove and passes each non-null message to the listener. Without a listener,
 * callers pull messages with receive instead. The isStarted flag is shared by start, receive, stop
 * and the listener loop, so setListener must come before start, and start before receive, stop or
 * isStop.
 */
package com.dc.ipc.client;

import com.dc.ipc.MyIPCQ;
import com.dc.ipc.ReceiverListener;
import com.dc.ipc.exception.ClosedIPCException;
import com.dc.ipc.exception.IPCSignalException;
import com.dc.messageclient.ipc.server.IPCURI;

import java.io.IOException;

/**
 * 队列的接收器对象
 */
public class IPCQReceiver {
	
	/**
	 * Set only by start, so stop and isStop need start to have run first.
	 */
	private ReceiverThread rt = null;
	private String qName;
	private MyIPCQ ipcq;
	/**
	 * False until start; receive throws while it is false, and the listener loop ends once stop
	 * clears it.
	 */
	private boolean isStarted = false;
    private ReceiverListener receiverListener;
	
	public IPCQReceiver(String qName, boolean isServer, MyIPCQ ipcq){
		this.qName = qName;
		this.ipcq = ipcq;
	}
	
	public IPCQReceiver(String queueName, boolean isServer, MyIPCQ queue, IPCURI uri){
		this.qName = queueName;
		this.ipcq = queue;
	}
	
	/**
	 * 启动接收器
	 */
	public void start(){
		// An init failure is only printed; the receiver still goes on to mark itself started.
		try {
			//由接收端创建共享内存队列
			ipcq.init(false);
		} catch (IPCSignalException e1) {
			e1.printStackTrace();
		}
		//接收数据
		this.rt = ipcq.getReceiverThread();
		isStarted = true;
        Thread listenerThread = new Thread() {
            @Override
            public void run() {
                try {
                    // A null result is skipped, and any exception ends the thread for good.
                    while (isStarted) {
                        byte[] msg = ipcq.remove();
                        if ((msg != null) && (receiverListener != null)) {
                            receiverListener.callback(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Without a listener set before start(), messages are left to receive().
        if (receiverListener != null) {
            listenerThread.start();
        }
	}

    /**
     * 获取一条消息，该调用会一直阻塞，直至接收到新消息或发生InterruptedException
     * @return
     * @throws IOException 
     */
    public byte[] receive() throws IOException{
    	// isStarted is false both before start and after stop, so either case throws here.
    	if(!isStarted){
    		throw new ClosedIPCException(this.qName + "IPCQReceiver already closed !");
    	}else{
    		return ipcq.remove();
    	}
    }
	
	public void stop() {
		this.isStarted = false;
		this.rt.close();
	}
	
	/**
	 * 获取receiver线程
	 * @return
	 */
	public ReceiverThread getReceiverThead(){
		return rt;
	}
	
	/**
	 * 获取队列中包含消息的总条数
	 * @return
	 */
	public int getBufferSize(){
		return ipcq.getBufferSize();	
	}
	
	public boolean isStop(){
		return this.rt.isStop();
	}

    /**
     * 设置队列的消息回调监听
     * @param receiverListener
     */
    public void setListener(ReceiverListener receiverListener) {
        this.receiverListener = receiverListener;
    }
}
