/*
 * Stand-in for the ESB container's SharedQueueManager (com.dc.esb.container.router.noroutermode),
 * which is not available: one set of in-process queues per name, created on first use, that
 * senders and consumers in the same JVM share.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SharedQueueManager {
	/**
	 * Queues in each set. Senders spread messages over them in turn, and each gets its own
	 * consumer thread.
	 */
	private static final int QUEUES_PER_NAME = 4;
	private static SharedQueueManager instance = new SharedQueueManager();
	private final ConcurrentMap<String, CircleLinked<BlockingQueueAgent<InnerMessage>>> sets = new ConcurrentHashMap<String, CircleLinked<BlockingQueueAgent<InnerMessage>>>();

	public static SharedQueueManager getInstance() {
		return instance;
	}

	/**
	 * The set of queues for name, created on the first call for that name.
	 */
	public CircleLinked<BlockingQueueAgent<InnerMessage>> getMemoryQSetWithName(String name) {
		CircleLinked<BlockingQueueAgent<InnerMessage>> set = sets.get(name);
		if (set == null) {
			synchronized (this) {
				set = sets.get(name);
				if (set == null) {
					set = new CircleLinked<BlockingQueueAgent<InnerMessage>>();
					for (int i = 0; i < QUEUES_PER_NAME; i++) {
						set.add(new BlockingQueueAgent<InnerMessage>());
					}
					sets.put(name, set);
				}
			}
		}
		return set;
	}

	/**
	 * One queue of the set for name, the next in turn.
	 */
	public BlockingQueueAgent<InnerMessage> getMemoryQWithName(String name) {
		return getMemoryQSetWithName(name).next();
	}
}
