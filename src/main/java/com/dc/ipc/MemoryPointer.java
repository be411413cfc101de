/*
 * Keeps a queue's control fields in its own 13-byte shared segment named qName + "-1". Bytes 0–3
 * hold the writer offset, 4–7 the reader offset, 8–11 the stored size, and byte 12 a last-fragment
 * flag. Ints go through ByteBuffer's default big-endian order on both read and write, so every
 * process decodes them the same way. Each field is read or written on its own with no locking
 * here, so callers must hold the queue's semaphore.
 */
package com.dc.ipc;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MemoryPointer{
	public static final int INDEX_WRITER = 0;
	public static final int INDEX_READER = 4;
	private IPCMemory memory;
	
	public MemoryPointer(String qName) {
		memory = new IPCMemory(qName + "-1", 13);
	}
	
	public int getWriterPointer(){
		return convertInt(memory.read(INDEX_WRITER, 4));
	}
	
	public int getReaderPointer(){
		return convertInt(memory.read(INDEX_READER, 4));
	}
	
	public int getSize(){
		return convertInt(memory.read(8, 4));
	}
	
	public boolean getISLast(){
		byte[] a = new byte[]{1};
		// True only when byte 12 is exactly 1; any other value reads as false.
		return Arrays.equals(a, memory.read(12, 1));
	}
	
	private int convertInt(byte[] content){
		// Big-endian, so the bytes 00 00 01 00 decode to 256.
		return ByteBuffer.wrap(content).getInt();
	}
	
	public void setPointer(int wp,int rp,boolean islast){
		setWriterPointer(wp);
		setReaderPointer(rp);
		// Size is always reset to 0 here, whatever pointers are passed.
		setSize(0);
		setISLast(islast);
	} 
	
	public void setISLast(boolean islast){
		byte[] temp = new byte[1];
		byte a = (byte) (islast?1:0);
		ByteBuffer b = ByteBuffer.allocate(1);
		b.put(a);
		b.position(0);
		b.get(temp);
		write(temp, 12); 
	}
	
	public void setSize(int size){
		byte[] temp = new byte[4];
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(size);
		b.position(0);
		b.get(temp);
		write(temp, 8);
	}
	
	public void setWriterPointer(int wp){
		byte[] temp = new byte[4];
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(wp);
		b.position(0);
		b.get(temp);
		write(temp, INDEX_WRITER); 
	}
	
	
	public void setReaderPointer(int rp){
		byte[] temp = new byte[4];
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(rp);
		// clear() resets the position to 0, as position(0) does in the other setters, so get
		// copies all four bytes.
		b.clear();
		b.get(temp);
		write(temp, INDEX_READER); 
	}
	
	private void write(byte[] content,int position){
		memory.write(content,position);
	}
	
	public void release(){
		memory.unmat();
		memory.release();
	}

	public void unmat() {
		memory.unmat();
	}
}
