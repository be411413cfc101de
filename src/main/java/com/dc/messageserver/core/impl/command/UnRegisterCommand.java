/*
 * Registration command whose command string is always "unRegister", which matches none of
 * AdminCommandImpl's is* predicates.
 */
package com.dc.messageserver.core.impl.command;

/**
 * 
 * 接收者取消注册命令
 * 
 * 
 */
public class UnRegisterCommand extends RegisterCommand {

	public static final String COMMAND = "unRegister";
	private static final long serialVersionUID = 1L;

	/**
	 * The argument is ignored; COMMAND is always used.
	 */
	public UnRegisterCommand(String command) {
		super(COMMAND);
	}

	public UnRegisterCommand() {
		super(COMMAND);
	}
}
