package com.dc.ipc.exception;

import java.io.IOException;

/**
 * IOException whose message names the queue, e.g. "Queue [orders] is full!".
 */
public class QFullException extends IOException{
	private static final long serialVersionUID = 1L;

	public QFullException(String qn){
		super("Queue [" + qn + "] is full!");
	}
}
