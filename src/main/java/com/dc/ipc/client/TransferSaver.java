/*
 * Thread that moves outgoing messages from the queue's sender buffer, filled by IPCQSender.send,
 * into shared memory through ipcq.write. A write error is logged with the queue name and shmid,
 * and the queue is released, but the loop keeps going. stopThread blocks until run has finished,
 * interrupting the buffer's blocking take until it returns.
 */
package com.dc.ipc.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.ipc.MyIPCQ;
import com.dc.messageserver.util.BoundedExecutors;
import com.dc.messageserver.util.MyConcurrentLinkedQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransferSaver extends Thread{
    private MyConcurrentLinkedQueue<byte[]> buffer = null;
	private MyIPCQ ipcq;
	private MyLog log = MyLogHelper.getFactory().getLog(TransferSaver.class);
    private ExecutorService pool;
    private boolean runing = true;
    /**
     * Set only at the end of run; stopThread spins on it, so stopThread must only be called once
     * this thread has started.
     */
    private AtomicBoolean alreadStop = new AtomicBoolean(false);
    
    public TransferSaver(MyIPCQ ipcq){
        super("TransferSaver: " + ipcq.getName());
    	this.buffer = ipcq.getSenderBuffer();
        final String name = ipcq.getName();
        this.ipcq = ipcq;
        pool = BoundedExecutors.newFixedThreadPool(5, 20000, true, new ThreadFactory(){
			int count = 0;
			public Thread newThread(Runnable r) {
				return new Thread(r, "pool-" + name + "-reStoreMessage " + count++);
			}
        	
        });
    }
    
	public void run(){
		while(runing){
			try {
				byte[] msg = buffer.take();
				if(msg != null){
					ipcq.write(msg);
				}else{
					// A null from take ends the loop.
					break;
				}
			} catch (Throwable e) {
				log.error("receiver Signal error : " + ipcq.getName() + " shmid: " + this.ipcq.getShmid(), e);
		        ipcq.release(true);
			}
		}
		alreadStop.set(true);
	}
	
	public void stopThread(){
		runing = false;
		ipcq.stop();
		while(true){
			if(alreadStop.get()){
				break;
			}
			try {
				// Interrupting the buffer every millisecond wakes a take that is blocked on an
				// empty buffer, so run can see runing is false.
				this.buffer.interrupt();
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
