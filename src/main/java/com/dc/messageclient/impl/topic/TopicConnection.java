/*
 * Wraps one admin ConnectionImpl, created in the constructor for the given address, and turns
 * topic questions into TopicCommand requests sent through its send(Command), reading replies as
 * AdminCommand. TopicSession calls getActionPort to learn where a publisher should connect.
 * TopicPublisher's polling thread calls isTopicFull, and when isClosed reports true it opens its
 * own TopicConnection to the same address. The timeout kept here copies what was handed to the
 * wrapped connection, so getTimeOut lets that replacement connection inherit it.
 */
package com.dc.messageclient.impl.topic;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageserver.core.impl.command.TopicCommand;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.AdminCommand;
import com.dc.messageserver.core.interfaces.command.Command;

import java.io.IOException;
import java.net.URI;

/**
 * 主题的管理通道。包装一个ConnectionImpl，经其send(Command)发送TopicCommand。
 * 
 * stop只关闭管理通道，已创建的发布者仍可继续发布。
 */
public class TopicConnection {
	private static MyLog log = MyLogHelper.getFactory().getLog(TopicConnection.class);

	private final URI serverAddress;
	private final ConnectionImpl connection;
	/**
	 * 0表示未设置，沿用ConnectionImpl的默认等待时间
	 */
	private long timeOut;

	/**
	 * 连接到指定地址的服务器管理端口
	 * 
	 * @param serverAddress
	 *            服务器管理端口地址
	 */
	public TopicConnection(URI serverAddress) throws IOException, ServerException {
		this.serverAddress = serverAddress;
		this.connection = new ConnectionImpl(serverAddress);
	}

	/**
	 * 设置管理请求的等待时间
	 */
	public void setTimeOut(long timeOut) {
		// Stored as well as forwarded because the value is read back through getTimeOut;
		// TopicPublisher.run copies only a positive value onto a fresh connection, so 0 keeps that
		// connection's default.
		this.timeOut = timeOut;
		connection.setTimeOut(timeOut);
	}

	public long getTimeOut() {
		return timeOut;
	}

	public URI getServerAddress() {
		return serverAddress;
	}

	public TopicSession createSession() {
		return new TopicSession(this);
	}

	/**
	 * 询问主题的行为端口号
	 * 
	 * @return 端口号，无响应时返回-1
	 */
	public int getActionPort(String topicName) throws IOException {
		if (log.isInfoEnabled()) {
			log.info("Start to request topic [" + topicName + "] action port...");
		}
		TopicCommand command = new TopicCommand(TopicCommand.ASK_PORT);
		command.setTopicName(topicName);
		Command resultCommand = connection.send(command);
		// A null reply or one that is not an admin message falls through to -1, which
		// TopicSession.createTopicPublisher turns into an IOException.
		if (null != resultCommand && resultCommand.isAdminMessage()) {
			int port = ((AdminCommand) resultCommand).getActionPort();
			if (log.isInfoEnabled()) {
				log.info("Get topic [" + topicName + "] action port =[" + port + "] sucessfully...");
			}
			return port;
		}
		return -1;
	}

	/**
	 * 询问主题的消息队列是否已满
	 * 
	 * @return 应答"Y"为真，"N"为假；其他应答或无应答抛出IOException
	 */
	public boolean isTopicFull(String topicName) throws IOException {
		TopicCommand command = new TopicCommand(TopicCommand.IS_TOPIC_FULL);
		command.setTopicName(topicName);
		Command resultCommand = connection.send(command);
		if (null != resultCommand && resultCommand.isAdminMessage()) {
			byte[] b = (byte[]) resultCommand.getBody();
			// A null body becomes "", which matches neither answer and ends in the IOException
			// below; the checks ignore case, so "y" also means full.
			String resultStr = (b == null) ? "" : new String(b);
			if ("Y".equalsIgnoreCase(resultStr)) {
				return true;
			} else if ("N".equalsIgnoreCase(resultStr)) {
				return false;
			}
		}
		// Reached for a null reply, a non-admin reply, or any body other than Y or N, so callers
		// cannot tell an unclear answer from a lost connection.
		throw new IOException("Could not connect to Admin Server when query whether topic ["
				+ topicName + "] is full.");
	}

	public boolean isClosed() {
		return connection.isClosed();
	}

	/**
	 * 只关闭管理通道，不停止已创建的发布者
	 */
	public void stop() throws ServerException {
		connection.stop();
	}
}
