/*
 * Process-wide registry that starts consumer listeners for a named set of shared memory queues,
 * once per name. createNRCL looks up the queue set by name, starts one NoRouterConsumerListener
 * per queue and records the name, so later calls for it do nothing.
 */
package com.dc.messageserver.core.impl.memory;

import com.dc.esb.container.router.noroutermode.CircleLinked;
import com.dc.esb.container.router.noroutermode.InnerMessage;
import com.dc.esb.container.router.noroutermode.NoRouterConsumerListener;
import com.dc.esb.container.router.noroutermode.SharedQueueManager;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dcfs.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class MemoryQNRLisManager {

	private List<String> names = new LinkedList<String>();
	private static MemoryQNRLisManager instance = new MemoryQNRLisManager();

	public static MemoryQNRLisManager getInstance() {
		return instance;
	}

	public boolean exist(String name) {
		return names.contains(name);
	}

	public void createNRCL(String name, ExecutorService executor,
			MemoryRouterIServiceHandler handler) {

		if (!exist(name)) {
			synchronized (this) {
				// Checked again inside the lock so two threads racing on the same new name start
				// only one set of listeners.
				if (!exist(name)) {
					CircleLinked<BlockingQueueAgent<InnerMessage>> circle = SharedQueueManager
							.getInstance().getMemoryQSetWithName(name);
					// Calls next() getSize() times, starting one listener per call; all of them
					// share the given executor and handler.
					for (int i = 0; i < circle.getSize(); i++) {
						BlockingQueueAgent<InnerMessage> next = circle.next();
						NoRouterConsumerListener noRouterConsumerListener = new NoRouterConsumerListener(
								next, executor, handler, false);
						noRouterConsumerListener.start();
					}

					names.add(name);
				}
			}
		}
	}

}
