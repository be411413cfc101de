/*
 * Declares what a session needs from the server's admin side: queue lookups and port queries
 * before a sender or receiver connects, registration and selector changes for receivers, and
 * shutdown. Only the signatures are fixed here; what setTimeOut and setThreadPoolSize change is
 * left to the implementation.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;

import java.io.IOException;
import java.net.URI;

/**
 * 客户端到服务器管理端口的连接。管理请求（询问端口、注册接收者、查询队列等）都经由此连接发送。
 */
public interface Connection {
	/**
	 * 创建会话
	 */
	Session createSession();

	/**
	 * 管理通道
	 */
	IManagerClient getTransport();

	/**
	 * 探测队列是否存在
	 */
	boolean existsQueue(String queueName) throws IOException;

	/**
	 * 询问队列的行为端口号，超时返回-1
	 */
	int getActionPort(String queueName) throws IOException;

	/**
	 * 注册receiver
	 */
	boolean registReceiver(Receiver receiver) throws IOException;

	/**
	 * 以选择器注册receiver
	 */
	boolean registReceiver(Receiver receiver, String selector) throws IOException;

	/**
	 * 询问队列是否满
	 */
	boolean isQueueFull(String queueName) throws IOException;

	/**
	 * 服务器管理端口地址
	 */
	URI getServerAddress();

	/**
	 * Changes the selector of a registered receiver; the boolean reports the outcome.
	 */
	boolean modifySelector(Receiver receiver, String newSelector);

	/**
	 * resetSelector is the selector to switch to afterwards, as ModifySelectorOrder carries it:
	 * after the next message is sent.
	 */
	boolean modifySelectorAndReset(Receiver receiver, String newSelector, String resetSelector);

	int getThreadPoolSize();

	void setThreadPoolSize(int threadPoolSize);

	/**
	 * 管理请求的等待时间(ms)
	 */
	void setTimeOut(long timeOut);

	boolean isClosed();

	/**
	 * 停止发送和接收消息
	 */
	void stop() throws ServerException;
}
