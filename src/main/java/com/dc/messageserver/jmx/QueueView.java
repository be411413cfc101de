/*
 * Wraps one live Queue and reads every attribute from it at call time, so values follow the queue
 * instead of a snapshot. Depth and fullness come from the queue's processor and state, receiver
 * counts come from its register info, and the rest come from the QueueBean settings it was built
 * with.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.Queue;

import java.util.Map;

/**
 * Read-only view of a queue, registered under "queue_" + its name.
 */
public class QueueView implements QueueViewMBean {

	private Queue queue;

	public QueueView(Queue queue) {
		this.queue = queue;
	}

	public String getName() {
		return queue.getQueueName();
	}

	public int getDepth() {
		// Depth is the size of the processor's message list at the moment of the call.
		return queue.getProcessor().getQueueMessageList().size();
	}

	public boolean isFull() {
		return queue.isQueueFull();
	}

	public int getReceiverCount() {
		return queue.getQueueRegisterInfo().getReceiverCount();
	}

	public Map<String, Integer> getReceiverCountWithSelector() {
		return queue.getQueueRegisterInfo().getReceiverCountWithSelector();
	}

	public String getConnector() {
		return queue.getInfo().getConnector();
	}

	public long getMaxdepth() {
		return queue.getInfo().getMaxdepth();
	}

	public long getMaxlength() {
		return queue.getInfo().getMaxlength();
	}

	public int getTransferThreadPool() {
		return queue.getInfo().getTransferThreadPool();
	}

	public boolean isPersistence() {
		return queue.getInfo().isPersistence();
	}

	public String getPersistenceName() {
		return queue.getInfo().getPersistenceName();
	}

	public long getTimeOut() {
		return queue.getInfo().getTimeOut();
	}

	public String getTimeoutProcessorName() {
		return queue.getInfo().getTimeoutprocessorname();
	}
}
