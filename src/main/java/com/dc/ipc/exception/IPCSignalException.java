package com.dc.ipc.exception;

/**
 * Checked error from queue operations; ReceiverThread treats it as fatal.
 */
public class IPCSignalException extends Exception {
	private static final long serialVersionUID = 1604265853160917229L;

	public IPCSignalException(String message){
		super(message);
	}

}
