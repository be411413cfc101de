/*
 * Pools idle queue senders by server address and queue name: getSender takes one from the matching
 * list or asks SenderFactory for a new one, and putCache gives a sender back to its list. All map
 * access happens under a lock on senderCache, while curCacheSize tracks the total across lists.
 * Once that total reaches cacheSize, returned senders are passed to the ReplaceStrategy.
 */
package com.dc.messageclient.impl.cache;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.cache.interfaces.ReplaceStrategy;
import com.dc.messageclient.interfaces.Sender;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class SenderCache {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(SenderCache.class);

	private SenderFactory resourceFactory = null;
	
	private int cacheSize = 1000;
	
	private AtomicInteger curCacheSize = new AtomicInteger(0);
	
	private ReplaceStrategy strategy = null;
	
	private HashMap<String, LinkedList<SenderResourceObject>> senderCache = 
										new HashMap<String, LinkedList<SenderResourceObject>>();
	
	
	public SenderCache(SenderFactory resourceFactory,int cacheSize,ReplaceStrategy strategy){
		this.resourceFactory = resourceFactory;
		this.cacheSize = cacheSize;
		this.strategy = strategy;
	}
	
	public Sender getSender(URI serverAddress,String queueName){
		
		String key = serverAddress.toString()+queueName;
		
		log.debug("get Sender ["+key+"]");
		synchronized(senderCache){
			if(senderCache.containsKey(key)){
				LinkedList<SenderResourceObject> senders = senderCache.get(key);
				if(senders.size() > 0){
					// The caller now holds the sender until it passes it back through putCache; an
					// emptied list stays mapped, so later lookups fall through to the factory.
					SenderResourceObject resource = senders.removeFirst();
					curCacheSize.decrementAndGet();
					return resource.getSender();
				}
			}
		}
		
		log.debug("cache not contains sender["+key+"], create new sender!");
		// Called outside the lock so creation does not block other callers; returns null when
		// SenderFactory fails.
		return resourceFactory.newSender(serverAddress, queueName);
	}
	
	public void putCache(Sender sender){
		String key = createKey(sender);
		
		synchronized(senderCache){
			
			// A count at or over cacheSize hands the entry to the strategy. curCacheSize is left
			// unchanged on that path.
			if(curCacheSize.get() >= cacheSize){
				log.debug("put sender["+key+"] to cache, but cache is full, use replace strategy.");
				strategy.replace(senderCache, new SenderResourceObject(key,sender,System.currentTimeMillis()));
			}else{
				LinkedList<SenderResourceObject> senders = senderCache.get(key);
				if(senders == null){
					senders = new LinkedList<SenderResourceObject>();
					senderCache.put(key, senders);
				}
				
				log.debug("put sender["+key+"] to cache");
				senders.add(new SenderResourceObject(key,sender,System.currentTimeMillis()));
				curCacheSize.incrementAndGet();
			}
		}
	}
	
	private String createKey(Sender sender){
		URI uri = sender.getServerURI();
		String queueName = sender.getQueueName();
		return uri.toString()+queueName;
	}
	
	public int getSenderCountByQueue(URI serverAddress,String queueName){
		String key = serverAddress.toString()+queueName;
		synchronized(senderCache){
			if(senderCache.containsKey(key)){
				LinkedList<SenderResourceObject> senders = senderCache.get(key);
				return senders.size();
			}else return 0;
		}
	}

	public int getCurCacheSize() {
		return curCacheSize.get();
	}

	public int getCacheSize() {
		return cacheSize;
	}

	/**
	 * A new limit applies from the next putCache; lowering it below the current count sends every
	 * later return to the strategy because of the >= check.
	 */
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
	
	
}
