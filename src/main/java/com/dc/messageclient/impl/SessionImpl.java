/*
 * Creates and tracks senders and receivers for one connection, picking each transport URI by
 * deploy mode. In MEM mode, and in VMEM mode on Linux or AIX, the URI comes from a check-in with
 * the server. In NETWORK mode, and in VMEM mode on Windows, it is a TCP URI built from the server
 * host and a per-queue action port. Tracked senders and receivers are kept in maps keyed by sole
 * ID; the renew methods drop an entry and recreate it with retries, and stop stops everything
 * once. setDeployMode must be called before creating anything, because a switch on a null mode
 * throws NullPointerException.
 */
package com.dc.messageclient.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageclient.ipc.client.IPCCheckIn;
import com.dc.messageclient.ipc.client.IPCReceiverUnregister;
import com.dc.messageclient.ipc.client.IPCSenderRegister;
import com.dc.messageclient.ipc.client.IPCSenderUnregister;
import com.dc.messageclient.ipc.server.AbstractIPCTransport;
import com.dc.messageclient.memory.client.MemClientCheckIn;
import com.dc.messageclient.memory.client.MemSenderRegister;
import com.dc.messageserver.core.impl.transport.OS;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.URIUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionImpl implements Session {
	/**
	 * Filled by registerReceiver, which each new ReceiverImpl calls while it is being constructed,
	 * not by createReceiver itself.
	 */
	private Map<String, Receiver> receivers = new Hashtable<String, Receiver>();
	private Map<String, Sender> senders = new Hashtable<String, Sender>();
	private Connection connection;
	/**
	 * Caches each queue's action port as a string so the connection is asked only the first time.
	 */
	private Map<String, String> actionPorts = new Hashtable<String, String>();
	private final static long INTERVAL_TIME = 1000;
	private long sleepTime = INTERVAL_TIME;
	private final static int RETRY_COUNT = 5;  // default retry times.
	/**
	 * Maximum attempts for renewSender and renewReceiver, with sleepTime milliseconds between
	 * failed attempts.
	 */
	private int retry_count = RETRY_COUNT;
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			SessionImpl.class);
	/**
	 * Set true on construction; stop flips it back once, so later stop calls do nothing.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	private DeployMode mode;
	IManagerClient managerConnection;

	public SessionImpl(Connection connection) {
		isStarted.compareAndSet(false, true);
		this.connection = connection;
		this.managerConnection = connection.getTransport();
	}

	public void setDeployMode(DeployMode mode) {
		this.mode = mode;
	}

	private int getActionPort(String queueName) throws IOException {
		// Cache miss: the port is fetched from the connection and stored; a hit parses the stored
		// string back to an int.
		if (actionPorts.get(queueName) == null) {
			int port = connection.getActionPort(queueName);
			actionPorts.put(queueName, Integer.toString(port));
			return port;
		}
		return Integer.parseInt(actionPorts.get(queueName));

	}

	@Override
	public Receiver createReceiver(String queueName) throws IOException,
			URISyntaxException, ServerException {
		return createReceiver(queueName, null);
	}

	@Override
	public Receiver createReceiver(final String queueName,
			final String selector) throws IOException, URISyntaxException,
			ServerException {
		URI uri = getURI(queueName, true);
		final Receiver receiver = new ReceiverImpl(uri, queueName, this,
				selector);
		// Each created receiver, including ones made by renewReceiver, adds its own shutdown hook
		// that stops it when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					receiver.stop();
				} catch (ServerException e) {
					e.printStackTrace();
				}
			}
		});
		return receiver;
	}

	@Override
	public void registerReceiver(Receiver receiver, String selector)
			throws IOException {
		boolean isReg = false;
		try {
			isReg = connection.registReceiver(receiver, selector);
		} catch (IOException e) {
			// The IOException is rethrown with only its message; a false result also becomes an
			// IOException naming the sole ID.
			throw new IOException(e.getLocalizedMessage());
		}
		if (!isReg) {
			throw new IOException("Regist receiver ["+receiver.getSoleID()+"] failed");
		}
		// Stored only after the connection accepted the registration.
		receivers.put(receiver.getSoleID(), receiver);
	}

	@Override
	public void registerReceiver(Receiver receiver) throws IOException {
		registerReceiver(receiver, null);
	}

	@Override
	public boolean isQueueFull(String queueName) throws IOException {
		try {
			return connection.isQueueFull(queueName);
		} catch (IOException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	@Override
	public Sender createSender(String queueName) throws IOException,
			URISyntaxException, ServerException {
		URI uri = getURI(queueName, false);
		final Sender sender = new SenderImpl(uri, queueName, this);
		// 此处向Server注册信息
		switch (mode) {
		case VMEM:
			new IPCSenderRegister((ConnectionImpl) connection).registSender(
					queueName, uri.toString());
			break;
		case MEM:
			new MemSenderRegister((ConnectionImpl) connection).registSender(
					queueName, uri.toString());
			break;
		default:
			break;
		}

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					sender.stop();
				} catch (ServerException e) {
					e.printStackTrace();
				}
			}
		});
		// Stored by the sole ID the new sender read from its transport.
		senders.put(sender.getSoleID(), sender);
		return sender;
	}

	private URI getURI(String queueName, boolean isReceiver)
			throws URISyntaxException, IOException, ServerException {
		URI uri = null;
		// VMEM on an OS other than Linux, AIX or Windows leaves uri null, and null is what gets
		// returned.
		switch (mode) {
		case VMEM:
			switch (OS.getOS()) {
			case LINUX:
			case AIX:
				IPCCheckIn check = new IPCCheckIn(
						(ConnectionImpl) (this.connection));
				String uriseq = "";
				// The role string tells the server which side is checking in; the reply text is
				// parsed as the transport URI.
				if (isReceiver)
					uriseq = check.checkIn(queueName, "receiver");
				else
					uriseq = check.checkIn(queueName, "sender");
				uri = new URI(uriseq);
				if (logger.isDebugEnabled()) {
					logger.debug("URI sender/receiver is =>" + uri);
				}
				break;
			case WINDOWS:
				try {
					int actionPort = getActionPort(queueName);
					uri = getTransportURI(actionPort);
				} catch (IOException e) {
					// A failed port lookup surfaces as a ServerException carrying the same
					// message.
					throw new ServerException(e.getLocalizedMessage());
				}
				break;
			default:
				break;
			}
			break;
		case MEM:
			IPCCheckIn check = new MemClientCheckIn(
					(ConnectionImpl) (this.connection));
			String uriseq = "";
			if (isReceiver)
				uriseq = check.checkIn(queueName, "receiver");
			else
				uriseq = check.checkIn(queueName, "sender");
			uri = new URI(uriseq);
			if (logger.isDebugEnabled()) {
				logger.debug("URI sender/receiver is =>" + uri);
			}
			break;
		case NETWORK:
			try {
				int actionPort = getActionPort(queueName);
				uri = getTransportURI(actionPort);
			} catch (IOException e) {
				throw new ServerException(e.getLocalizedMessage());
			}
			break;
		default:
			break;
		}
		return uri;
	}

	private URI getTransportURI(int port) throws URISyntaxException {
		// for NETWORK or WINDOWS system deploy mode.
		String host = this.connection.getServerAddress().getHost();
		return URIUtil.createTcpURI(host, port);
	}

	public Map<String, Receiver> getReceivers() {
		// Returns the live internal map, so callers see and can change the session's own entries.
		return receivers;
	}

	public Map<String, Sender> getSenders() {
		return senders;
	}

	@Override
	public void renewSender(String soleId, String queueName) {
		// Null or unknown IDs are ignored; the old entry is removed before retrying, so if every
		// attempt fails the session no longer tracks a sender for it.
		if (soleId == null || !this.senders.containsKey(soleId))
			return;
		// The removed sender is not stopped here; the new one is tracked under its own sole ID by
		// createSender.
		senders.remove(soleId);
		int retry_times = 1; // this is count of retry times;
		// keeps retrying until the sender is created or retry_count attempts have failed
		while (retry_times <= retry_count) {
			// The transport state only limits logging.
			if (connection != null && !connection.getTransport().isClosed()
					&& logger.isInfoEnabled()) {
				logger.info("start to renew sender with times "
						+ retry_times);
			}
			try {
				createSender(queueName);
				return;
			} catch (Exception e) {
				logger.warn("retry times is " + retry_times);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// With retry_count 5 there are at most five attempts and a one-second sleep after
				// each failure; "renewSender failed" is logged after failures 1 through 4 only.
				++retry_times;
				if (retry_times <= retry_count) {
					logger.warn("renewSender failed... ");
				}
			}
		}
	}

	@Override
	public void renewReceiver(String soleId, String queueName, String selector) {
		// Same flow as renewSender; the recreated receiver registers itself, and so is put back in
		// receivers under its new sole ID.
		if (soleId == null || !this.receivers.containsKey(soleId))
			return;
		receivers.remove(soleId);
		int retry_times = 1; // this is count of retry times;
		// keeps retrying until the receiver is created or retry_count attempts have failed
		while (retry_times <= retry_count) {
			if (connection != null && !connection.getTransport().isClosed()
					&& logger.isInfoEnabled()) {
				logger.info("start to renew receiver with times "
						+ retry_times);
			}
			try {
				createReceiver(queueName, selector);
				return;
			} catch (Exception e) {
				logger.warn("retry times is " + retry_times);
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				++retry_times;
				if (retry_times <= retry_count) {
					logger.warn("renewReceiver failed... ");
				}
			}
		}
	}

	@Override
	public void stop() throws ServerException {
		// compareAndSet makes only the first call stop anything, even under concurrent calls.
		if (isStarted.compareAndSet(true, false)) {
			// Hashtable methods lock the map itself, so holding that lock keeps other threads from
			// changing it during iteration; the stop calls do not modify these maps.
			synchronized (senders) {
				Iterator<String> sendersKey = senders.keySet().iterator();
				while (sendersKey.hasNext()) {
					String key = sendersKey.next();
					Sender sender = senders.get(key);
					// A ServerException from any stop propagates out and skips the remaining stops
					// and the clears below.
					sender.stop();
				}
			}
			synchronized (receivers) {
				Iterator<String> receiversKey = receivers.keySet().iterator();
				while (receiversKey.hasNext()) {
					String key = receiversKey.next();
					Receiver receiver = receivers.get(key);
					receiver.stop();
				}
			}
			senders.clear();
			receivers.clear();
		}
	}

	public boolean modifySelector(Receiver receiver, String newSelector) {
		return connection.modifySelector(receiver, newSelector);
	}

	public boolean modifySelectorAndReset(Receiver receiver,
			String newSelector, String resetSelector) {
		return connection.modifySelectorAndReset(receiver, newSelector,
				resetSelector);
	}

	public boolean unRegisterSender(Sender sender) throws IOException,
			ServerException {
		Transport senderTransport = sender.getTransport();
		// Only IPC transports are unregistered with the server; any other transport returns false
		// without contacting it.
		if (senderTransport instanceof AbstractIPCTransport) {
			AbstractIPCTransport transport = (AbstractIPCTransport) senderTransport;
			return new IPCSenderUnregister((ConnectionImpl) connection)
					.unRegister(transport);
		}
		return false;
	}

	public boolean unRegisterReceiver(Receiver receiver) throws IOException,
			ServerException {
		Transport receiverTransport = receiver.getTransport();
		// Returning false here makes ReceiverImpl.stop skip IPC resource release.
		if (receiverTransport instanceof AbstractIPCTransport) {
			AbstractIPCTransport transport = (AbstractIPCTransport) receiverTransport;
			return new IPCReceiverUnregister((ConnectionImpl) connection)
					.unRegister(transport);
		}
		return false;
	}
}
