/*
 * Stand-in for the ESB container's NoRouterConsumerListener (com.dc.esb.container.router
 * .noroutermode), which is not available: a thread that takes each message from one in-process
 * queue and hands it to a handler on an executor.
 */
package com.dc.esb.container.router.noroutermode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.noroutermode.console.BlockingQueueAgent;
import com.dcfs.interfaces.esb.client.MemoryRouterIServiceHandler;

import java.util.concurrent.ExecutorService;

public class NoRouterConsumerListener extends Thread {
	private static MyLog log = MyLogHelper.getFactory().getLog(NoRouterConsumerListener.class);
	private BlockingQueueAgent<InnerMessage> agent;
	private ExecutorService executor;
	private MemoryRouterIServiceHandler handler;

	/**
	 * The boolean is false at the only call site; its meaning is not known and it is not used.
	 * The thread is a daemon, so it does not keep the JVM alive.
	 */
	public NoRouterConsumerListener(BlockingQueueAgent<InnerMessage> agent, ExecutorService executor,
			MemoryRouterIServiceHandler handler, boolean flag) {
		super("NoRouterConsumerListener");
		this.agent = agent;
		this.executor = executor;
		this.handler = handler;
		setDaemon(true);
	}

	/**
	 * Takes messages until interrupted. Each goes to handler.dispatch(String, Object, Properties)
	 * as the InnerMessage itself.
	 */
	public void run() {
		while (true) {
			final InnerMessage msg;
			try {
				msg = agent.getQueue().take();
			} catch (InterruptedException e) {
				break;
			}
			try {
				executor.execute(new Runnable() {
					public void run() {
						try {
							handler.dispatch(msg.getServiceName(), msg, msg.getAppHeaders());
						} catch (Throwable e) {
							log.error("dispatch in-process message failed", e);
						}
					}
				});
			} catch (Throwable e) {
				log.error("hand in-process message to executor failed", e);
			}
		}
	}
}
