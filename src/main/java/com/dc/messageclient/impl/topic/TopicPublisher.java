/*
 * Sends DCMessages one way over a Transport that TransportFactory builds for the topic's TCP port,
 * and receives the server's prompts on that same transport through onCommand. The constructor
 * starts the transport at once, so a publisher can publish as soon as it exists, and its soleID is
 * the transport's local address. permission is the one flag shared by publish, onCommand and the
 * polling run(); publish reads it without locking. stop sets isQueryStop, which ends the poll loop
 * at its next check and keeps onCommand from starting another poll.
 */
package com.dc.messageclient.impl.topic;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.URI;

/**
 * 主题消息发布者，经TCP发往主题的端口，无需注册。
 * 
 * 服务器提示"100001"（主题已满）时关闭发送许可，后台线程每QUERY_INTERVAL(1000 ms)经管理通道查询一次，
 * 直到主题不满。管理通道已关闭时，查询线程临时打开一个新的管理连接，查询结束后关闭。
 */
public class TopicPublisher implements TransportListener,
		TransportExceptionListener, Runnable {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			TopicPublisher.class);
	private final static long QUERY_INTERVAL = 1000;

	private final String topicName;
	private final TopicConnection connection;
	private Transport transport;
	private String soleID;
	/**
	 * Starts true; only onCommand clears it, and only run() sets it again.
	 */
	private volatile boolean permission = true;
	/**
	 * Set by stop and never cleared, so after stop no new poll thread starts and a running one
	 * leaves its loop.
	 */
	private volatile boolean isQueryStop;
	private String prompt;
	/**
	 * 服务器管理端口地址，缓存以它加主题名为键
	 */
	private URI serverURI;
	private boolean isStarted;

	/**
	 * @param uri
	 *            主题端口的TCP地址
	 * @param topicName
	 *            主题名
	 * @param connection
	 *            询问端口所用的管理连接，查询主题是否满时也用它
	 */
	public TopicPublisher(URI uri, String topicName, TopicConnection connection)
			throws IOException, ServerException {
		this.topicName = topicName;
		this.connection = connection;
		this.serverURI = connection.getServerAddress();
		transport = TransportFactory.getInstance().getTransport(uri, this);
		transport.setTransportExceptionListener(this);
		start();
	}

	private void start() throws ServerException {
		transport.start();
		this.soleID = transport.getLocalAddress();
		if (log.isDebugEnabled()) {
			log.debug("Publisher Sole ID is :" + this.soleID + " started.");
		}
		isStarted = true;
	}

	/**
	 * 服务器的提示：6字节的代码加64字节的说明
	 */
	public void onCommand(byte[] command) {
		if (command == null || command.length < 6) {
			return;
		}
		if (log.isInfoEnabled()) {
			log.info("Server give Publisher an publish fail prompt.");
		}
		String code = new String(command, 0, 6);
		// Example: a 100-byte prompt gives a code from bytes 0 to 5 and a message from bytes 6 to
		// 69, trimmed; a 10-byte prompt gives a 4-byte message.
		String msg = new String(command, 6, Math.min(64, command.length - 6)).trim();
		String prompt = code + " : " + msg;
		this.prompt = prompt;
		// "100001": topic is full, suspend publishing until the query clears it
		if ("100001".equals(code)) {
			// The check and the clear happen under the lock, so two full prompts in a row start
			// only one thread; while permission is false a poll is already under way.
			synchronized (this) {
				if (!permission || isQueryStop) {
					return;
				}
				permission = false;
			}
			Thread t = new Thread(this, "Query Topic Full State");
			t.start();
		} else if ("100002".equals(code)) {
			log.error(prompt);
		}
	}

	public void run() {
		TopicConnection admin = connection;
		boolean own = false;
		while (!isQueryStop) {
			try {
				if (admin.isClosed()) {
					// The replacement uses the original connection's address, and own marks it for
					// closing once the loop ends.
					admin = new TopicConnection(connection.getServerAddress());
					if (connection.getTimeOut() > 0) {
						admin.setTimeOut(connection.getTimeOut());
					}
					own = true;
				}
				if (!admin.isTopicFull(topicName)) {
					this.permission = true;
					break;
				}
			} catch (Exception e) {
				log.error("query whether topic [" + topicName + "] is full error.", e);
			}
			try {
				Thread.sleep(QUERY_INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt leaves the loop with permission still false.
				break;
			}
		}
		if (own) {
			try {
				admin.stop();
			} catch (ServerException e) {
				log.error(e);
			}
		}
	}

	/**
	 * 发布消息。发送许可关闭时抛出带最近提示的IOException。
	 */
	public void publish(DCMessage message) throws IOException {
		if (permission) {
			transport.sendOneWay(message);
		} else {
			// prompt holds the "code : message" text from the last onCommand.
			throw new IOException(prompt);
		}
	}

	public void stop() throws ServerException {
		if (!isStarted)
			return;
		// The check is repeated under the lock so that concurrent stop calls stop the transport
		// once.
		synchronized (this) {
			if (isStarted) {
				this.isQueryStop = true;
				transport.stop();
				isStarted = false;
			}
		}
	}

	@Override
	public void onAsyncException(Throwable error) {
		log.error("publisher [" + soleID + "] of topic [" + topicName + "] error.", error);
	}

	public String getSoleID() {
		return soleID;
	}

	public String getTopicName() {
		return topicName;
	}

	public Transport getTransport() {
		return transport;
	}

	public URI getServerURI() {
		return serverURI;
	}

	public void setServerURI(URI uri) {
		this.serverURI = uri;
	}
}
