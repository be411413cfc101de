/*
 * Manages a queue's data files as two pools: idle writers for files that still have room, and
 * readers for full files. The constructor creates the configured number of data files up front.
 * Callers take writers with getPersistentWriter and give them back with releasePersistentWriter.
 * When a writer reports its file full, its listener (deleteWriter) retires it, adds a replacement
 * writer and moves the file to the readable pool. Readers taken from that pool go back through
 * releasePersistentReader or are destroyed with deleteReader. The class also owns the queue's
 * JournalFileManager and creates one states-file writer on first use.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.impls.io.MessageNIOWriter;
import com.dc.messageserver.persistent.impls.io.StateNIOWriter;
import com.dc.messageserver.persistent.interfaces.FileFullListener;
import com.dc.messageserver.persistent.interfaces.NIOReader;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilesManager{

    private static MyLog logger = MyLogHelper.getFactory().getLog(FilesManager.class);

    private String brokerName;

    /**
     * Readers for full data files; every access synchronizes on the list itself.
     */
    private LinkedList<NIOReader> canbeReaded = new LinkedList<NIOReader>();

    /**
     * Idle writers with room left; guarded by its own monitor, which getPersistentWriter also
     * waits on.
     */
    private LinkedList<NIOWriter> canbeWrited = new LinkedList<NIOWriter>();

    private int defaultFilesCount;

    private long defaultMessageLimit;

    /**
     * Counter for the number in file names; it wraps to 0 once it passes defaultFilesCount.
     */
    private int fileID = 0;
    
    JournalFileManager journalManager = null;

    private String queueName;

    private String statesFileName;

    private NIOWriter stateWriter;

    FilesManager(String queueName,int filesCount,long messageLimit){
        this.queueName = queueName;
        this.brokerName = ServerManager.getBrokerBean().getBrokername();
        defaultFilesCount = filesCount;
        defaultMessageLimit = messageLimit;
        // The journal manager creates its own journal files in its constructor, before any data
        // file is made.
        journalManager = new JournalFileManager(queueName,brokerName);//manager journal files.
        init();
        if (logger.isDebugEnabled()){
            logger.debug("init file resources for queue " + queueName + " finished ...");
        }
    }

   

    private void createPerFiles() {
        // A file that fails to be created is logged and skipped, so the pool can start smaller
        // than configured; if it starts empty, getPersistentWriter waits until a writer is added.
        for (int i = 0; i < defaultFilesCount; i++) {
            try {
                createSingleWriter();
            } catch (IOException e) {
                logger.error("create persistent file failed...");
            }
        }
    }

    private void createSingleWriter() throws IOException {
        // With defaultFilesCount 3 the number runs 1, 2, 3, 0, 1, …, so numbers repeat, and the
        // millisecond timestamp is what tells such files apart.
        String fileName = "data_" + getFileSequence(defaultFilesCount) + "_" + System.currentTimeMillis();
        NIOWriter writer = new MessageNIOWriter(fileName, brokerName, queueName, (int) defaultMessageLimit);
        // when the file is full, retire its writer and create a new file
        writer.setListener(new FileFullListener() { // listener with onFull method
                    public void onFull(NIOWriter writer) {
                        try {
                            deleteWriter(writer);
                        } catch (IOException e) {
                            logger.error("create new persistent file error...",e);
                        }
                    }
                });
        synchronized (canbeWrited) {
            canbeWrited.add(writer);
            // Wakes one thread blocked in getPersistentWriter.
            canbeWrited.notify();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("create persistent file " + fileName + " successfully...");
        }
    }

    /**
     * The file's replacement writer was created when it became full (deleteWriter).
     */
    public void deleteReader(NIOReader reader) throws IOException {
        // A reader taken through getPersistentReader is no longer in the pool, and the removal
        // then does nothing.
        synchronized (canbeReaded) {
            if (canbeReaded.contains(reader)) {
                canbeReaded.remove(reader);
            }
        }

        try {
            // A destroy failure is logged here and not passed on to the caller.
            reader.desotry();
        } catch (IOException e) {
            logger.error("delete persistent file " + reader.getFileName()
                    + " failed...");
        }
    }

    private void deleteWriter(NIOWriter writer) throws IOException {
        synchronized (canbeWrited) {
            // Under the writer-pool lock, the full writer is removed and its replacement added;
            // createSingleWriter takes the same monitor again, which Java's reentrant locks allow.
            // Then the full writer's resources are released.
            canbeWrited.remove(writer);
            createSingleWriter();
            writer.releaseResource();
        }
        synchronized (canbeReaded) {
            // The retired file is reopened as a reader over the same file, broker and queue names
            // and joins the readable pool.
            canbeReaded.add(new MessageNIOReader(writer.getFileName(),writer.getBrokerName(),writer.getQueueName()));
        }
    }

    private int getFileSequence(int max) {
        int id;
        // The lock is on the class, so every FilesManager shares one lock while each has its own
        // counter.
        synchronized (FilesManager.class) {
            id = ++fileID;
        }

        // Past max, this call returns 0 and the next call returns 1.
        if (id > max) {
            synchronized (FilesManager.class) {
                fileID = 0;
                id = 0;
            }
        }

        return id;
    }

    /**
     * Readable files come first, then writable ones; a writer held by a caller is in neither pool
     * and is not listed.
     */
    public List<String> getPersistentFileList() {
        List<String> files = new ArrayList<String>();
        synchronized (canbeReaded) {
            for (int i = 0; i < canbeReaded.size(); i++) {
                NIOReader reader = canbeReaded.get(i);
                files.add(reader.getFileName());
            }
        }

        synchronized (canbeWrited) {
            for (int i = 0; i < canbeWrited.size(); i++) {
                NIOWriter writer = canbeWrited.get(i);
                files.add(writer.getFileName());
            }
        }

        return files;
    }

    /**
     * Returns null when no full file is waiting. The caller must either give the reader back
     * through releasePersistentReader or remove it with deleteReader.
     */
    public NIOReader getPersistentReader() {
        NIOReader reader = null;
        // Unlocked size check as a fast path; the size is checked again under the lock before
        // removing.
        if (canbeReaded.size() > 0) {
            synchronized (canbeReaded) {
                if (canbeReaded.size() > 0) {
                    reader = canbeReaded.removeFirst();
                }
            }
        }
        return reader;
    }

    public NIOWriter getPersistentWriter() {
        NIOWriter writer = null;
        while (true) {
            synchronized (canbeWrited) {
                // Waits while the pool is empty, until createSingleWriter or
                // releasePersistentWriter notifies; an interrupt is printed and the wait goes on.
                while (canbeWrited.size() <= 0) {
                    try {
                        canbeWrited.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                if (canbeWrited.size() > 0) {
                    writer = canbeWrited.removeFirst();
                }

                // A full writer taken from the pool is dropped, not put back, and the loop takes
                // the next one.
                if (writer == null || ((MessageNIOWriter) writer).isFull()) {
                    continue; // waiting...
                }
                break;
            } // sync end
        }

        return writer;

    }


    public String getStatesFileName() {
        return statesFileName;
    }

    NIOWriter getStatesWriter() {
        // Built once on first use; if building fails, null is returned and a later call tries
        // again under a new name.
        if (stateWriter == null) {
            statesFileName = "statesFile_" + System.currentTimeMillis();
            try {
                this.stateWriter = new StateNIOWriter(statesFileName,this.brokerName,this.queueName);
            } catch (IOException e) {
                logger.error("create states file failed ...",e);
            }
        }
        return stateWriter;
    }

    private void init() {
        createPerFiles();
    }

    public void releasePersistentReader(NIOReader reader) {
        synchronized (canbeReaded) {
            canbeReaded.addLast(reader);
        }
    }

    public void releasePersistentWriter(NIOWriter writer) {
        MessageNIOWriter msgWriter = (MessageNIOWriter) writer;

        // A full writer stays out of the pool; replacing it is left to its full-file listener.
        if(msgWriter.isFull())
            return;

        if (!msgWriter.isFull()) { // double check
            synchronized (canbeWrited) {
                // Checked again under the lock before adding, then one waiting getPersistentWriter
                // caller is woken.
                if (!msgWriter.isFull()) {
                    canbeWrited.add(writer);
                    canbeWrited.notify();
                }
            }
        }
    }
    
    public JournalFileManager getJournalManager(){
        return journalManager;
    }
}
