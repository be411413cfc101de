/*
 * Builds TopicPublishers. createTopicPublisher asks the shared TopicConnection for the topic's
 * action port, then opens TCP to that port on the admin address's host. Every publisher from one
 * session shares the session's TopicConnection and also uses it for full-topic queries.
 */
package com.dc.messageclient.impl.topic;

import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.util.URIUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * 主题会话，创建发布者。主题只走TCP。
 */
public class TopicSession {
	private final TopicConnection connection;

	public TopicSession(TopicConnection connection) {
		this.connection = connection;
	}

	/**
	 * 向管理通道询问主题的端口，并建立到该端口的发布者
	 */
	public TopicPublisher createTopicPublisher(String topicName)
			throws IOException, URISyntaxException, ServerException {
		int port = connection.getActionPort(topicName);
		// -1 means the admin channel gave no usable reply, so no publisher is created.
		if (port < 0) {
			throw new IOException("Could not get action port of topic [" + topicName + "]");
		}
		String host = connection.getServerAddress().getHost();
		URI uri = URIUtil.createTcpURI(host, port);
		return new TopicPublisher(uri, topicName, connection);
	}
}
