package com.dc.messageserver.core.interfaces;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;

import java.io.IOException;

public interface CommandProcessor {
	/**
	 * @return the reply to send back, or null for none
	 */
	byte[] process(MessageWithSenderInfo msg) throws IOException;
}
