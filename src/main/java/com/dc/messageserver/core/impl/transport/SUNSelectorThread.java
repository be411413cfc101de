/*
 * Selector loop variant used when the JVM vendor does not contain "IBM". It has the same fixed
 * worker pool and the same read handoff as the IBM variant: interest is cleared, a pool thread
 * reads, then OP_READ is restored. Unlike the IBM variant, enable sets interestOps directly and
 * then wakes the selector so the next select uses the new interest, without the isRegistered
 * handshake.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.Transport;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SUNSelectorThread extends SelectorThread {
	/** 处理异步业务线程池 */
	private ExecutorService threadPool;

	SUNSelectorThread(Selector selector) {
		super(selector);
		// Default pool size is 20, kept whenever reading the broker setting throws.
		int poolSize = 20;
		try {
			poolSize = ServerManager.getBrokerBean().getSelectorThreadPoolSize();
		} catch (Exception e) {
		}
		
		this.threadPool = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
			ThreadGroup tg = new ThreadGroup("pool-SUNSelectorThread");
			int count = 0;
			
			public Thread newThread(Runnable r) {  
                return new Thread(tg, r, "pool-SUNSelectorThread-" + count++);
			}
		});
		
		if (logger.isInfoEnabled()) {
			logger.info(
					"create selectorThread for sun jdk finish,"
							+ "the threadpool size is " + poolSize);
		}
	}

	private static MyLog logger = MyLogHelper.getFactory().getLog(SUNSelectorThread.class);

	/**
	 * The worker pool ends with the selector, letting reads already under way finish.
	 */
	@Override
	public void stop() throws ServerException {
		super.stop();
		threadPool.shutdown();
	}

	@Override
	protected void enable(SelectionKey key, int opt) {
		if (key.isValid()) {
			synchronized (key) {
				if (key.isValid()) {
					// Interest is changed under the key's lock, the same lock run and disable
					// hold, and the wakeup that follows makes a blocked select pick up the new
					// interest.
					key.interestOps(opt);

					selector.wakeup();
				}
			}
		}
	}

	@Override
	protected void dealTcpTransport(final SelectionKey key) {
		final Transport transport = (Transport) key.attachment();

		disable(key);
		threadPool.execute(new Runnable() {
			public void run() {
				try {
					// 读取传输过来的数据
					transport.readMessage();
					// If readMessage throws, only the error is logged and the key keeps interest
					// 0.
					enable(key, SelectionKey.OP_READ);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		});
	}
}
