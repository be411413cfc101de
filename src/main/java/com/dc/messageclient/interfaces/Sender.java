/*
 * Declares a queue producer that sends DCMessages over its own Transport and is known by its
 * soleID; the server address it records can be replaced with setServerURI.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.io.IOException;
import java.net.URI;

/**
 * 队列消息发送者
 */
public interface Sender {
	/**
	 * 发送消息。服务器提示队列已满后，在队列有空间前发送都会失败。
	 */
	void send(DCMessage message) throws IOException;

	void stop() throws ServerException;

	String getSoleID();

	String getQueueName();

	Transport getTransport();

	URI getServerURI();

	void setServerURI(URI uri);
}
