package com.dc.messageclient.impl.cache.interfaces;

import java.util.LinkedList;
import java.util.Map;

/**
 * 缓存已满时的替换策略，由缓存的使用者提供。
 * 
 * replace只在缓存项总数等于缓存大小时被调用，且调用方不再修改计数，所以实现必须保持项数不变：
 * 或淘汰一项（应调用其release）并放入newObject，或丢弃newObject（同样应调用其release）。
 * 调用时已持有cache的锁。
 */
public interface ReplaceStrategy {
	<T extends ResourceObject> void replace(Map<String, LinkedList<T>> cache,
			T newObject);
}
