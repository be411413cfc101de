/*
 * Holds one semaphore id and runs native calls on it. ready sets it up, lock and releaseLock call
 * p and v, and delete and reset act on the same id. The beLocked flag makes lock and releaseLock
 * idempotent per instance, so a second lock without a release returns at once. releaseLock does
 * nothing unless this object took the semaphore.
 */
package com.dc.ipc;

import com.dc.ipc.exception.IPCSignalException;

/**
 * A System V style semaphore keyed by semName.hashCode(). A creation failure throws Error from the
 * constructor.
 */
public class PSignal {
	static{
		// A load failure here is not caught, so the class fails to initialize.
		System.loadLibrary("signal");
	}
	
	
	private int semid;
	private String semName = "";
	private boolean beLocked = false;
	public PSignal(String semName) {
		this.semName = semName; 
		int key = semName.hashCode();
		int statuscode = createSemaphore(key);
		// A negative status is failure; anything else is the semaphore id.
		if (statuscode < 0) {
			throw new Error("init semaphore failed with status code ==" + statuscode);
		}
		this.semid = statuscode;
	}
	
	public void ready(){ 
		int code = init_sem(semid);
		if(code<0){
			throw new Error("init semaphore named "+semid+" failed with status == "+code);
		}
	}
	
	private native int init_sem(int semid);
	
	private int createSemaphore(int key){
		return segmget(key);
	}
	
	public void delete(){
		delete(semid);
	}
	
	private native int delete(int semid);
	
	public void lock() throws IPCSignalException{ 
		// The flag belongs to the object, so a thread using this instance skips p while another
		// has set it.
		if(!beLocked){
			int code = p(semid);
			if(code<0){
				throw new IPCSignalException ("Get semaphore  with status == "+code);
			}
			// Set only after p succeeds, so a failed p leaves the flag false.
			beLocked=true;
		} 
	}
	
	
	private native int p(int semid);
	
	public void releaseLock() throws IPCSignalException{ 
		if(beLocked){
			int code = v(semid);
			if(code<0){
				throw new IPCSignalException("Release semaphore  with status == "+code);
			}
			// Cleared only after v succeeds, so a failed v leaves the flag set.
			beLocked = false;
		}
	}
	
	private native int segmget(int key);

	@Override
	public String toString() {
		return semName + " -> " + semid;
	}
	private native int v(int semid);
	
	public void reset(){
		reset(semid);
	}
	
	private native int reset(int semid);
}
