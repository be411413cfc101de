/*
 * Callback for errors that occur asynchronously, outside any call that could throw them.
 */
package com.dc.messageserver.core.interfaces.transport;

public interface TransportExceptionListener {
	void onAsyncException(Throwable e);
}
