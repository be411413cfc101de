/*
 * Admin-channel server lifecycle; accepted sockets go to the registered AcceptListener.
 */
package com.dc.messageserver.core.interfaces.manager;

import com.dc.messageserver.core.interfaces.IService;

public interface IManagerServer extends IService {
	void setServerTransportListener(AcceptListener listener);
}
