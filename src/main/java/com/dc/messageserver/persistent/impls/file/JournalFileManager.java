package com.dc.messageserver.persistent.impls.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.persistent.impls.io.JournalNIOWriter;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a main journal in use and a prepared backup. mainCount counts threads that hold main, and
 * tempCount counts threads that still hold the journal that was switched out.
 */
public class JournalFileManager {
    private final static MyLog logger = MyLogHelper.getFactory().getLog(JournalFileManager.class);
    private String brokerName;
    private String queueName;
    private int fileID = 0;
    private NIOWriter mainWriter;
    private NIOWriter bakWriter;
    private NIOWriter tempWriter;

    public JournalFileManager(String queueName, String brokerName) {
        this.brokerName = brokerName;
        this.queueName = queueName;
        createJournals();
    }

    /**
     * Blocks until every holder of the old journal has paid it back, waking on payBackWriter's
     * notify or every 5 seconds, then destroys it. If destroying fails, the failure is logged and
     * the old journal stays on disk. With no switched-out journal it returns at once.
     */
    public synchronized void recycle(){
        while(true) {
            if (tempCount > 0) {
                try {
                    this.wait(5000); // wait for 5 seconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (tempWriter != null)
                        tempWriter.desotry();
                    tempWriter = null;
                    return;
                } catch (IOException e) {
                    logger.error("destroy journal file " + tempWriter.getFileName() + " failed ...",e);
                    return;
                }
            }
        }
    }
    private volatile int mainCount = 0;
    private volatile int tempCount = 0;
    private void createJournals() {
        try{
            mainWriter = createSingleJournal();
        }catch(IOException e){
            logger.error("create journal file failed ...",e);
        }
        try{
            bakWriter = createSingleJournal();
        }catch(IOException e){
            logger.error("create journal file failed ...",e);
        }
    }
    
    private NIOWriter createSingleJournal() throws IOException{
        // getFileSequence(1) alternates 1, 0, 1, 0, so the timestamp is what keeps journal names
        // distinct.
        String  journalName = "journal_" + getFileSequence(1) + "_" + System.currentTimeMillis();
        return new JournalNIOWriter(journalName,brokerName,queueName);
    }
    
    private int getFileSequence(int max) {
        int id;
        synchronized (FilesManager.class) {
            id = ++fileID;
        }

        if (id > max) {
            synchronized (FilesManager.class) {
                fileID = 0;
                id = 0;
            }
        }

        return id;
    }
    
    /**
     * The old main becomes temp together with its outstanding holders, who go on writing to it
     * until they pay back. New callers get the former backup, and a fresh backup is created. If it
     * cannot be created, the switch is undone: main keeps its holders and nothing is left to recycle.
     */
    public synchronized void switchWriter(){
        tempWriter = mainWriter;
        tempCount = mainCount;
        mainWriter = bakWriter;
        mainCount = 0;
        try{
            bakWriter  = createSingleJournal();
        }catch(IOException e){
            logger.error("create journal file failed while changing the journal file...",e);
            mainWriter = tempWriter;
            mainCount = tempCount;
            tempWriter = null;
            tempCount = 0;
        }
    }
    
    /**
     * Every call must be matched by one payBackWriter with the same writer.
     */
    public  synchronized NIOWriter getWriter(){
        mainCount++;
        return mainWriter;
    }
    
    /**
     * A writer that is neither main nor temp any more changes no count.
     */
    public synchronized void payBackWriter(NIOWriter writer){
        if(writer == mainWriter)
            mainCount--;
        if(writer == tempWriter){
            tempCount--;
            this.notify();
        }
    }

    public List<String> getJournalFileNames() {
    	List<String> list = new ArrayList<String>();
    	list.add(mainWriter.getFileName());
    	list.add(bakWriter.getFileName());
		return list;
	}
}
