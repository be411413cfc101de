/*
 * A singleton registry from channel ID to Transport in which getTransport blocks until add has
 * bound a transport to that ID. map holds bound transports. asynTable holds, per ID, the monitor
 * object that waiting readers sleep on. When a waiter exists, add puts the transport into
 * asynTable in place of that monitor and notifies. The waiter then moves the transport into map.
 * Decisions between the two tables are made under the instance lock, so a given add either finds
 * the waiter's monitor or puts straight into map.
 */
package com.dc.messageserver.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 收发器的图
 */
public class TransportMap {
	private static TransportMap instance = new TransportMap();
	private static MyLog log = MyLogHelper.getFactory().getLog(
			TransportMap.class);
	private Hashtable<String, Object> asynTable = new Hashtable<String, Object>();
	private ConcurrentHashMap<String, Transport> map = new ConcurrentHashMap<String, Transport>();

	private TransportMap() {

	}

	/**
	 * return the unique TransportMap
	 * 
	 * @return the instance of the map.
	 */
	public static TransportMap getInstance() {
		return instance;
	}

	/**
	 * 将收发器与指定的ID绑定；
	 * 
	 * @param ID -- channel唯一标示ID
	 * @param recv  -- 收发器
	 */
	public void add(String ID, Transport recv) {
		// This is a quick first look without the lock. A non-null value here is a waiter's
		// monitor.
		Object obj = asynTable.get(ID);
		boolean waiterFound = true;
		if (obj == null)
			synchronized (this) {
				// a waiter may have come since the first look
				obj = asynTable.get(ID);
				// Re-checked under the same lock that getTransport holds while registering its
				// monitor.
				if (obj == null) {
					waiterFound = false;
					map.put(ID, recv);
				}
			}
		if (waiterFound) {
			synchronized (obj) {
				// The monitor entry is replaced by the transport itself. The woken waiter moves it
				// from asynTable into map.
				asynTable.put(ID, recv);
				obj.notifyAll();
			}
		}

		if (log.isInfoEnabled())
			log.info("add client transport of remote address is [" + ID
					+ "] successfully ");
	}

	/**
	 * 获取收发器，若尚未绑定则等待其被加入
	 * 
	 * @param id
	 */
	public Transport getTransport(String id) {
		if (log.isDebugEnabled())
			log.debug("get receiver with id " + id);
		// This zero-length array serves only as a per-ID monitor for this waiter.
		Object asyn = new byte[0];
		boolean mustWait = true;
		if (map.get(id) == null) {
			synchronized (this) {
				if (map.get(id) == null) {
					// a second waiter for the id waits on the first one's lock
					Object waiting = asynTable.get(id);
					if (waiting == null) {
						asynTable.put(id, asyn);
					} else {
						// A second caller for the same ID shares the first caller's monitor, so
						// one notifyAll wakes them all.
						asyn = waiting;
					}
				} else {
					mustWait = false;
				}
			}
			if (mustWait) {
				synchronized (asyn) {
					Object obj = asynTable.get(id);
					// 如果还没有put, and no other waiter has moved it to map yet
					while (!(obj instanceof Transport) && map.get(id) == null) {
						try {
							// Interruption is printed and the waiting goes on.
							asyn.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						obj = asynTable.get(id);
					}
					// Only the first waiter to wake sees the transport in asynTable and moves it.
					// Later waiters find it already in map.
					if (obj instanceof Transport) {
						asynTable.remove(id);
						map.put(id, (Transport) obj);
					}
				}
			}
		}
		return map.get(id);
	}

	public boolean contains(String key) {
		if (log.isDebugEnabled())
			log.debug("get receiver with id " + key);
		return map.containsKey(key);
	}

	/**
	 * 检查是否已经建立收发器链接
	 * @param host
	 * @param port
	 * @return
	 */
	public boolean contains(String host, int port) {
		String prefix = host + ":" + port;
		for (Iterator<Transport> it = map.values().iterator(); it.hasNext();) {
			Transport value = it.next();
			if (value.isClosed()) {// 如果关闭了, 需要处理
				// Closed transports are removed from map during the scan.
				it.remove();
				continue;
			}
			String localAddress = value.getLocalAddress();
			String remoteAddress=value.getRemoteAddress();
			// A match is a substring test on either address against "host:port".
			if (localAddress.contains(prefix) || remoteAddress.contains(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 删除收发器，从所有的map中删除
	 * 
	 * @param trans
	 */
	public void remove(Transport trans) {
		// The full scan runs only if the instance is present at all.
		if (map.values().contains(trans))
		{
			Set<Map.Entry<String, Transport>> set = map.entrySet();
			for(Map.Entry<String, Transport> entry : set) {
				Transport t = entry.getValue();
				String soleID = entry.getKey();
				// Identity comparison. Every ID bound to this same instance is removed.
				if (t == trans) {
					map.remove(soleID);
					if (log.isInfoEnabled())
						log.info("remove transport " + trans
								+ " finish. size of map is " + map.size());
				}
			}
		}
	}

	public boolean contains(Transport trans) {
		return map.containsValue(trans);
	}
}
