/*
 * Keeps the live subscribers of one topic in concurrent maps. subscriberRegs is keyed by sole ID,
 * or by durable key for durable subscribers; receiverWithSelector is keyed by selector string. The
 * constructor starts a daemon thread that, every 10 seconds, drops subscribers whose transport has
 * closed and removes that transport from TransportMap. getSubscriber hands subscribers out
 * round-robin and blocks while there are none. registerSubscriber wakes it through notifyAll on
 * subscriberRegs' monitor. Durable registration and unsubscribe also call back into the topic's
 * processor through ServerManager.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.TransportMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 此类实现队列的注册，包括每个队列中已注册接收这的信息
 * 
 * 
 */
public class TopicRegister {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			QueueRegister.class);

	private String topicName;
	/**
	 * Round-robin cursor into a snapshot of subscriberRegs' values; getSubscriber wraps it back to
	 * 0 once it reaches the current size.
	 */
	private AtomicInteger position = new AtomicInteger();// receiverRegs的一个指针，方便以轮询的方式进行分发
	private ConcurrentHashMap<String, SubscriberObject> subscriberRegs = new ConcurrentHashMap<String, SubscriberObject>();
	/**
	 * Holds one entry per selector string, so a later subscriber with the same selector replaces
	 * the earlier one.
	 */
	private ConcurrentHashMap<String, SubscriberObject> receiverWithSelector = new ConcurrentHashMap<String, SubscriberObject>();

	/**
	 * Every TopicRegister starts its own scanner thread. The thread is a daemon, so it does not
	 * keep the JVM alive, and it ends only when interrupted.
	 */
	TopicRegister(String topicName) {

		this.topicName = topicName;
		final TransportMap instance = TransportMap.getInstance();

		/**
		 * 每隔10秒钟扫描一次注册对象
		 **/
		Thread scan = new Thread(new Runnable() {
			public void run() {

				while (true) {

					// Iterates over a Vector copy, so removeSubscriber can change the map while
					// the loop runs.
					for (SubscriberObject tr : new Vector<SubscriberObject>(
							subscriberRegs.values())) {

						Transport transport = tr.getReceiver();
						if (transport != null && transport.isClosed()) {
							removeSubscriber(tr);
							if (instance.contains(transport)) {
								instance.remove(transport);
							}
						}
					}

					try {
						Thread.sleep(10L * 1000);// 休眠10秒
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		scan.setDaemon(true);
		scan.start();
	}

	/*
	 * 对一个定阅者的注册， 1、定时扫描map中的定阅者，是否定阅者通道中断，如有，删除订阅者。 2、对顺序非永久订阅，订阅情况直接放入map中。
	 * 3、对顺序永久订阅，除放入map，还处理其旧消息。
	 */
	public void registerSubscriber(SubscriberObject regInfo) {

		// A null registration is logged and ignored.
		if (regInfo == null) {
			log.error("receiver to be registed is null");
			return;
		}

		Transport receiver = regInfo.getReceiver();
		if (receiver != null) {
			MessageSelector selector = receiver.getSelector();
			if (selector != null) {
				receiverWithSelector.put(selector.getSelector(), regInfo);
			}
		}

		if (!regInfo.isDurableSubscriber()) { // ** 不是永久订阅，订户在订阅后就开始接收消息
			subscriberRegs.put(regInfo.getSoleID(), regInfo);

		} else { // ** 如果是永久订阅，订户在曾今订阅后就开始接收消息
			// Durable subscribers are keyed by durable key, so re-registering with the same key
			// replaces the older entry.
			subscriberRegs.put(regInfo.getDurableKey(), regInfo);
			try {
				// For durable subscribers the processor is asked to deliver earlier messages. A
				// failure is only logged, and the registration stays in place.
				Topic topic = ServerManager.instance().getTopic(topicName);
				topic.getProcessor().oldMessageProcessor(regInfo);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// wakes every getSubscriber caller that waits for a subscriber
		synchronized (subscriberRegs) {
			subscriberRegs.notifyAll();
		}
		if (log.isInfoEnabled())
			log.info("regist receiver with id " + regInfo.getSoleID()
					+ " on queue [" + topicName + "] finish...");
	}

	/**
	 * 删除本定阅者的注册过的信息
	 */
	public void clearSubscriber() {
		subscriberRegs.clear();
	}

	/**
	 * 以轮询方式返回一个定阅者，没有定阅者时等待
	 * 
	 * @return
	 */
	public SubscriberObject getSubscriber() {
		// The empty check outside the lock avoids the monitor on the common path. The thread then
		// waits once; after waking, the locked block below checks the size again and can still
		// return null.
		if (subscriberRegs.size() == 0) {
			synchronized (subscriberRegs) {
				if (subscriberRegs.size() == 0 && log.isDebugEnabled()) {
					log.debug("the count of receivers of queue " + topicName
							+ " is 0,waiting...");
				}
				try {
					subscriberRegs.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (subscriberRegs) {
			int size = subscriberRegs.size();
			if (size == 0) {
				return null;
			} else {
				// With 3 subscribers and position 3, the cursor resets to 0: the first value is
				// returned and position becomes 1.
				if (position.get() >= size) {
					position.set(0);
				}
				// atomic get and increment
				return new Vector<SubscriberObject>(subscriberRegs.values())
						.get(position.getAndIncrement());
			}
		}
	}

	/**
	 * Returns a copy, so callers can iterate while subscribers change.
	 */
	public List<SubscriberObject> getSubscriberRegs() {
		return new Vector<SubscriberObject>(subscriberRegs.values());
	}

	/*
	 * 返回使用该选择器的定阅者
	 */
	public SubscriberObject getSubscriber(String selector) {
		// Exact-match lookup; null when no subscriber registered this selector string.
		return receiverWithSelector.get(selector);
	}

	public int getSubscriberCount() {
		return subscriberRegs.size();
	}

	/**
	 * Drops the selector entry first, then removes from subscriberRegs by sole ID. The transport
	 * is stopped only if that removal found an entry and the transport is still open; stop errors
	 * are logged.
	 */
	public void removeSubscriber(SubscriberObject object) {

		if (receiverWithSelector.containsValue(object)) {
			MessageSelector messageSelector = object.getReceiver()
					.getSelector();
			if (messageSelector != null) {
				String selector = messageSelector.getSelector();
				receiverWithSelector.remove(selector);
			}
		}

		if (subscriberRegs.remove(object.getSoleID()) != null) {
			log.info("remove receiver " + object + " finish.");
			Transport channel = object.getReceiver();
			if (!channel.isClosed()) {
				try {
					channel.stop();
				} catch (ServerException e) {
					log.error("stop receiver with address "
							+ channel.getRemoteAddress() + " error,", e);
				}
			}
		}
	}

	/**
	 * ConcurrentHashMap.contains tests values, so this is true once the given object is no longer
	 * among the registered subscribers.
	 */
	public boolean beRemoved(SubscriberObject receiver) {
		return !subscriberRegs.contains(receiver);
	}

	/*
	 * 返回一个Map<String, Integer>的集合，key是定阅者的选择器，value是使用该选择器的定阅者数量
	 */
	public Map<String, Integer> getSubscriberCountWithSelector() {

		Map<String, Integer> result = new HashMap<String, Integer>();

		Vector<SubscriberObject> objs = new Vector<SubscriberObject>(
				subscriberRegs.values());

		for (SubscriberObject obj : objs) {

			MessageSelector selector = obj.getReceiver().getSelector();

			if (selector == null)
				continue;

			String selectorStr = selector.getSelector();

			if (null != selectorStr && selectorStr.length() != 0) {

				Integer integer = result.get(selectorStr);
				if (integer == null) {

					result.put(selectorStr, new Integer(1));
				} else {

					integer = integer + 1;
					result.put(selectorStr, integer);
				}

			} else {
				// when selector string is null or empty
				Integer integer = result.get("null");
				if (integer == null) {

					result.put("null", new Integer(1));
				} else {

					integer = integer + 1;
					result.put("null", integer);
				}
			}
		}
		return result;
	}

	/**
	 * Removes by map key, so a durable subscriber is removed here by its durable key. Logs even
	 * when nothing was removed, stops the transport if it is open, and then tells the topic's
	 * processor; processor failures are only logged.
	 */
	public void unsubscribe(String name) {
		SubscriberObject object = subscriberRegs.remove(name);
		log.info("remove receiver " + object + " finish.");
		Transport channel = object == null ? null : object.getReceiver();
		if (channel != null && !channel.isClosed()) {
			try {
				channel.stop();
			} catch (ServerException e) {
				log.error("stop receiver with address "
						+ channel.getRemoteAddress() + " error,", e);
			}
		}

		try {
			Topic topic = ServerManager.instance().getTopic(topicName);
			topic.getProcessor().unsubscribe(name);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

}
