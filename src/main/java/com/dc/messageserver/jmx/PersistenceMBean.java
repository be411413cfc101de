package com.dc.messageserver.jmx;

/**
 * Files behind the persistent queues.
 */
public interface PersistenceMBean {

	/**
	 * Names of the queues that are configured as persistent.
	 */
	String[] getPersistentQueues();

	/**
	 * Type of the persistence the queue uses, e.g. "file".
	 */
	String getPersistenceType(String queueName);

	/**
	 * Message data files of the queue: full ones waiting to be scanned first, then writable ones.
	 */
	String[] getDataFiles(String queueName) throws Exception;

	/**
	 * Null until the first state of the queue has been saved.
	 */
	String getStatesFile(String queueName) throws Exception;

	/**
	 * Main journal first, then the backup journal.
	 */
	String[] getJournalFiles(String queueName) throws Exception;
}
