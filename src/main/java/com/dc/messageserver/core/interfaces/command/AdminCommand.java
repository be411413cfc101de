/*
 * An admin-channel command carrying port, queue, registration, selector and id fields, plus four
 * boolean queries.
 */
package com.dc.messageserver.core.interfaces.command;

public interface AdminCommand extends Command {
	int getActionPort();

	void setActionPort(int port);

	String getQueueName();

	void setQueueName(String queueName);

	String getRegistSole();

	void setRegistSole(String sole);

	String getSelector();

	void setSelector(String selector);

	String getSoleID();

	void setSoleID(String id);

	boolean isAskPort();

	boolean isAskRegist();

	boolean isLookupQueue();

	boolean isQueryQueueFull();
}
