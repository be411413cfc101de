/*
 * Admin command that makes the action port settable and readable, instead of the throwing
 * accessors inherited from AdminCommandImpl, and also carries a file name string.
 */
package com.dc.messageserver.core.impl.command;

/**
 * 获取队列的连接端口命令
 * 
 * 
 */
public class GetActionPortCommand extends AdminCommandImpl {
	
	/**
	 * Stays 0 until setActionPort is called.
	 */
	private int actionPort;
	
	private String qmfile;

	private static final long serialVersionUID = 7879444355487163520L;

	public GetActionPortCommand(String command) {
		super(command);
	}

	@Override
	public int getActionPort() {
		return this.actionPort;
	}

	@Override
	public void setActionPort(int port) {
		this.actionPort = port;
	}

	/**
	 * @return the qmfile
	 */
	public String getQueueMEMFile() {
		return qmfile;
	}

	/**
	 * @param file
	 *            the qmfile to set
	 */
	public void setQueueMEMFile(String file) {
		this.qmfile = file;
	}
}
