/*
 * Wraps one native shared memory segment. The constructor gets the segment by a key taken from the
 * name, attaches it, and keeps the attach address, and every read and write passes that address
 * plus a byte offset to native code. release detaches the segment and then deletes it by id.
 */
package com.dc.ipc;

public class IPCMemory {
	static{
		try {
			// A failure to load the library is only printed, so the class still loads.
			System.loadLibrary("shm");
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}
	private int shmid;
	private long mataddr;
	private String name;
	
	public IPCMemory(String name,int size) {
		this.name=name;
		// The key is name.hashCode(), so processes using the same name reach the same segment, and
		// two different names with equal hashes would share one.
		shmid = shmget(name.hashCode(), size);
		mataddr = mat();
		if (mataddr == -1) {
			throw new IllegalStateException("shared memory " + name + " of size " + size + " failed with shmid == " + shmid);
		}
	}
	
	public int getShmid(){
		return shmid;
	}
	
	public byte[] read(int position,int len){
		byte[] buff = new byte[len];
		read(mataddr, buff, position, len);
		return buff;
	}
	
	/**
	 * Fills and returns the caller's array instead of allocating one; len is passed on as given,
	 * separately from buffer.length.
	 */
	public byte[] read(int position,int len,byte[] buffer){
		read(mataddr, buffer, position, len);
		return buffer;
	}
	
	
	public int write(byte[] content,int position){
		return write(mataddr, content, position, content.length);
	}
	
	private native int write(long mataddr,byte[] content,int position,int len);
	
	private native int read(long mataddr,byte[] buffer,int position,int len);
	
	private native int shmget(int key, int size);
	
	/**
	 * Returns -1 when attaching fails, and only a message is printed. The constructor throws
	 * IllegalStateException on -1.
	 */
	public long mat(){
		long code = _mat(shmid);
		if(code==-1){
			System.out.println("  mat error");
		}
		return code;
	}
	
	public void unmat(){
		_unmat(shmid,mataddr);
	}
	
	private native long _mat(int shmid);
	
	private native int _unmat(int shmid,long mataddr);
	
	public void release(){
		unmat();
		shmdel(shmid); 
	}
	
	private native int shmdel(int shmid); 
	
	
}
