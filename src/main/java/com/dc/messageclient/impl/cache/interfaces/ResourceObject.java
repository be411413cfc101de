package com.dc.messageclient.impl.cache.interfaces;

/**
 * 缓存中的一个资源项（发送者或发布者），以服务器地址加队列/主题名为键。
 */
public interface ResourceObject {
	/**
	 * 缓存键：服务器地址字符串后直接跟队列名或主题名
	 */
	String getKey();

	/**
	 * 放入缓存的时间(ms)
	 */
	long getTimestamp();

	/**
	 * 资源被替换出缓存时调用，停止其持有的发送者或发布者
	 */
	void release();
}
