/*
 * Registration request that overrides the regist-sole, selector and sole ID accessors, which throw
 * or return the parent's field in AdminCommandImpl. It adds a client ID, a deploy mode, a page
 * path and a check-in flag. Its own soleID field is separate from the parent's, so both getSoleID
 * and setSoleID use this field.
 */
package com.dc.messageserver.core.impl.command;

/**
 * register command
 * 
 * 
 */
public class RegisterCommand extends AdminCommandImpl {

	private static final long serialVersionUID = 7615094361558928526L;
	private String registSole = "";
	private String messageSelector;
	private String soleID = "";
	private String clientID = "";
	private String page;
	private boolean checkin;

	private int deployMode;

	public RegisterCommand(String command) {
		super(command);
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public void setDeployMode(int mode) {
		deployMode = mode;
	}

	public int getDeployMode() {
		return deployMode;
	}

	public void setPagePath(String page) {
		this.page = page;
	}

	public String getClientID() {
		return clientID;
	}

	/**
	 * Returns the value stored by setPagePath.
	 */
	public String getPhysicalQName() {
		return page;
	}

	@Override
	public String getRegistSole() {
		return registSole;
	}

	@Override
	public String getSelector() {
		return messageSelector;
	}

	@Override
	public String getSoleID() {
		return soleID;
	}

	@Override
	public void setRegistSole(String sole) {
		this.registSole = sole;
	}

	/**
	 * marks this command as checked in.
	 */
	public void checkIn() {
		this.checkin = true;
	}

	public boolean isCheckIn() {
		return this.checkin;
	}

	@Override
	public void setSelector(String selector) {
		this.messageSelector = selector;
	}

	@Override
	public void setSoleID(String id) {
		this.soleID = id;
	}

}
