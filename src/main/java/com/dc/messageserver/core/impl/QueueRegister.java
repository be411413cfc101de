/*
 * Tracks the receivers registered on one queue and picks one for each dispatch. Receivers sit in a
 * LinkedList guarded by its own monitor and are chosen round robin. Receivers that have a selector
 * are also indexed by selector string in a concurrent map, one transport per string. The
 * constructor starts a daemon thread that, at the connector's interval, removes closed transports
 * from both structures and from TransportMap. addReceiver wakes threads blocked in getReceiver(-1)
 * and makes the new channel the receiver of the queue's old-message processor.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.processor.MessageSelector;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.TransportMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered on a queue
 * 
 */
public class QueueRegister {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			QueueRegister.class);
	/**
	 * Index of the next receiver to hand out; getReceiver and removeReceiver use it only under the
	 * receivers lock.
	 */
	private int position;
	private String queueName;
	/**
	 * Milliseconds, since it goes to Thread.sleep; the constructor replaces the default with the
	 * connector's interval.
	 */
	private int scan_interval = 60 * 1000;
	private LinkedList<Transport> receivers = new LinkedList<Transport>();
	/**
	 * A later registration with the same selector string replaces the earlier one.
	 */
	private ConcurrentHashMap<String, Transport> receiverWithSelector = new ConcurrentHashMap<String, Transport>();

	QueueRegister(String queueName) {
		this.queueName = queueName;
		// Requires the broker config to have a connector for this queue.
		scan_interval = ServerManager.getBrokerBean().getConnectorByQueueName(
				queueName).getInterval();
		final TransportMap instance = TransportMap.getInstance();
		Thread scan = new Thread(new Runnable() {

			public void run() {
				while (true) {
					// scan clean disconnected receivers, on a copy taken under the list's lock
					Vector<Transport> copy;
					synchronized (receivers) {
						// Iterating a copy lets removeReceiver change the list during the loop
						// without ConcurrentModificationException.
						copy = new Vector<Transport>(receivers);
					}
					for (Transport tr : copy) {
						if (tr.isClosed()) {
							removeReceiver(tr);
							if(instance.contains(tr))
							{
								instance.remove(tr);
							}
						}
					}
					// sleep
					try {
						Thread.sleep(scan_interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt ends scanning for good.
						break;
					}
				}
			}

		});
		scan.setDaemon(true);
		scan.start();
	}

	public void addReceiver(Transport channel, String soleID) {
		if (channel == null) {
			log.error("receiver to be registed is null");
		}
		synchronized (receivers) {
			receivers.add(channel);
			// Wakes callers blocked in getReceiver(-1).
			receivers.notifyAll();
		}

		MessageSelector selector = channel.getSelector();
		if (selector != null) {
			receiverWithSelector.put(selector.getSelector(), channel);
		}

		/** 把这个queue对应的消息recover处理的receiver赋值为这个channel */
		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(queueName);
			// The most recently registered channel replaces any earlier one as the recovery
			// receiver; failures are only printed.
			queue.getProcessor().getOldMessageProcessor().setReceiver(channel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (log.isInfoEnabled()) {
			log.info("regist receiver with id " + soleID + " on queue "
					+ "[" + queueName + "] finish...");
		}
	}

	/**
	 * remove all receivers of the queue
	 */
	public void clearReceiver() {
		synchronized (receivers) {
			receivers.clear();
		}
		receiverWithSelector.clear();
	}

	/**
	 * get receiver for dispatch
	 * 
	 * @param waitTime
	 * @return
	 */
	public Transport getReceiver(int waitTime) {
		// Only -1 blocks, until addReceiver notifies; any other value returns at once, since
		// waitTime is never used as a duration.
		if (receivers.size() == 0) {
			synchronized (receivers) {
				if (receivers.size() == 0 && log.isDebugEnabled())
					log.debug("the count of receivers of queue " + queueName
							+ " is 0,waiting...");
				// if waittime==-1 will wait forever,if ==0 return quickly.
				if (waitTime == -1) {
					try {
						receivers.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		synchronized (receivers) {
			int size = receivers.size();
			if (size == 0)
				return null;
			else {
				// select a receiver in Round Robin policy
				if (position >= size) {
					position = 0;
				}
				return receivers.get(position++);
			}
		}
	}

	public Transport getReceiver(String selector) {
		return receiverWithSelector.get(selector);
	}

	public int getReceiverCount() {
		synchronized (receivers) {
			return receivers.size();
		}
	}

	public void removeReceiver(Transport channel) {
		if (receiverWithSelector.containsValue(channel)) {
			MessageSelector messageSelector = channel.getSelector();
			if (messageSelector != null) {
				String selector = messageSelector.getSelector();
				receiverWithSelector.remove(selector);
			}
		}
		if (receivers.contains(channel)) {
			synchronized (receivers) {
				// check again
				if (receivers.contains(channel)) {
					receivers.remove(channel);
					// Keeps the rotation in range: with [A,B,C] and C next at position 2, removing
					// A gives [B,C] and position 1, so C is still next.
					if (position > 0)
						position--;
					log.info("remove receiver " + channel + " finish.");
					// Only open channels are stopped here; the scanner passes in channels that are
					// already closed.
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
		}
	}

	/**
	 * Removes only receivers that are already closed, like one scanner pass but without the
	 * TransportMap cleanup.
	 */
	public void removeReceiverAll() {
		for (Transport tr : new Vector<Transport>(receivers)) {
			if (tr.isClosed())
				removeReceiver(tr);
		}
	}

	/**
	 * to tell if a receiver is in the queue
	 * 
	 * @param receiver
	 * @return
	 */
	public boolean beRemoved(Transport receiver) {
		return !this.receivers.contains(receiver);
	}

	public Map<String, Integer> getReceiverCountWithSelector() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		synchronized (receivers) {
			for (Transport receiver : receivers) {
				MessageSelector selector = receiver.getSelector();
				// Receivers without a selector object are not counted; a null or empty selector
				// string is counted under the key "null".
				if (selector == null)
					continue;
				String selectorStr = selector.getSelector();

				if (null == selectorStr || selectorStr.length() == 0) {
					Integer integer = result.get("null");
					if (integer == null) {
						result.put("null", new Integer(1));
					} else {
						integer = integer.intValue() + 1;
						result.put("null", integer);
					}
				} else {
					Integer integer = result.get(selectorStr);
					if (integer == null) {
						result.put(selectorStr, new Integer(1));
					} else {
						integer = integer.intValue() + 1;
						result.put(selectorStr, integer);
					}
				}
			}
		}
		return result;
	}
}
