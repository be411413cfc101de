/*
 * Declares one callback that receives a message as a byte array.
 */
package com.dc.ipc;

public interface ReceiverListener {
	public void callback(byte[] msg);
}
