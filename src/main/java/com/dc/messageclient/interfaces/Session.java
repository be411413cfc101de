/*
 * Declares the factory for queue senders and receivers and the registry that keeps them by soleID.
 * The renew methods take a soleID with the queue name, and for a receiver its selector, so a kept
 * entry can be rebuilt. getSenders and getReceivers expose those registries by soleID, and the
 * selector methods act on receivers already created.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * 会话，负责创建发送者与接收者。发送者与接收者以其soleID（传输的本地地址）为键保存。
 */
public interface Session {
	Receiver createReceiver(String queueName) throws IOException,
			URISyntaxException, ServerException;

	Receiver createReceiver(String queueName, String selector)
			throws IOException, URISyntaxException, ServerException;

	Sender createSender(String queueName) throws IOException,
			URISyntaxException, ServerException;

	/**
	 * The selector form of registration; the one-argument overload registers without a selector.
	 */
	void registerReceiver(Receiver receiver, String selector)
			throws IOException;

	void registerReceiver(Receiver receiver) throws IOException;

	boolean isQueueFull(String queueName) throws IOException;

	void renewSender(String soleId, String queueName);

	void renewReceiver(String soleId, String queueName, String selector);

	Map<String, Sender> getSenders();

	Map<String, Receiver> getReceivers();

	boolean modifySelector(Receiver receiver, String newSelector);

	boolean modifySelectorAndReset(Receiver receiver, String newSelector,
			String resetSelector);

	void stop() throws ServerException;
}
