/*
 * Accepts messages for one topic, buffers them in a bounded in-memory queue and fans each one out
 * to the topic's registered subscribers. process checks the size and offers the message into the
 * buffer, then a single daemon dispatch thread takes messages and calls send. send filters each
 * subscriber by its selector and hands delivery to a fixed-size transfer pool through _transferMsg
 * and router. Durable subscribers with a missing or failing receiver have the message written to a
 * DurableMessageQueue kept per durable key; oldMessageProcessor creates that queue and later
 * drains it. stop sets the volatile flag that the dispatch thread reads and shuts down the pool.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.SubscriberObject;
import com.dc.messageserver.core.impl.TopicRegister;
import com.dc.messageserver.core.impl.config.ErrorCodeConfig;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.persistent.impls.file.PersistentMessageImpl;
import com.dc.messageserver.persistent.impls.topic.DurableMessageQueue;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;
import com.dc.messageserver.util.BoundedExecutors;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TopicMessageProcessorImpl implements CommandProcessor {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			MessageProcessorImpl.class);

	protected final String brokerName;
	protected final String topicName;
	/**
	 * Capacity comes from the topic's maxdepth, so isQueueFull and the timed offer in process both
	 * count against the same limit.
	 */
	protected LinkedBlockingQueue<MessageWithSenderInfo> messages;
	private ErrorCodeConfig errorCodeConfig;
	/**
	 * Volatile because stop writes it on a caller thread while the dispatch thread reads it in its
	 * loop.
	 */
	private volatile boolean isStoped = false;
	private final QueueBean queueInfo;
	private static final int TRANSFER_POOL_SIZE = 20;
	private ExecutorService threadPool = null;
	private int transferPoolSize = TRANSFER_POOL_SIZE;
	/**
	 * Keyed by a subscriber's durable key; a ConcurrentHashMap because the dispatch thread, the
	 * transfer pool and callers of oldMessageProcessor and unsubscribe all reach it.
	 */
	private Map<String, DurableMessageQueue> allDurableQueue;

	/**
	 * Resolves the topic's QueueBean from the broker configuration by name and delegates to the
	 * two-argument constructor.
	 */
	public TopicMessageProcessorImpl(String topicName) {
		this(topicName, ServerManager.getBrokerBean()
				.getTopicByName(topicName));
	}

	public TopicMessageProcessorImpl(String topicName, QueueBean info) {
		this.brokerName = ServerManager.getBrokerBean().getBrokername();
		this.topicName = topicName;

		this.queueInfo = info;
		try {
			this.errorCodeConfig = ErrorCodeConfig.getInstance();
		} catch (ConfigurationException ce) {
			log.error(ce.getErrorLog(), ce);
			return;
		}
		// maxdepth is a long cast to int; with maxdepth 5000, a 5001st buffered message makes
		// process wait up to one second for room.
		this.messages = new LinkedBlockingQueue<MessageWithSenderInfo>(
				(int) queueInfo.getMaxdepth());
		// The pool must exist before dispatch starts, because the dispatch thread's send path
		// calls threadPool.execute.
		this.createSendThreadPool(topicName);
		this.startMessageDispatch();

		allDurableQueue = new ConcurrentHashMap<String, DurableMessageQueue>();
	}

	/**
	 * Defaults are 20 transfer threads and a 20000-task bound; config values replace them only
	 * when positive, so a transferThreadPool of 0 keeps 20 threads.
	 */
	private void createSendThreadPool(final String topicName) {
		int queueBound = 20000;
		if (queueInfo != null) {
			int poolSize = queueInfo.getTransferThreadPool();
			if (poolSize > 0) {
				this.transferPoolSize = poolSize;
			}
			int taskQueueSize = queueInfo.getTaskqueuesize();
			if (taskQueueSize > 0) {
				queueBound = taskQueueSize;
			}
		}
		ThreadFactory tf = new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {

				return new Thread(r, "Transfer thread of queue " + topicName);
			}

		};
		this.threadPool = BoundedExecutors.newFixedThreadPool(
				transferPoolSize, queueBound, true, tf);
	}

	private void startMessageDispatch() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The flag is checked only after take returns, so a dispatch thread blocked on an
				// empty buffer keeps waiting after stop.
				while (!isStoped) {
					try {
						TopicMessageProcessorImpl.this
								.send(messages.take());
					} catch (Throwable e) {
						e.printStackTrace();
						log.error("process message error!", e);
					}
				}
			}

		}, "Messageprocessorimpl of topic [" + topicName + "] dispatch thread");
		// Daemon, so this thread alone does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	protected void send(MessageWithSenderInfo msg)
			throws ConfigurationException, URISyntaxException, IOException {
		// The register is read again for every message, so subscribers added or removed since the
		// last message are seen.
		TopicRegister registerInfo = ServerManager.instance().getTopic(
				this.topicName).getTopicRegisterInfo();
		List<SubscriberObject> allSubscriber = registerInfo
				.getSubscriberRegs();
		for (SubscriberObject subscriberObject : allSubscriber) {
			Transport transport = subscriberObject.getReceiver();
			if (transport != null) {
				MessageSelector selector = transport.getSelector();
				// A selector matches on one property by exact string equality; with selector
				// region=EU, a message whose region is EU is delivered, while US or an absent
				// property skips this subscriber.
				if (selector != null) {
					// check if this message match the receiver's matchselector
					String msg_prop_value = null;
					String property = selector.getProperty();
					try {
						msg_prop_value = msg.getProperty(property);
					} catch (IOException e) {
						// A failed read leaves the value null, so the message is skipped for this
						// subscriber rather than delivered.
						log.error("get messageSelector " + property + " error");
					}
					if (msg_prop_value != null) {
						// only the message match the receiver's selector can be
						// sended
						if (msg_prop_value.equals(selector.getValue())) {
							_transferMsg(registerInfo, msg, subscriberObject);
						}
					}
				} else {
					_transferMsg(registerInfo, msg, subscriberObject);
				}
			} else {
				// Subscribers with no receiver still go through _transferMsg, which stores the
				// message when they are durable.
				_transferMsg(registerInfo, msg, subscriberObject);
			}
		}
	}

	/**
	 * Skips null messages and subscribers the register marks as removed; an open receiver gets an
	 * asynchronous send on the pool, and with no receiver only durable subscribers keep the
	 * message, so non-durable ones lose it.
	 */
	private void _transferMsg(final TopicRegister registerInfo,
			final MessageWithSenderInfo first,
			final SubscriberObject subscriberObject) {
		if (first != null) {
			if (!registerInfo.beRemoved(subscriberObject)) {
				final Transport transport = subscriberObject.getReceiver();
				if (transport != null) {
					threadPool.execute(new Runnable() {
						public void run() {
							router(registerInfo, first, subscriberObject,
									transport);
						}
					});
				} else {
					// 如果是持久订阅者, 但监听端口没有建立
					if (subscriberObject.isDurableSubscriber()) {
						persistsMessage(first, subscriberObject);
					}
				}
			}
		}
	}

	/**
	 * Serializes the message through PersistentMessageImpl and appends the bytes to the queue for
	 * the subscriber's durable key; any exception is logged and the message is not stored.
	 */
	private void persistsMessage(MessageWithSenderInfo first,
			SubscriberObject subscriberObject) {
		String durableKey = subscriberObject.getDurableKey();
		try {
			DurableMessageQueue queue = allDurableQueue.get(durableKey);
			PersistentMessage pMessage = new PersistentMessageImpl(first);
			queue.add(pMessage.getBytes());
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
		}
	}

	/**
	 * Always returns null; replies go to the sender instead. An oversize message gets error 100002
	 * from validate, and a buffer that stays full for one second gets error 100001. An interrupted
	 * wait only prints the trace, so the message is neither queued nor answered.
	 */
	public byte[] process(MessageWithSenderInfo msg) throws IOException {
		if (validate(msg)) {
			boolean successed = true;
			try {
				successed = messages.offer(msg, 1, TimeUnit.SECONDS);
				if (!successed) {
					byte[] errorMsg = errorCodeConfig.getErrorInfo("100001",
							brokerName, topicName);
					_reply(errorMsg, msg);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Compares the raw command byte length with the topic's maxlength; with maxlength 1024, a
	 * 1024-byte command passes and a 1025-byte one is rejected.
	 */
	protected boolean validate(MessageWithSenderInfo msg) {
		long length = queueInfo.getMaxlength();
		if (msg.getCommand().length > length) {
			byte[] errorMsg = errorCodeConfig.getErrorInfo("100002",
					brokerName, topicName);
			_reply(errorMsg, msg);
			return false;
		}
		return true;
	}

	/**
	 * A one-way reply to the original sender; a send failure is only logged.
	 */
	private void _reply(byte[] errorMsg, MessageWithSenderInfo msg) {
		try {
			Transport sender = msg.getSender();
			sender.sendOneWay(errorMsg);
		} catch (IOException e) {
			log.error("send response to sender error", e);
		}
	}

	/**
	 * Full once the buffered count reaches maxdepth, so with maxdepth 100 exactly 100 buffered
	 * messages counts as full.
	 */
	public boolean isQueueFull() {
		long maxdepth = queueInfo.getMaxdepth();
		if (messages.size() < maxdepth)
			return false;
		return true;
	}

	/**
	 * Calling stop again does nothing; shutdown stops new tasks from being accepted while letting
	 * tasks already submitted run.
	 */
	public void stop() {
		if (!this.isStoped) {
			this.isStoped = true;
			if (this.threadPool != null) {
				this.threadPool.shutdown();
			}
		}

	}

	/**
	 * Acts only when the subscriber has an open receiver. The first call for a durable key only
	 * creates the queue, using a second lookup under the lock so two concurrent callers cannot
	 * both create one. Later calls drain the stored backlog, sending each entry in order until
	 * remove returns null.
	 */
	public void oldMessageProcessor(SubscriberObject object) throws IOException {
		Transport transport = object.getReceiver();
		if (transport != null && !transport.isClosed()) {
			// 根据持久key找到持久队列
			String durableKey = object.getDurableKey();
			// 判断持久队列是否已经存在
			DurableMessageQueue queue = allDurableQueue.get(durableKey);
			if (queue == null) {
				synchronized (this) {
					queue = allDurableQueue.get(durableKey);
					if (queue == null) {
						queue = new DurableMessageQueue(brokerName, topicName,
								durableKey);
						allDurableQueue.put(durableKey, queue);
					}
				}
			} else {
				byte[] bs;
				// 读取队列历史消息并且发送
				while ((bs = queue.remove()) != null) {
					PersistentMessageImpl pMsg = new PersistentMessageImpl(bs);
					sendDurableMessage(queue, object,
							pMsg.getMessageWithSenderInfo());
				}
			}
		}
	}

	/**
	 * On a send failure, a durable subscriber gets the message persisted and its receiver cleared,
	 * so _transferMsg stores later messages directly; a non-durable subscriber is dropped from the
	 * register.
	 */
	private void router(final TopicRegister registerInfo,
			final MessageWithSenderInfo first,
			final SubscriberObject subscriberObject,
			final Transport transport) {
		try {
			transport.sendOneWay(first.getCommand());
		} catch (IOException e) {
			log.warn("_transferMsg message " + first + " error!");
			if (subscriberObject != null) {
				if (subscriberObject.isDurableSubscriber()) {
					this.persistsMessage(first,subscriberObject);
					subscriberObject.setReceiver(null);
				} else {
					registerInfo.removeSubscriber(subscriberObject);
				}
			}
		}
	}

	/**
	 * The read index advances only after sendOneWay returns, so an IOException propagates to the
	 * caller with the index left unchanged.
	 */
	public void sendDurableMessage(DurableMessageQueue queue,
			SubscriberObject subscriber, MessageWithSenderInfo message)
			throws IOException {
		Transport transport = subscriber.getReceiver();
		if (transport != null) {
			transport.sendOneWay(message.getCommand());
			queue.updateReadIndex();
		}
	}

	/**
	 * The entry is removed even when releasing the queue's resources fails, since that failure is
	 * only logged.
	 */
	public void unsubscribe(String name) {
		DurableMessageQueue queue = allDurableQueue.get(name);
		if (null != queue) {
			try {
				queue.releaseResource();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			allDurableQueue.remove(name);
		}
	}

	/**
	 * Returns the live map, so callers see and affect later additions and removals.
	 */
	public Map<String, DurableMessageQueue> getAllDurableQueue() {
		return allDurableQueue;
	}

	public LinkedBlockingQueue<MessageWithSenderInfo> getMessageList() {
		return messages;
	}

	public int getMessageCount() {
		return this.messages.size();
	}

}
