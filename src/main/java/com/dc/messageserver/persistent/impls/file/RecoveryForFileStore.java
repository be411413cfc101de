package com.dc.messageserver.persistent.impls.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.interfaces.Recovery;
import com.dc.messageserver.persistent.interfaces.States;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings back the undelivered messages a queue left in the files of an earlier run. The files
 * present when this object is built, except those of the queue's current store, are the old
 * ones. run() loads the newest old states file, marks the IDs of the old journals delivered,
 * dispatches every other message of the old data files to the queue again (which stores it
 * under a new ID) and then deletes the old files.
 */
public class RecoveryForFileStore implements Recovery {
	private static MyLog log = MyLogHelper.getFactory().getLog(RecoveryForFileStore.class);

	private final Queue queue;
	private final String brokerName;
	private final List<String> dataFiles = new ArrayList<String>();
	private final List<String> journalFiles = new ArrayList<String>();
	private final List<String> statesFiles = new ArrayList<String>();

	public RecoveryForFileStore(Queue queue, String brokerName) throws ConfigurationException {
		this.queue = queue;
		this.brokerName = brokerName;
		String queueName = queue.getQueueName();
		FilesManager filesManager = FilePersistentStore.getPersistent(queueName, brokerName)
				.getPManager().getFilesManager();
		Set<String> current = new HashSet<String>(filesManager.getPersistentFileList());
		current.addAll(filesManager.getJournalManager().getJournalFileNames());
		current.add(filesManager.getStatesFileName());
		File[] files = PersistentConf.getDirectory(brokerName, queueName).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (current.contains(name) || !files[i].isFile())
				continue;
			if (name.startsWith("data_"))
				dataFiles.add(name);
			else if (name.startsWith("journal_"))
				journalFiles.add(name);
			else if (name.startsWith("statesFile_"))
				statesFiles.add(name);
		}
		// by the creation time at the end of the name
		Comparator<String> byTime = new Comparator<String>() {
			public int compare(String a, String b) {
				return Long.valueOf(time(a)).compareTo(Long.valueOf(time(b)));
			}
		};
		Collections.sort(dataFiles, byTime);
		Collections.sort(statesFiles, byTime);
	}

	private static long time(String fileName) {
		try {
			return Long.parseLong(fileName.substring(fileName.lastIndexOf('_') + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void run() {
		try {
			String queueName = queue.getQueueName();
			StatesMap states = new StatesMap();
			if (!statesFiles.isEmpty()) {
				String name = statesFiles.get(statesFiles.size() - 1);
				List<byte[]> snapshots = reader(name).readAll();
				if (!snapshots.isEmpty())
					states = new StatesMap(snapshots.get(snapshots.size() - 1));
			}
			for (String name : journalFiles) {
				for (byte[] id : reader(name).readAll()) {
					states.put(id, States.OVER_STATE);
				}
			}
			int count = 0;
			for (String name : dataFiles) {
				for (byte[] record : reader(name).readAll()) {
					try {
						PersistentMessageImpl pMessage = new PersistentMessageImpl(record);
						if (states.get(pMessage.getMessageID()) == States.OVER_STATE)
							continue;
						MessageWithSenderInfo message = pMessage.getMessageWithSenderInfo();
						// a full queue would refuse the message
						while (queue.isQueueFull()) {
							Thread.sleep(100);
						}
						queue.dispatch(message);
						count++;
					} catch (Exception e) {
						log.error("recover a message of file " + name + " failed...", e);
					}
				}
			}
			List<String> old = new ArrayList<String>(dataFiles);
			old.addAll(journalFiles);
			old.addAll(statesFiles);
			for (String name : old) {
				reader(name).desotry();
			}
			if (log.isInfoEnabled()) {
				log.info("recover " + count + " messages of queue " + queueName + " finished...");
			}
		} catch (Throwable e) {
			log.error("recover queue " + queue.getQueueName() + " failed...", e);
		}
	}

	private MessageNIOReader reader(String fileName) {
		return new MessageNIOReader(fileName, brokerName, queue.getQueueName());
	}
}
