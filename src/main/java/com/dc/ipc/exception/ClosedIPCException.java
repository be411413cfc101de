/*
 * IOException raised by send or receive on an endpoint that is not started.
 */
package com.dc.ipc.exception;

import java.io.IOException;

public class ClosedIPCException extends IOException {
	private static final long serialVersionUID = 1L;
	
	public ClosedIPCException(String message){
		super(message);
	}

}
