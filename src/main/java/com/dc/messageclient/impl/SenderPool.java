/*
 * Keeps a fixed number of senders for one queue in a blocking queue, all created up front through
 * session.createSender. getSender blocks until one is free and releaseSender hands it back.
 * Construction fails, after logging, if creating any sender throws.
 */
package com.dc.messageclient.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SenderPool {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			SenderPool.class);
	private static final int DEFAULT_POOL_SIZE = 10;
	private String queueName;
	private Session session;
	/**
	 * A size of zero or less falls back to DEFAULT_POOL_SIZE, so the pool always holds at least
	 * one sender.
	 */
	private int poolSize = DEFAULT_POOL_SIZE;

	/**
	 * Unbounded, so releaseSender does not block; releasing a sender twice or one not taken from
	 * here grows the pool past poolSize.
	 */
	BlockingQueue<Sender> freeSenders = new LinkedBlockingQueue<Sender>();

	public SenderPool(String queueName, Session session, int size) throws IOException,
			URISyntaxException, ServerException {
		super();
		this.queueName = queueName;
		this.session = session;
		if (size > 0)
			this.poolSize = size;
		try {
			initSenders();
		} catch (Exception e) {
			log.error("init sender pool error.");
			e.printStackTrace();
			// The caught exception is rethrown unchanged, so callers see the original IOException,
			// URISyntaxException or ServerException.
			throw e;
		}
	}

	public SenderPool(String queueName, Session session) throws IOException,
			URISyntaxException, ServerException {
		this(queueName, session, DEFAULT_POOL_SIZE);
	}

	private void initSenders() throws IOException, URISyntaxException,
			ServerException {
		for (int i = 0; i < poolSize; i++) {
			Sender sender = session.createSender(queueName);
			freeSenders.add(sender);
			if (log.isDebugEnabled()) {
				log.debug("create sender finish for sequence " + i);
			}
		}
	}

	public Sender getSender() {
		if (log.isDebugEnabled()) {
			log.debug("pool size before get = " + freeSenders.size());
		}
		Sender sender = null;
		try {
			// Blocks while every sender is checked out; returns null if interrupted.
			sender = freeSenders.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return sender;
	}

	public void releaseSender(Sender sender) {
		try {
			freeSenders.put(sender);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
