package com.dc.messageserver.core.impl.config;

/**
 * class name:PersistenceBean.java <BR>
 * class description:持久化, where persistent queues keep their messages <BR>
 */
public class PersistenceBean {
	private String name;

	// only "file" is supported
	private String type = "file";

	// number of data files a queue starts with
	private int filecount = 10;

	// messages per data file
	private int messagelimit = 100;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getFilecount() {
		return filecount;
	}

	public void setFilecount(int filecount) {
		this.filecount = filecount;
	}

	public int getMessagelimit() {
		return messagelimit;
	}

	public void setMessagelimit(int messagelimit) {
		this.messagelimit = messagelimit;
	}
}
