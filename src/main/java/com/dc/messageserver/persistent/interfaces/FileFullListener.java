package com.dc.messageserver.persistent.interfaces;

/**
 * Told once, on the writing thread, when a data file reaches its message limit.
 */
public interface FileFullListener {

	public void onFull(NIOWriter writer);
}
