package com.dc.messageserver.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 描述信息:thread pool executor over flow handler
 */
public class DirectlyRunExecutionHandler implements RejectedExecutionHandler {
    private final static MyLog log = MyLogHelper.getFactory().getLog(DirectlyRunExecutionHandler.class);
    // default wait 3s
    private static int _defaultWaitTime = 3000;
    // default thread pool size
    private static int _defaultRejPoolSize = 10;
    private int waitTime = _defaultWaitTime;
    private int poolSize = _defaultRejPoolSize;

    private ExecutorService rejExec = null;

    /**
     * Completion flag shared by the worker and the waiting caller. It lets the caller skip the
     * wait when the task finished before the caller took the lock.
     */
    private class Notifier {
        boolean ready = false;

        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }
    }

    private class RejectedExecute implements Runnable {
        Runnable r = null;
        Notifier lock = null;

        public RejectedExecute(Runnable r, Notifier lock) {
            this.r = r;
            this.lock = lock;
        }

        public void run() {
            if (r != null) {
                try {
                    r.run();
                } finally {
                    // This runs whether or not the task throws, so the waiting caller is always
                    // released.
                    if (lock != null) {
                        lock.setReady(true);
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        }
    }

    /**
     * Uses the default wait of 3000 ms.
     */
    public DirectlyRunExecutionHandler() {
    }

    /**
     * Creates an instance of <tt>DirectlyRunExecutionHandler</tt>.
     *
     * @param waitTime the <tt>int</tt> to define the long time you should wait.<br>
     *                 If the arg equal 0, will direct run the rejected runnable.<br>
     *                 If the arg over zero, the running thread will wait the arg defined long time until the runnable finished.<br>
     *                 The arg can not be negative.
     */
    public DirectlyRunExecutionHandler(int waitTime) {
        // Zero is accepted and means the rejected task runs in the calling thread.
        if (waitTime < 0) {
            throw new IllegalArgumentException(
                    "Wait time can not be negative.");
        }
        this.waitTime = waitTime;
    }

    /**
     * Creates an instance of <tt>DirectlyRunExecutionHandler</tt>.
     *
     * @param waitTime the <tt>int</tt> to define the long time you should wait.<br>
     *                 If the arg equal 0, will direct run the rejected runnable.<br>
     *                 If the arg over zero, the running thread will wait the arg defined long time until the runnable finished.<br>
     *                 The arg can not be negative.
     * @param poolSize the <tt>int</tt> pool size.<br>
     *                 It must a positive integer.
     */
    public DirectlyRunExecutionHandler(int waitTime, int poolSize) {
        if (waitTime < 0) {
            throw new IllegalArgumentException(
                    "Wait time can not be negative.");
        }

        if (poolSize <= 0) {
            throw new IllegalArgumentException(
                    "Reject executor pool size must be positive integer!");
        }
        this.waitTime = waitTime;
        this.poolSize = poolSize;
    }

    /**
     * Called by the pool when a task cannot be queued. If the pool is shut down, the task is only
     * logged and dropped. With waitTime 0 it runs in the thread that submitted it. Otherwise it
     * runs on this handler's pool of poolSize threads and the submitter waits at most waitTime ms.
     */
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        log.warn("Thread pool and blocking queue is full, executor is over flow! Thread " + r + " is rejected!");
        log.warn("Pool size is:" + executor.getPoolSize());
        log.warn("Active count is:" + executor.getActiveCount());
        log.warn("Blocking queue size is:" + executor.getQueue().size());
        if (!executor.isShutdown()) {
            log.warn("Start calling run method directly!");
            if (waitTime == 0) {
                r.run();
            } else {
                // 被拒绝的任务用另外一个线程运行，最多等待waitTime毫秒
                Notifier lock = new Notifier();
                // The task keeps its place on the pool after the wait times out. Idle pool threads
                // end after 60 s.
                synchronized (this) {
                    if (rejExec == null) {
                        ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                                    public Thread newThread(Runnable task) {
                                        return new Thread(task, "Thread-DirectlyRunExecutionHandler");
                                    }
                                });
                        pool.allowCoreThreadTimeOut(true);
                        rejExec = pool;
                    }
                }
                rejExec.execute(new RejectedExecute(r, lock));
                synchronized (lock) {
                    // Without this check, a task that already finished and notified would leave
                    // the caller waiting the full timeout.
                    if (!lock.isReady()) {
                        try {
                            lock.wait(this.waitTime);
                        } catch (InterruptedException e) {
                            // On interrupt the caller carries on as if the wait had timed out.
                            e.printStackTrace();
                        }
                    }
                }
            }
            log.warn("Calling run method finishes!");
        }
    }
}
