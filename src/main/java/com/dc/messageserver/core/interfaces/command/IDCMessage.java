/*
 * Exposes an application header and body, both typed only as Object.
 */
package com.dc.messageserver.core.interfaces.command;

public interface IDCMessage {
	Object getAppBody();

	Object getAppHeader();
}
