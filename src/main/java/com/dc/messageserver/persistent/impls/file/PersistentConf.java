/*
 * Resolves a queue's persistence settings from the global Config by going from the broker name, to
 * the queue within that broker, to the persistence entry the queue names. A missing link at any
 * step, or a configured count of zero or less, falls back to the defaults. getDirectory needs no
 * config and only builds, and creates if needed, the per-queue data path.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.PersistenceBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.File;

/**
 * Persistence settings of a queue, read from the persistence entry its config names. A queue
 * without one gets 10 files of 100 messages.
 */
public class PersistentConf {

	private static final int DEFAULT_FILE_COUNT = 10;

	private static final int DEFAULT_MESSAGE_LIMIT = 100;

	/**
	 * Returns null when the broker, the queue or the queue's persistence name is absent, or when
	 * no persistence entry matches that name.
	 */
	private static PersistenceBean getPersistence(String brokerName, String queueName)
			throws ConfigurationException {
		BrokerBean broker = Config.getInstance().getBrokerByName(brokerName);
		QueueBean queue = broker == null ? null : broker.getQueueByName(queueName);
		if (queue == null || queue.getPersistenceName() == null)
			return null;
		return broker.getPersistenceByName(queue.getPersistenceName());
	}

	public static int getFileCount(String brokerName, String queueName) throws ConfigurationException {
		PersistenceBean persistence = getPersistence(brokerName, queueName);
		// For example, a filecount of 0 yields 10, the same as having no persistence entry.
		if (persistence == null || persistence.getFilecount() <= 0)
			return DEFAULT_FILE_COUNT;
		return persistence.getFilecount();
	}

	public static int getMessageLimit(String brokerName, String queueName) throws ConfigurationException {
		PersistenceBean persistence = getPersistence(brokerName, queueName);
		if (persistence == null || persistence.getMessagelimit() <= 0)
			return DEFAULT_MESSAGE_LIMIT;
		return persistence.getMessagelimit();
	}

	/**
	 * The directory of a queue's files, <user.dir>/data/<broker>/<queue>, created if missing.
	 */
	public static File getDirectory(String brokerName, String queueName) {
		// For example, broker b1 and queue q1 with user.dir /srv give /srv/data/b1/q1.
		File dir = new File(System.getProperty("user.dir"), "data" + File.separator + brokerName
				+ File.separator + queueName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
