/*
 * Stand-in for the ESB container's MemoryRouterIServiceHandler (com.dcfs.interfaces.esb.client),
 * which is not available: the receiver of messages taken from in-process queues.
 */
package com.dcfs.interfaces.esb.client;

import java.util.Properties;

public interface MemoryRouterIServiceHandler {
	/**
	 * msg is the queued message object itself.
	 */
	public byte[] dispatch(String serviceName, Object msg, Properties appHeaders);

	public byte[] dispatch(String serviceName, byte[] msg, Properties appHeaders);
}
