package com.dc.messageserver.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池工厂，线程池的任务队列有界
 */
public class BoundedExecutors {

	/**
	 * A pool of a fixed number of threads whose task queue holds at most queueBound tasks.
	 * 
	 * @param directlyRun
	 *            true: a task that does not fit is handed to DirectlyRunExecutionHandler, which
	 *            runs it and makes the caller wait for it; false: it is rejected with
	 *            RejectedExecutionException
	 */
	public static ExecutorService newFixedThreadPool(int nThreads,
			int queueBound, boolean directlyRun, ThreadFactory threadFactory) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(nThreads,
				nThreads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(queueBound), threadFactory);
		if (directlyRun) {
			executor.setRejectedExecutionHandler(new DirectlyRunExecutionHandler());
		}
		return executor;
	}
}
