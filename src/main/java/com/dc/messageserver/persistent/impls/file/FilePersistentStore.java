/*
 * Keeps one file-backed message store per queue name, created on first request and held in a
 * static table. store serialises a message into a pooled data-file writer and records the
 * message's location and SAVE state in the PersistentManager; getMessage reads it back through
 * that location. journal appends an ID to the current journal file, updateState turns SAVE into
 * OVER, and saveStates writes the whole state map to the states file. The PersistentManager built
 * in the constructor owns the files, locations and states that these methods share. startScanner
 * and stopScanner start and stop a background Scanner thread for the queue.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.persistent.interfaces.NIOWriter;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;
import com.dc.messageserver.persistent.interfaces.PersistentStore;
import com.dc.messageserver.persistent.interfaces.States;

import java.io.IOException;
import java.util.Hashtable;

public class FilePersistentStore implements PersistentStore {
   
    private static MyLog logger = MyLogHelper.getFactory().getLog(FilePersistentStore.class);
    
    /**
     * Maps state bytes to names, used only for the debug message in queryMessageState.
     */
    private static final Hashtable<Byte, String> messageState = new Hashtable<Byte, String>();
    private Scanner scanner;

    static{
        messageState.put(States.OVER_STATE,"over");
        messageState.put(States.SAVE_STATE,"save");
    }
    
    private static Hashtable<String, FilePersistentStore> persistents = new Hashtable<String, FilePersistentStore>();
    
    public static FilePersistentStore getPersistent(String queueName,String brokerName) throws ConfigurationException {
        FilePersistentStore store = null;
        
        // Fast path without the class lock; each Hashtable method is synchronized on its own.
        if (persistents.containsKey(queueName)) {
            return persistents.get(queueName);
        }
        
        // The name is checked again under the class lock so two first callers for one queue build
        // only one store, and the caller that did not build it gets it from the table. The broker
        // name is not part of the key, so a later call with another broker still gets the first
        // store.
        if (!persistents.containsKey(queueName)) {
            synchronized (FilePersistentStore.class) {
                if (!persistents.containsKey(queueName)) {
                    store = new FilePersistentStore(queueName,brokerName);
                    persistents.put(queueName,store);
                }//if end
            }//sync end
        }//if end
        
        return persistents.get(queueName);
    }//getPersistent end

    private NIOWriter journalWriter;
    private PersistentManager pManager;
    JournalFileManager journalManager;

    private String queueName;
    private String brokerName;

    private FilePersistentStore(String queueName,String brokerName) throws ConfigurationException {
        this.queueName = queueName;
        this.brokerName = brokerName;
        // In a new instance pManager is always null, so each store builds its own
        // PersistentManager, which creates the queue's data and journal files.
        if (this.pManager == null) {
            this.pManager = new PersistentManager(queueName, PersistentConf
                    .getFileCount(brokerName,queueName), PersistentConf
                    .getMessageLimit(brokerName,queueName));
        }//if  end
        this.journalManager = pManager.getFilesManager().getJournalManager();
        
        // getPersistent later puts this same instance again under the same key.
        persistents.put(queueName,this);
    }//FilePersistentStore end

    public MessageWithSenderInfo getMessage(byte[] messageID) {
        MessageWithSenderInfo message = null;
        // Uses the location that store recorded for this ID: the writer used and the offset its
        // write returned.
        Location location = pManager.getLocation(messageID);
        try {
            byte[] bytes = location.getReader().read(location.getOffset());
            message = new PersistentMessageImpl(bytes).getMessageWithSenderInfo();
        } catch (IOException e) {
            // A read failure is logged and null is returned instead of a message.
            logger.error("Get message with ID " + messageID + " failed...",e);
        }
        return message;
    }
    
    public PersistentManager getPManager(){
        return this.pManager;
    }
    
    public void journal(byte[] messageID) {
       // getWriter counts this caller as a holder of the current journal; the payBackWriter call
       // in finally lowers that count on success and on failure alike, which lets
       // JournalFileManager.recycle finish.
       NIOWriter writer = this.journalManager.getWriter();
       try { 
           writer.write(messageID);                  
       } catch (IOException e) {
           // a failed journal write is skipped
           return;
       }finally{
           this.journalManager.payBackWriter(writer);
       }
    }

    public byte queryMessageState(byte[] messageID) {
        // Null means the ID was never stored here or its state was removed; it is reported as
        // NO_INFO.
        Byte state = pManager.getState(messageID);
        if(logger.isDebugEnabled()){
            logger.debug("The state of message with ID " + messageID + " is "
                    + (state == null ? null : messageState.get(state)));
        }
        if (state != null)
            return state.byteValue();
        return States.NO_INFO;
    }

    public void saveStates() throws IOException {
        // The entire state map is serialised on each call, not only the entry that changed.
        StatesMap states = this.pManager.getStates();
        NIOWriter writer = this.pManager.getFilesManager().getStatesWriter();
        writer.write(states.getBytes());
        if (logger.isDebugEnabled()) {
            logger.debug("save states to stateFiles successfully...");
        }
    }

    public void startScanner() throws ConfigurationException {
        // Each call creates and starts a new Scanner thread named after the queue.
        this.scanner = new Scanner(queueName,brokerName);
        this.scanner.setName("scanner persistent thread for " + queueName);
        this.scanner.start();
    }

    /**
     * Order: write the bytes, record the SAVE state and the file location, then hand the writer
     * back. A writer that became full is not returned to the pool. A failed write hands the writer
     * back before the exception goes on.
     */
    public byte[] store(final MessageWithSenderInfo message) throws IOException {
        final PersistentMessage pMessage = new PersistentMessageImpl(message);
        byte[] messageID = pMessage.getMessageID();
        FilesManager filesManager = pManager.getFilesManager();
        final NIOWriter persistentWriter = filesManager.getPersistentWriter();
        int offset;
        try {
            offset = persistentWriter.write(pMessage.getBytes());
        } catch (IOException e) {
            filesManager.releasePersistentWriter(persistentWriter);
            throw e;
        }
        // Location and state are recorded only after the write succeeds, so a failed write leaves
        // no entry for the ID.
        pManager.addState(messageID);
        Location location = new Location(persistentWriter,offset);
        pManager.addOffset(messageID,location);
        pManager.getStates().put(messageID,States.SAVE_STATE);
        filesManager.releasePersistentWriter(persistentWriter);
        
        if(logger.isDebugEnabled()) logger.debug("store a message successfully...");      
        
        return messageID;
    }

    public void updateState(byte[] messageID) {
        // finish changes the state only when it is SAVE.
        pManager.finish(messageID);
    }
    public void stopScanner(){
        // scanner is set only by startScanner, so that must have run first.
        this.scanner.stopScanner();
    }
}
