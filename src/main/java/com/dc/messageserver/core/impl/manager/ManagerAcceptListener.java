/*
 * Serves admin connections. For each accepted socket it wraps the socket in a ManagerClientImpl,
 * attaches a listener bound to that client, and starts the client's reader thread. Each incoming
 * command payload is tagged with the sender's address and handed to an AdminProcessorImpl
 * processor. Any non-null response is sent back on the same connection. Processing failures are
 * printed and the command is dropped.
 */
package com.dc.messageserver.core.impl.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.processor.AdminProcessorImpl;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.AcceptListener;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.TransportListener;

import java.io.IOException;
import java.net.Socket;

/**
 * class name:ManagerAcceptListener.java <BR>
 * class description:管理接口会话监听类 <BR>
 */
public class ManagerAcceptListener implements AcceptListener {

	/**
	 * log
	 */
	private static MyLog logger = MyLogHelper.getFactory().getLog(ManagerAcceptListener.class);

	/**
	 * class name:TransportListenerImpl.java <BR>
	 * class description:传输层监听器接口实现类 <BR>
	 */
	private class TransportListenerImpl implements TransportListener {

		/**
		 * managerClient 管理员客户端
		 */
		private IManagerClient client;

		/**
		 * Each instance is bound to one connection, so the reply always goes back on the socket
		 * the command came from.
		 */
		TransportListenerImpl(IManagerClient client) {
			this.client = client;
		}

		/**
		 * Runs on the client's reader thread, so the next command is not read until this call
		 * returns. Errors are printed and the command is dropped, without closing the connection
		 * here.
		 */
		@Override
		public void onCommand(byte[] command) {
			// 接收远端管理命令
			MessageWithSenderInfo msg = null;
			try {
				msg = new MessageWithSenderInfo(command, client
						.getRemoteAddress());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			try {
				doService(msg, client);
			} catch (ManagerException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 通过消息对象，将用户管理请求命令信息发送给处理打处理类 然后由相应处理类做出处理响应
	 * 
	 * @param msg
	 * @param client
	 * @throws ManagerException
	 */
	private void doService(MessageWithSenderInfo msg, IManagerClient client)
			throws ManagerException {

		// A processor is obtained for each command. An IOException from process leaves response
		// null, and a null response means nothing is sent back.
		byte[] response = null;
		CommandProcessor processor = null;
		if (logger.isInfoEnabled()) {
			logger.info("received a admin message from "
					+ client.getRemoteAddress() + " ...");
		}
		processor = AdminProcessorImpl.newInstance();
		try {
			response = processor.process(msg);
			if (logger.isInfoEnabled()) {
				logger.info("AdminProcessorImpl process finish...");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (response != null) {
			client.send(response);
			if (logger.isInfoEnabled()) {
				logger.info("send admin response to " + client.getRemoteAddress()
						+ " finished...");
			}
		}

	}

	/**
	 * A null socket is ignored. The listener is set before start so that the reader thread has
	 * somewhere to deliver the first command. A start failure is rethrown as ManagerException.
	 */
	@Override
	public void onAccept(Socket client) throws ManagerException {
		// 新的用户连接到达，生成一个新的管理客户单，并进行必要的处理
		if (client != null) {
			ManagerClientImpl managerClient = new ManagerClientImpl(client);

			TransportListener listener = new TransportListenerImpl(
					managerClient);
			managerClient.setTransportListener(listener);
			try {
				managerClient.start();
			} catch (ServerException e) {
				throw new ManagerException(e);
			}
		}
	}

}
