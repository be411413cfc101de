/*
 * Callback handed received commands as raw, undecoded bytes.
 */
package com.dc.messageserver.core.interfaces.transport;

public interface TransportListener {
	void onCommand(byte[] command);
}
