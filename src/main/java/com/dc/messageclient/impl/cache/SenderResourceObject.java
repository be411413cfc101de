/*
 * Wraps a sender as a cache entry together with its key and the time it was cached, all fixed at
 * construction. release stops the sender and turns any Exception into an error log line tagged
 * with the key, so evicting the entry never fails because of a stop error.
 */
package com.dc.messageclient.impl.cache;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.cache.interfaces.ResourceObject;
import com.dc.messageclient.interfaces.Sender;

/**
 * 缓存中的发送者
 */
public class SenderResourceObject implements ResourceObject {

	private static MyLog log = MyLogHelper.getFactory().getLog(SenderResourceObject.class);

	private final String key;
	private final Sender sender;
	private final long timestamp;

	public SenderResourceObject(String key, Sender sender, long timestamp) {
		this.key = key;
		this.sender = sender;
		this.timestamp = timestamp;
	}

	public String getKey() {
		return key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Sender getSender() {
		return sender;
	}

	/**
	 * 停止发送者，失败只记录日志
	 */
	public void release() {
		try {
			sender.stop();
		} catch (Exception e) {
			log.error("stop sender [" + key + "] error.", e);
		}
	}
}
