/*
 * Holds a queue's in-memory persistence indexes, the file location and the state of each stored
 * message, both keyed by message ID. It also creates the queue's FilesManager. Locations are
 * stored with each ID wrapped in a new Key on every put, get and remove, while the state calls
 * pass the raw array to StatesMap. finish is the only method here that changes a state: it turns
 * SAVE into OVER.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.persistent.interfaces.States;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 * Title: PersistentManager
 * </p>
 * <p>
 * Description: 负责管理持久消息存储文件之间的关系
 * </p>
 */
public class PersistentManager {
	
    private static final int DEFAULT_MESSAGE_COUNT = 100;
    
    private static final int DEFAULT_PERSISTENT_FILE_COUNT = 10;
    
    private static MyLog log =
    		MyLogHelper.getFactory().getLog(PersistentManager.class);

    private int file_count = DEFAULT_PERSISTENT_FILE_COUNT;

    private FilesManager fileManager;

    private int message_limit = DEFAULT_MESSAGE_COUNT;

    private Map<Key, Location> offsets = new Hashtable<Key, Location>();

    private StatesMap states = new StatesMap();

    public PersistentManager(String queueName, int fileCount, long messageLimit) {
        // Building the FilesManager creates the queue's data files and journal files right away.
        fileManager = new FilesManager(queueName, fileCount, messageLimit);
    }

    public void addOffset(byte[] messageID, Location location) {
        offsets.put(new Key(messageID), location);
    }

    public void addState(byte[] messageID) {
        states.put(messageID,States.SAVE_STATE);
    }

    public void finish(byte[] messageID){
        // Only an ID whose state is SAVE is moved to OVER; any other state is left unchanged.
        if(states.get(messageID) == States.SAVE_STATE)
            states.put(messageID,States.OVER_STATE);
    }
    
    public FilesManager getFilesManager() {
        return fileManager;
    }
    
    public Location getLocation(byte[] messageID) {
        return offsets.get(new Key(messageID));
    }

    public Byte getState(byte[] messageID) {
       return states.get(messageID);
    }

    public StatesMap getStates(){
       return this.states;
    }

    public void removeOffset(byte[] messageID) {
        // After this, getLocation returns null for the ID.
        offsets.remove(new Key(messageID));
    }

    public void removeState(byte[] messageID) {
        // After this, queryMessageState reports NO_INFO for the ID.
        states.remove(messageID);
    }

}
