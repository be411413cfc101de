/*
 * Mutable holder for one queue's settings. It is filled either through the no-arg constructor and
 * setters or through the nine-argument constructor, and any field that is never set keeps the
 * default declared here.
 */
package com.dc.messageserver.core.impl.config;

/**
 * class name:QueueBean.java <BR>
 * class description:队列 <BR>
 */
public class QueueBean {
	private String name;

	private String connector;

	/**
	 * The defaults of 10000 for depth and 4194304 for length last only while the no-arg
	 * constructor's object has not had the setter called.
	 */
	private long maxdepth = 10000;

	private long maxlength = 4194304L;

	private int transferThreadPool = 5;

	private boolean isPersistence = false;

	private String persistenceName;

	/**
	 * Stays 0 unless it is set through setTimeout or the constructor.
	 */
	private long timeOut;

	/**
	 * Empty string by default, not null.
	 */
	private String timeoutprocessorname = "";
	// 队列的容量
	private int taskqueuesize = 20000;

	/**
	 * Both shared-memory settings start at 0 and change only through their own setters.
	 */
	private long shmsize =0L;
	
	private int shmdepth=0;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConnector() {
		return connector;
	}

	public void setConnector(String connector) {
		this.connector = connector;
	}

	public long getMaxdepth() {
		return maxdepth;
	}

	public void setMaxdepth(long maxdepth) {
		this.maxdepth = maxdepth;
	}

	public long getMaxlength() {
		return maxlength;
	}

	public void setMaxlength(long maxlength) {
		this.maxlength = maxlength;
	}

	public int getTransferThreadPool() {
		return transferThreadPool;
	}

	public void setTransferThreadPool(int transferThreadPool) {
		this.transferThreadPool = transferThreadPool;
	}

	public boolean isPersistence() {
		return isPersistence;
	}

	public void setPersistence(boolean isPersistence) {
		this.isPersistence = isPersistence;
	}

	public String getPersistenceName() {
		return persistenceName;
	}

	public void setPersistenceName(String persistenceName) {
		this.persistenceName = persistenceName;
	}

	/**
	 * Sets every field except taskqueuesize, shmsize and shmdepth, which keep their defaults of
	 * 20000, 0 and 0.
	 */
	public QueueBean(String name, String connector, long maxdepth,
			long maxlength, int transferThreadPool, boolean isPersistence,
			String persistenceName, long timeOut, String timeoutProcessName) {
		super();
		this.name = name;
		this.connector = connector;
		this.maxdepth = maxdepth;
		this.maxlength = maxlength;
		this.transferThreadPool = transferThreadPool;
		this.isPersistence = isPersistence;
		this.persistenceName = persistenceName;
		this.timeOut = timeOut;
		this.timeoutprocessorname = timeoutProcessName;
	}

	/**
	 * Leaves every field at its declared default, so name, connector and persistenceName stay
	 * null.
	 */
	public QueueBean() {
		super();
	}

	public void setTimeout(long timeout) {
		this.timeOut = timeout;
	}

	public long getTimeOut() {
		return this.timeOut;
	}

	public void setTimeoutprocessorname(String timeoutprocessorname) {
		this.timeoutprocessorname = timeoutprocessorname;
	}

	public String getTimeoutprocessorname() {
		return this.timeoutprocessorname;
	}

	public int getTaskqueuesize() {
		return taskqueuesize;
	}

	public void setTaskqueuesize(int taskqueuesize) {
		this.taskqueuesize = taskqueuesize;
	}

	public void setShmsize(long shmsize) {
		this.shmsize = shmsize;
	}
   
	public long getShmsize(){
		return this.shmsize;
	}
	
	public int getShmDepth(){
		return this.shmdepth;
	}

	public void setShmdepth(int shmdepth) {
		this.shmdepth = shmdepth;
	}
	
	
}
