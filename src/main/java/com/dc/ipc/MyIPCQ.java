/*
 * Carries byte messages between processes through one data segment of msgSize*qdepth bytes, a
 * MemoryPointer control block and a PSignal semaphore that guards both. write cuts a message into
 * chunks no larger than the segment. It puts each chunk at the writer offset under the semaphore,
 * then polls until the stored size drops back to zero, so only one chunk sits in memory at a time.
 * read copies the stored bytes from offset 0 and resets the counters, and splitMsg must follow it
 * to turn those bytes into whole messages in receiverBuffer, which remove takes from. init starts
 * the sender or receiver thread once per side.
 */
package com.dc.ipc;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.ipc.client.ReceiverThread;
import com.dc.ipc.client.TransferSaver;
import com.dc.ipc.exception.IPCSignalException;
import com.dc.ipc.pkg.PkgAggregation;
import com.dc.messageclient.ipc.server.IPCURI;
import com.dc.messageserver.util.MyConcurrentLinkedQueue;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyIPCQ {
	private MyLog log = MyLogHelper.getFactory().getLog(MyIPCQ.class);
	private String name;
	private MemoryPointer pointer;
	private IPCMemory shm;
	/**
	 * Starts true; stop clears it, which ends the wait loop in writeToMemory.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean(true);
	private AtomicBoolean released = new AtomicBoolean(false);
	private AtomicBoolean alreadyInit = new AtomicBoolean(false);
	protected PSignal notifySignal;  
	private MyConcurrentLinkedQueue<byte[]> sendBuffer;
	private MyConcurrentLinkedQueue<byte[]> receiverBuffer;
	protected int bufferSize;
	private TransferSaver transferSaver;
	private ReceiverThread receiverThread;
	private IPCURI uri;
	PkgAggregation agg; 
	int shmsize;
	/**
	 * Set by read from the control block and used by the next splitMsg call; whole keeps whether
	 * the previous chunk ended a message.
	 */
	boolean islast = true;
	boolean whole=true;
	public MyIPCQ(String qName, int qdepth, int msgSize,int bufferSize, boolean isserver) {
		this.name = qName;
		this.bufferSize=bufferSize==0?1024:bufferSize;
		// For example, msgSize 1024 and qdepth 4 give 4096 bytes, the largest chunk write puts
		// into memory at once.
		shmsize = msgSize*qdepth;
		shm = new IPCMemory(qName, shmsize); 
		sendBuffer =  new MyConcurrentLinkedQueue<byte[]>(this.bufferSize);
		receiverBuffer = new MyConcurrentLinkedQueue<byte[]>(this.bufferSize);
		// String concatenation, so queue "q" uses semaphore "q1", data segment "q" and control
		// segment "q-1".
		notifySignal = new PSignal(qName+1);
		pointer = new MemoryPointer(qName);
		agg=new PkgAggregation(this);
		if (isserver) { // server must init the pointer
			start(qName);
		}
	}

	public MyIPCQ(IPCURI uri, boolean isserver) {
		this(uri.getQueueName(),uri.getPage(), uri.getSize(), uri.getBufferSize(), isserver);
		this.uri = uri;
	}

	private boolean _isEmpty(int rear, int front,int size) {
		// Emptiness depends only on the stored size.
		return size == 0;
	}

	private boolean _isFull(int rear, int front,int size) {
		return size == shmsize;
	} 
	
	public int getBufferSize(){
		return bufferSize;
	}

	public String getName() {
		return name;
	}


	public byte[] read() throws IPCSignalException { 
		notifySignal.lock();
			int rear = pointer.getWriterPointer();
			int front = pointer.getReaderPointer();
			int size = pointer.getSize();
			// Kept in a field so that the following splitMsg knows whether these bytes end a
			// message.
			islast = pointer.getISLast();
			if (log.isDebugEnabled())
				log.debug(getName() + " read get lock finish. current reader rear , front and size  == " + rear + ","
						+ front + "," + size);
			if (_isEmpty(rear, front,size)) {
				notifySignal.releaseLock();
				return null;
			} 
			// A size outside 0..shmsize resets all counters and drops that content.
			if (size < 0 || size > shmsize) {
				log.error(getName() + " read invalid size from shared memory == " + size);
				pointer.setReaderPointer(0);
				pointer.setSize(0);
				pointer.setWriterPointer(0);
				notifySignal.releaseLock();
				return null;
			}
			byte[] msg = new byte[size]; 
			// Data always starts at offset 0 because each read sets the writer offset back to 0,
			// and one read takes all stored bytes.
			shm.read(0, size, msg);
			pointer.setReaderPointer(0);
			// Setting size to 0 is what lets the writer's wait loop in writeToMemory finish.
			pointer.setSize(0);
			pointer.setWriterPointer(0);
		notifySignal.releaseLock();
		if (log.isDebugEnabled())
			log.debug(getName() + " read release lock finish. current reader rear , front and size == " + rear + ","
					+ front + "," + size);
		return msg;
		
	} 
	
	public byte[] splitMsg(byte[] msg){ 
		byte[] wholeMsg = null;
		// A chunk counts as a whole message only if it is marked last and the previous chunk also
		// ended a message; otherwise it goes to agg, and a null result queues nothing.
		if(islast&&whole){
			wholeMsg = msg;
		}else{ 
			wholeMsg = agg.dealSubMsg(msg,islast);
		}
		whole = islast;
		if(wholeMsg==null){
			return null;
		}else{
			try { 
				receiverBuffer.add(wholeMsg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Always null; results are delivered only through receiverBuffer.
		return null; 
	}
	
	/**
	 * The released flag and synchronized make repeat calls no-ops; the sender side stops its
	 * thread and deletes the semaphore, the receiver side closes its thread.
	 */
	public synchronized void release(boolean isSender) {
		if (released.get()) {
			return;
		}
		
		if (isSender) {
			transferSaver.stopThread();
			try {
				notifySignal.lock();
			} catch (IPCSignalException e) {
				// A failed lock is only printed, and the semaphore is deleted anyway.
				e.printStackTrace();
			}
			notifySignal.delete();
		} else{
			receiverThread.close();
		}
		pointer.unmat();
		shm.unmat();
		pointer.release();
		shm.release();
		released.getAndSet(true);
	}

	public synchronized int size() throws IPCSignalException {
		int size = 0;
			notifySignal.lock();
			size = pointer.getSize();
			notifySignal.releaseLock();
		return size;
	}

	private synchronized void start(String qName) {
		pointer.setPointer(0, 0,false);
		isStarted.getAndSet(true);
	}

	private boolean shouldLock(int rear, int front,int size) {
		return _isEmpty(rear, front,size);
	}

	// returns with the semaphore held once the reader has emptied the memory
	private boolean tryLock() throws IPCSignalException {
		// Returns true with the semaphore still held while data remains, so the caller must
		// release it before polling again.
		notifySignal.lock();
		int rear = pointer.getWriterPointer();
		// front is fixed at 0; only the stored size decides.
		int front = 0;
		int size=pointer.getSize();
		if (shouldLock(rear, front,size)) { 
			return false;
		}
		return true;
	}

	public int write(byte[] msg)  { 
		// With shmsize 4096, a 10000-byte message goes out as 4096 and 4096 not last, then 1808
		// last; an 8192-byte one goes out as 4096 then 4096 last.
		int msgMaxLen = shmsize;
		try{
			if(msg.length > msgMaxLen){
				ByteBuffer buffer = ByteBuffer.wrap(msg);
				int remainingsize = buffer.capacity();
				// Reused for every full chunk; each one is written and waited on before the next
				// get overwrites it.
				byte[] submsg = new byte[msgMaxLen];
				while(remainingsize > msgMaxLen){
					buffer.get(submsg);
					remainingsize = buffer.limit() - buffer.position(); 
					writeToMemory(submsg,msgMaxLen,false); 
				}
				if(remainingsize>0){
					submsg = new byte[remainingsize];
					buffer.get(submsg);
					writeToMemory(submsg,remainingsize,true);
				}
			}else{
				writeToMemory(msg,msg.length,true);
			}
		}catch(IPCSignalException e){
			e.printStackTrace();
		}  
		// Always 0; chunk results are ignored and signal exceptions are only printed.
		return 0;
	}
	
	private int writeToMemory(byte[] unit,int msgLength,boolean islast) throws IPCSignalException{
		notifySignal.lock(); 
			int rear = pointer.getWriterPointer();
			int front = pointer.getReaderPointer();
			int size = pointer.getSize();
			if (log.isDebugEnabled()) {
				log.debug(getName() + " write get lock finish. current reader rear , front and size  == "
								+ rear + "," + front+","+size);
			}
			if (_isFull(rear, front,size)) {
				notifySignal.releaseLock();
				return -1;
			}  
			// Rejects a chunk that would run past the segment end from rear; rear 0 with length
			// 4096 of 4096 passes.
			if (rear < 0 || msgLength < 0 || msgLength > shmsize || rear > shmsize - msgLength) {
				notifySignal.releaseLock();
				return -1;
			}
			shm.write(unit, rear);
			if (log.isDebugEnabled()) {
				log.debug(getName() + " current writer rear , front and size  == "+ rear + "," + front+","+size);
			}
			// Wraps to 0 when a chunk ends exactly at the segment end: (0+4096)%4096 = 0.
			rear = (rear+msgLength)%shmsize;
			pointer.setWriterPointer(rear);
			pointer.setSize(size+msgLength);
			pointer.setISLast(islast);
		notifySignal.releaseLock();
		
		// wait until the reader has consumed the written unit
		while (tryLock()) { 
			if (log.isDebugEnabled()) {
				rear = pointer.getWriterPointer();
				front = pointer.getReaderPointer();
				if (log.isDebugEnabled()) {
					log.debug(getName() + " release lock finish .current writer rear and front  == " + rear
							+ ";" + front);
				}
			}
			// Breaking here returns with the semaphore still held by this object.
			if (!isStarted.get()) {
				break;
			}
			notifySignal.releaseLock();
		}
		// Returns 1 whether the reader emptied memory or stop ended the wait.
		return 1;
	}

	public void stop() {
		isStarted.compareAndSet(true, false);
	}

	public int getShmid() {
		return shm.getShmid();
	}

	public synchronized void init(boolean isSender) throws IPCSignalException {
		// The sender sets up the semaphore with ready and takes it before starting TransferSaver;
		// a second call does nothing.
		if (!alreadyInit.get()) {
			if (isSender) {
				notifySignal.ready();
				notifySignal.lock();
				transferSaver = new TransferSaver(this);
				transferSaver.start();
			} else {
				receiverThread = new ReceiverThread(this,uri);
				receiverThread.start();
			}
			alreadyInit.compareAndSet(false, true);
		}
	}

	public MyConcurrentLinkedQueue<byte[]> getSenderBuffer() {
		return sendBuffer;
	}

	public PkgAggregation getPkgAggregation() {
		return agg;
	}

	public byte[] remove() {
		try {
			// Blocks until a whole message is queued; an interrupt is printed and gives null.
			return receiverBuffer.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public ReceiverThread getReceiverThread() {
		return receiverThread;
	}

	public MyConcurrentLinkedQueue<byte[]> getReceiverBuffer() {
		return receiverBuffer;
	}

}
