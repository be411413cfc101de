/*
 * A bounded FIFO that blocks producers and consumers, guarded by one ReentrantLock and two
 * conditions. add waits on notFull until there is room and signals notEmpty. take, take(count) and
 * getAllData wait at most once on notEmpty and return null if the queue is still empty after
 * waking. interrupt() uses that null return: it wakes idle consumers only when the queue is empty.
 */
package com.dc.messageserver.util;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyConcurrentLinkedQueue<T> {
	private final Lock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final Condition notFull = lock.newCondition();
	private volatile LinkedList<T> data = new LinkedList<T>();
	private int maxSize = Integer.MAX_VALUE;  

	public MyConcurrentLinkedQueue(int maxSize) {
		this.maxSize = maxSize;
	}

	public MyConcurrentLinkedQueue() {
	}

	public void add(T t) throws InterruptedException {
		lock.lock();
		try {
			// The loop re-checks the size after each wakeup, so a producer never pushes the size
			// past maxSize.
			while (data.size() >= maxSize) {
				notFull.await();
			}
			data.offer(t);
			
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
	}

	public LinkedList<T> take(int count) throws InterruptedException {
		lock.lock();
		try {
			// The wait happens only once, so a wakeup from interrupt() or a spurious one falls
			// through to the null return below.
			if (data.size() == 0)
				notEmpty.await();
			if (data.size() == 0) {
				return null;
			}
			int remainSize = data.size();
			// The count is clamped to what is queued; asking for 10 with 3 queued returns all 3.
			if (count > remainSize)
				count = remainSize;

			LinkedList<T> linkedList = new LinkedList<T>();
			for (int i = 0; i < count; i++) {
				linkedList.add(data.poll());
			}
			// signalAll is needed because several slots may have freed at once.
			notFull.signalAll();
			return linkedList;
		} finally {
			lock.unlock();
		}
	}

	public T take() throws InterruptedException {
		lock.lock();
		try {
			if (data.size() == 0)
				notEmpty.await();
			if (data.size() == 0) {
				return null;
			}

			notFull.signal();
			return data.poll();
		} finally {
			lock.unlock();
		}
	}
	
	public LinkedList<T> getAllData() throws InterruptedException{
		lock.lock();
		try {
			if (data.size() == 0)
				notEmpty.await();
			if (data.size() == 0) {
				return null;
			}
			// The whole list is handed over and a fresh one replaces it, so the caller owns the
			// returned list.
			LinkedList<T> returnList = this.data;
			this.data = new LinkedList<T>();
			notFull.signalAll();
			return returnList;
		} finally {
			lock.unlock();
		}
	}
	
	public int size(){
		lock.lock();
		try{
			return data.size();
		}finally{
			lock.unlock();
		}
	}
	
	public void interrupt() throws InterruptedException{
		// tryLock returns at once without signalling if another thread holds the lock.
		boolean locked=lock.tryLock();
		if(!locked)
			return;
		try{
			int size = data.size();
			if (size==0)
				notEmpty.signalAll();
		}finally{
			lock.unlock();
		}
	}

}
