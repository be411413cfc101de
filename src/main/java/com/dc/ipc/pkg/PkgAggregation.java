/*
 * Reassembles a message that arrives in parts. Each part is buffered in arrival order, and the
 * last part triggers a concatenation of all buffered parts.
 */
package com.dc.ipc.pkg;

import com.dc.ipc.MyIPCQ;

import java.util.LinkedList;

public class PkgAggregation {

	MyIPCQ q;
	private LinkedList<byte[]> list = new LinkedList<byte[]>();
	
	public PkgAggregation(MyIPCQ q){
		this.q = q;
	}
	
	/**
	 * 拼接多条消息（以LinkedList形式保存）为一条消息
	 * @param pre
	 * @param post
	 * @return
	 */
	private byte[] merge(byte[] pre, byte[] post){
		byte[] result = new byte[pre.length + post.length];
		int offset = 0;
		System.arraycopy(pre, 0, result, 0, pre.length);
		offset += pre.length;
		System.arraycopy(post, 0, result, offset, post.length);
		return result;
	}
	
    /**
     * Returns null until isLast is true. Then it polls exactly the buffered parts, so the list
     * ends up empty. For example, parts [1,2] and [3] followed by [4,5] marked last give
     * [1,2,3,4,5]. An empty part adds nothing.
     */
    public byte[] dealSubMsg(byte[] msg, boolean isLast){
    	list.add(msg);
    	if(isLast){
    		byte[] allMsg = new byte[0];
    		int size = list.size();
    		for(int i = 0; i < size; i ++){
    			byte[] body = list.poll();
    			allMsg = merge(allMsg, body);
    		}
    		return allMsg;
    	}else{
    		return null;
    	}
    }
}
