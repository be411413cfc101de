/*
 * Wraps a topic publisher as a cache entry together with its key and the time it was cached, all
 * fixed by the constructor. release stops the publisher and logs any Exception under the key
 * instead of throwing, so a cache that evicts this entry carries on after a failed stop.
 */
package com.dc.messageclient.impl.cache;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.cache.interfaces.ResourceObject;
import com.dc.messageclient.impl.topic.TopicPublisher;

/**
 * 缓存中的发布者
 */
public class PublisherResourceObject implements ResourceObject {

	private static MyLog log = MyLogHelper.getFactory().getLog(PublisherResourceObject.class);

	private final String key;
	private final TopicPublisher publisher;
	private final long timestamp;

	public PublisherResourceObject(String key, TopicPublisher publisher, long timestamp) {
		this.key = key;
		this.publisher = publisher;
		this.timestamp = timestamp;
	}

	public String getKey() {
		return key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public TopicPublisher getPublisher() {
		return publisher;
	}

	/**
	 * 停止发布者，失败只记录日志
	 */
	public void release() {
		// Only Exception is caught and logged; an Error still propagates to the caller.
		try {
			publisher.stop();
		} catch (Exception e) {
			log.error("stop publisher [" + key + "] error.", e);
		}
	}
}
