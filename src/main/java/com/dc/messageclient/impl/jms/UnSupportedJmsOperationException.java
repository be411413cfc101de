/*
 * Checked JMSException with a fixed message, thrown by session methods outside the supported
 * subset.
 */
package com.dc.messageclient.impl.jms;

import javax.jms.JMSException;

/**
 * 不支持的JMS操作
 */
public class UnSupportedJmsOperationException extends JMSException {

	private static final long serialVersionUID = 1L;

	public UnSupportedJmsOperationException() {
		super("Unsupported JMS operation.");
	}
}
