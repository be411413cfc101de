package com.dc.messageserver.core.interfaces;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Checks that a frame read from a channel carries the tag that marks a valid message.
 */
public interface IMOMMessageValid {
	boolean isValid(SocketChannel channel) throws IOException;

	byte[] getTag();
}
