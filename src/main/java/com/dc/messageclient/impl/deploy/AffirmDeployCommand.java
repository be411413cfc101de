/*
 * Admin command for the deploy-mode check, carrying the path of the local id file out and the
 * server's JVM id back.
 */
package com.dc.messageclient.impl.deploy;

import com.dc.messageserver.core.impl.command.AdminCommandImpl;

public class AffirmDeployCommand extends AdminCommandImpl {

	/**
	 * Starts as an empty string, so getJVMID does not return null before a value is set.
	 */
	private String jvmid = "";

	private String shareMEM;

	private String mpf;

	private static final long serialVersionUID = 1L;

	public AffirmDeployCommand(String command) {
		super(command);
	}

	@Override
	public boolean isAdminMessage() {
		return true;
	}

	public void setJVMID(String jvmid) {
		this.jvmid = jvmid;
	}

	public String getJVMID() {
		return this.jvmid;
	}

	public void setShareMEM(String id) {
		this.shareMEM = id;
	}

	public String getShareMEM() {
		return this.shareMEM;
	}

	public void setMpf(String f) {
		this.mpf = f;
	}

	public String getMpf() {
		return this.mpf;
	}
}
