/*
 * Listening endpoint with a lifecycle; the AcceptListener set here receives accepted transports.
 */
package com.dc.messageserver.core.interfaces.transport;

import com.dc.messageserver.core.interfaces.IService;

public interface ServerTransport extends IService {
	AcceptListener getAcceptListener();

	void setAcceptListener(AcceptListener acceptListener);
}
