/*
 * Pools idle topic publishers by server address and topic name: getPublisher takes one from the
 * matching list or asks PublisherFactory for a new one, and putCache gives a publisher back.
 * Entries sit in a map from the concatenated address and topic to a list of resource objects, and
 * curCacheSize counts the entries across all lists. Every map access happens under a lock on that
 * map. Once the count reaches cacheSize, returned publishers go to the ReplaceStrategy instead.
 */
package com.dc.messageclient.impl.cache;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageclient.impl.topic.TopicPublisher;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class PublisherCache {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(PublisherCache.class);
	
	private PublisherFactory factory = null;
	
	private int cacheSize = 1000;
	
	/**
	 * Counts entries across all lists, not keys, and is changed only while the publisherCache lock
	 * is held.
	 */
	private AtomicInteger curCacheSize = new AtomicInteger(0);
	
	private ReplaceStrategy strategy = null;
	
	private HashMap<String, LinkedList<PublisherResourceObject>> publisherCache = 
										new HashMap<String, LinkedList<PublisherResourceObject>>();
	
	public PublisherCache(PublisherFactory factory, int cacheSize, ReplaceStrategy strategy){
		this.factory = factory;
		this.cacheSize = cacheSize;
		this.strategy = strategy;
	}
	
	public TopicPublisher getPublisher(URI serverAddress,String topicName){
		
		String key = serverAddress.toString() + topicName;
		
		log.debug("get Publisher ["+key+"]");
		
		synchronized(publisherCache){
			if(publisherCache.containsKey(key)){
				LinkedList<PublisherResourceObject> publishers = publisherCache.get(key);
				if(publishers.size() > 0){
					// Removing the entry hands the publisher to the caller until it comes back
					// through putCache; the emptied list stays mapped, so a later call finds the
					// key but falls through to the factory.
					PublisherResourceObject resource = publishers.removeFirst();
					curCacheSize.decrementAndGet();
					return resource.getPublisher();
				}
			}
		}
		log.debug("cache not contains Publisher["+key+"], create new Publisher!");
		
		// Runs outside the lock so slow creation does not block other callers; it can return null,
		// since PublisherFactory logs creation errors and returns null.
		return factory.newPublisher(serverAddress, topicName);
	}
	
	public void putCache(TopicPublisher publisher){
		String key = createKey(publisher);
		
		synchronized(publisherCache){
			
			// The cache counts as full only when the count equals cacheSize; on this path
			// curCacheSize is not incremented.
			if(curCacheSize.get() == cacheSize){
				log.debug("put sender["+key+"] to cache, but cache is full, use replace strategy.");
				strategy.replace(publisherCache, new PublisherResourceObject(key,publisher,System.currentTimeMillis()));
			}else{
				LinkedList<PublisherResourceObject> publishers = publisherCache.get(key);
				if(publishers == null){
					publishers = new LinkedList<PublisherResourceObject>();
					publisherCache.put(key, publishers);
				}
				
				log.debug("put sender["+key+"] to cache");
				publishers.add(new PublisherResourceObject(key,publisher,System.currentTimeMillis()));
				curCacheSize.incrementAndGet();
			}
		} 
	}
	
	private String createKey(TopicPublisher publisher){
		URI uri = publisher.getServerURI();
		String topicName = publisher.getTopicName();
		return uri.toString()+topicName;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public int getCurCacheSize() {
		return curCacheSize.get();
	}
	
	public int getPublisherCountByTopic(URI uri,String topicName){
		String key = uri.toString()+topicName;
		synchronized(publisherCache){
			if(publisherCache.containsKey(key)){
				LinkedList<PublisherResourceObject> publishers = publisherCache.get(key);
				return publishers.size();
			}else return 0;
		}
	}
}
