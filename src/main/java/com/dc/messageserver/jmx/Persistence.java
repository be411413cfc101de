/*
 * Answers management queries about persistent queues from two sources: the broker's configuration
 * for which queues are persistent and what persistence type they use, and the running queue for
 * the names of its files. The three file getters share getFilesManager, which walks from the live
 * queue through its PersistentMessageProcessorImpl and FilePersistentStore to the FilesManager.
 * When any link in that chain is missing, they return an empty array or null instead of throwing.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.PersistenceBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.persistent.impls.PersistentMessageProcessorImpl;
import com.dc.messageserver.persistent.impls.file.FilePersistentStore;
import com.dc.messageserver.persistent.impls.file.FilesManager;
import com.dc.messageserver.persistent.interfaces.PersistentStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read-only listing of the files of each persistent queue. Only the "file" type keeps files.
 */
public class Persistence implements PersistenceMBean {

	public String[] getPersistentQueues() {
		List<String> names = new ArrayList<String>();
		// The names are the keys of the configured queue map, so a queue is listed from its
		// configuration whether or not it is running.
		for (Map.Entry<String, QueueBean> entry : ServerManager.getBrokerBean().getQueues().entrySet()) {
			if (entry.getValue().isPersistence()) {
				names.add(entry.getKey());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public String getPersistenceType(String queueName) {
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		QueueBean info = brokerBean.getQueueByName(queueName);
		// An unknown queue and a non-persistent queue both yield null, and so does a persistence
		// name that matches no persistence entry.
		if (info == null || !info.isPersistence()) {
			return null;
		}
		PersistenceBean persistence = brokerBean.getPersistenceByName(info.getPersistenceName());
		return persistence == null ? null : persistence.getType();
	}

	public String[] getDataFiles(String queueName) throws Exception {
		FilesManager files = getFilesManager(queueName);
		// An empty array instead of null tells a client that the queue keeps no files.
		return files == null ? new String[0] : files.getPersistentFileList().toArray(new String[0]);
	}

	public String getStatesFile(String queueName) throws Exception {
		FilesManager files = getFilesManager(queueName);
		return files == null ? null : files.getStatesFileName();
	}

	public String[] getJournalFiles(String queueName) throws Exception {
		FilesManager files = getFilesManager(queueName);
		return files == null ? new String[0] : files.getJournalManager().getJournalFileNames().toArray(new String[0]);
	}

	/**
	 * Null when the queue does not exist or keeps no files.
	 */
	private FilesManager getFilesManager(String queueName) throws Exception {
		Queue queue = ServerManager.instance().getQueue(queueName);
		// A queue whose processor is not the persistent one stores no messages on disk, so there
		// are no files to report.
		if (queue == null || !(queue.getProcessor() instanceof PersistentMessageProcessorImpl)) {
			return null;
		}
		PersistentStore store = ((PersistentMessageProcessorImpl) queue.getProcessor()).getStore();
		if (!(store instanceof FilePersistentStore)) {
			return null;
		}
		return ((FilePersistentStore) store).getPManager().getFilesManager();
	}
}
