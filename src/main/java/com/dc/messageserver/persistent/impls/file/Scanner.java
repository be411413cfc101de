package com.dc.messageserver.persistent.impls.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.persistent.interfaces.NIOReader;
import com.dc.messageserver.persistent.interfaces.States;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cleans the files of one queue. Every second it takes the full data files; a file whose
 * messages are all delivered (or unknown) is deleted and its states and offsets dropped, the
 * others are given back. A file is judged only from the round after it was first seen, so the
 * store that filled it has recorded the state of its last message. Every minute the journals
 * are switched, the states saved and the old journal destroyed.
 */
public class Scanner extends Thread {
	private static MyLog log = MyLogHelper.getFactory().getLog(Scanner.class);

	private static final long INTERVAL = 1000;

	private static final int ROUNDS_PER_JOURNAL = 60;

	private final FilePersistentStore store;

	private final Set<NIOReader> seen = new HashSet<NIOReader>();

	private volatile boolean stoped = false;

	public Scanner(String queueName, String brokerName) throws ConfigurationException {
		this.store = FilePersistentStore.getPersistent(queueName, brokerName);
		setDaemon(true);
	}

	public void stopScanner() {
		stoped = true;
	}

	public void run() {
		int round = 0;
		while (!stoped) {
			try {
				Thread.sleep(INTERVAL);
				scanFiles();
				if (++round % ROUNDS_PER_JOURNAL == 0) {
					JournalFileManager journals = store.getPManager().getFilesManager().getJournalManager();
					journals.switchWriter();
					store.saveStates();
					journals.recycle();
				}
			} catch (Throwable e) {
				log.error("scan persistent files failed...", e);
			}
		}
	}

	private void scanFiles() {
		PersistentManager pManager = store.getPManager();
		FilesManager filesManager = pManager.getFilesManager();
		List<NIOReader> readers = new ArrayList<NIOReader>();
		NIOReader reader;
		while ((reader = filesManager.getPersistentReader()) != null) {
			readers.add(reader);
		}
		for (NIOReader r : readers) {
			List<byte[]> ids = null;
			if (seen.contains(r)) {
				ids = delivered(r);
			} else {
				seen.add(r);
			}
			if (ids == null) {
				filesManager.releasePersistentReader(r);
				continue;
			}
			try {
				filesManager.deleteReader(r);
			} catch (Throwable e) {
				log.error("delete persistent file " + r.getFileName() + " failed...", e);
			}
			seen.remove(r);
			for (byte[] id : ids) {
				pManager.removeState(id);
				pManager.removeOffset(id);
			}
			if (log.isDebugEnabled()) {
				log.debug("recycle persistent file " + r.getFileName() + " finished...");
			}
		}
	}

	/**
	 * @return the IDs of the file when none of them is still waiting, else null
	 */
	private List<byte[]> delivered(NIOReader reader) {
		List<byte[]> ids = new ArrayList<byte[]>();
		try {
			for (byte[] record : reader.readAll()) {
				byte[] id = new PersistentMessageImpl(record).getMessageID();
				if (store.queryMessageState(id) == States.SAVE_STATE.byteValue())
					return null;
				ids.add(id);
			}
		} catch (Exception e) {
			log.error("read persistent file " + reader.getFileName() + " failed...", e);
			return null;
		}
		return ids;
	}
}
