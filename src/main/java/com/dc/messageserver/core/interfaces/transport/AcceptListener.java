/*
 * Receives an accepted Transport; unlike the manager version, it declares no exception.
 */
package com.dc.messageserver.core.interfaces.transport;

public interface AcceptListener {
	void onAccept(Transport transport);
}
