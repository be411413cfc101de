/*
 * Lists the three ways client and server can be deployed, each with a numeric code used by getMode
 * and toString.
 */
package com.dc.messageclient.impl.deploy;

/**
 * deploy mode between client and server。
 * 1.两者在同一个jvm中。2.server和client依据其他中间件文件共享，3.彼此独立通过网络交流
 * 
 */
public enum DeployMode {
	/**
	 * The declaration order differs from the codes, so ordinal() is not the code; use getDesc.
	 */
	MEM(2), NETWORK(0), VMEM(1);

	private int desc;

	private DeployMode(int desc) {
		this.desc = desc;
	}

	public static DeployMode getMode(int mode) {
		switch (mode) {
			case 0:
				return NETWORK;
			case 1:
				return VMEM;
			case 2:
				return MEM;
			default:
				return null;
		}
	}

	public int getDesc() {
		return desc;
	}

	@Override
	public String toString() {
		switch (desc) {
			case 0:
				return "in one network mode";
			case 1:
				return "in one server mode";
			case 2:
				return "in one jvm mode";
			default:
				return "";
		}
	}
}
