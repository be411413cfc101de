/*
 * Converts any throwable into a JMSException and keeps the original both as the linked exception
 * and as the cause.
 */
package com.dc.messageclient.impl.jms;

import javax.jms.JMSException;

/**
 * 把其他异常包装为JMSException
 */
public final class JMSExceptionSupport {

	private JMSExceptionSupport() {
	}

	/**
	 * 以msg为原因构建JMSException，cause同时作为linked exception和cause
	 */
	public static JMSException create(String msg, Throwable cause) {
		JMSException exception = new JMSException(msg);
		if (cause != null) {
			// The linked-exception slot only takes Exception, so an Error is kept only as the
			// cause.
			if (cause instanceof Exception) {
				exception.setLinkedException((Exception) cause);
			}
			exception.initCause(cause);
		}
		return exception;
	}

	/**
	 * 已是JMSException时原样返回
	 */
	public static JMSException create(Throwable cause) {
		if (cause instanceof JMSException) {
			return (JMSException) cause;
		}
		String msg = cause.getMessage();
		// With no message text, toString supplies one; for example, a bare NullPointerException
		// yields "java.lang.NullPointerException".
		if (msg == null || msg.length() == 0) {
			msg = cause.toString();
		}
		return create(msg, cause);
	}
}
