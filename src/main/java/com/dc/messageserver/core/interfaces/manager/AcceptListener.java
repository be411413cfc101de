/*
 * Callback handed an accepted socket; it may fail with ManagerException.
 */
package com.dc.messageserver.core.interfaces.manager;

import java.net.Socket;

public interface AcceptListener {
	void onAccept(Socket socket) throws ManagerException;
}
