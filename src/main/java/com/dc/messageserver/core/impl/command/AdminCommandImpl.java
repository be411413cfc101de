/*
 * Admin request named by a command string. The is* predicates compare that string, ignoring case,
 * with "ask_port", "ask_regist", "lookup_queue" and "is_queue_full". Body, correlation ID, queue
 * name and sole ID are plain fields. The port, regist-sole and selector accessors throw
 * IllegalStateException here and are overridden by GetActionPortCommand and RegisterCommand.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.messageserver.core.interfaces.command.AdminCommand;

/**
 * Define a command , it is used by the interaction between client and server
 * 
 * 
 */
public class AdminCommandImpl implements AdminCommand {

	private static final long serialVersionUID = -5599471504956189686L;
	private byte[] body;
	private String command;
	/**
	 * Defaults to empty rather than null.
	 */
	private String correlationID = "";
	private String queueName;
	private String soleID;

	/**
	 * The command must not be null, because each is* predicate calls equalsIgnoreCase on it.
	 */
	public AdminCommandImpl(String command) {
		this.command = command;
	}

	@Override
	public void clearBody() {
		this.body = null;
	}

	@Override
	public int getActionPort() {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public Object getBody() {
		return body;
	}

	@Override
	public String getCorrelationID() {
		return correlationID;
	}

	@Override
	public String getQueueName() {
		return queueName;
	}

	@Override
	public String getRegistSole() {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public String getSelector() {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public String getSoleID() {
		return soleID;
	}

	@Override
	public boolean isAdminMessage() {
		return true;
	}

	@Override
	public boolean isAskPort() {

		return command.equalsIgnoreCase("ask_port");
	}

	@Override
	public boolean isAskRegist() {

		return command.equalsIgnoreCase("ask_regist");
	}

	@Override
	public boolean isLookupQueue() {

		return command.equalsIgnoreCase("lookup_queue");
	}

	@Override
	public boolean isQueryQueueFull() {

		return command.equalsIgnoreCase("is_queue_full");
	}

	@Override
	public void setActionPort(int port) {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	@Override
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	@Override
	public void setRegistSole(String sole) {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public void setSelector(String selector) {
		throw new IllegalStateException("unsupport this method");
	}

	@Override
	public void setSoleID(String id) {
		this.soleID = id;
	}

	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}
}
