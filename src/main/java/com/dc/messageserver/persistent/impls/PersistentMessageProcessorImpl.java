/*
 * Adds file-backed persistence to the queue's message processor: a persistent message is written
 * to the queue's store when it arrives and marked finished after routing. Both constructors read
 * the queue's persistence type from the broker configuration. Only for the type "file", in any
 * case, do they attach the per-queue store and start its scanner; otherwise the store stays null
 * and every persistent step is skipped. A message goes through process (store, record SAVE, save
 * states, enqueue) and then routing (deliver, journal the ID, move SAVE to OVER, save states).
 * stop halts the base processor first, then the scanner.
 */
package com.dc.messageserver.persistent.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.impl.processor.MessageProcessorImpl;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.persistent.impls.file.FilePersistentStore;
import com.dc.messageserver.persistent.interfaces.PersistentStore;

import java.io.IOException;
import java.net.URISyntaxException;

public class PersistentMessageProcessorImpl extends MessageProcessorImpl {
    private static MyLog logger = MyLogHelper.getFactory().getLog(PersistentMessageProcessorImpl.class);
    /**
     * Stays null unless the queue's persistence type is file, so each method tests it before use.
     */
    private PersistentStore store = null;

    public  PersistentStore getStore(){
        return this.store;
    }
    public PersistentMessageProcessorImpl(String queueName) throws ConfigurationException, URISyntaxException, IOException {
        super(queueName);
        BrokerBean brokerBean = ServerManager.getBrokerBean();
        
        // Two chained lookups: the queue's persistence name, then that persistence entry's type.
        String persistentName = brokerBean.getQueueByName(queueName).getPersistenceName();
        String persistentType = brokerBean.getPersistenceByName(persistentName).getType();
        
        initFilePersistentStore(queueName,persistentType); //init FilePersistentStore
    }

    private void initFilePersistentStore(String queueName, String persistentType)
    	throws ConfigurationException {
    	
        if(persistentType.equalsIgnoreCase("file")){
        	
            // getPersistent returns one store per queue name, so processors for the same queue
            // share it; brokerName is the field inherited from the base processor.
            store = FilePersistentStore.getPersistent(queueName,brokerName);
            store.startScanner();
        }
        	
    	
    }

    public PersistentMessageProcessorImpl(String queueName, QueueBean info)
    		throws ConfigurationException {
        super(queueName, info);
        
        String persistentType = ServerManager.getBrokerBean().getPersistenceByName(
                info.getPersistenceName()).getType();
        
        initFilePersistentStore(queueName,persistentType); //init FilePersistentStore
    }

    public byte[] process(MessageWithSenderInfo msg) throws IOException {
        if (!validate(msg))
            return null;
        
        // Storing comes before addMessage so the message already carries its persistent ID, and
        // its SAVE state is written to disk, before it can be routed. A queue without a store
        // (a type other than file) queues it unstored.
        if (msg.isPersistent() && this.store != null) { //msg in this side,persistent the msg
            byte[] messageID = this.store.store(msg);
            msg.setPersistentID(messageID);
            this.store.saveStates();
        }
        this.addMessage(msg);
        return null;
    }

    protected void routing(MessageWithSenderInfo command,Transport receiver)
    		throws IOException {
    	
        // Delivery runs first; if super.routing throws, the steps below are skipped and the
        // message keeps its SAVE state.
        super.routing(command, receiver); //handle msg
        
        if (command.isPersistent() && this.store != null) {
            byte[] messageID = command.getPersistentID();
            try {
                // A failed journal write is logged here and the state update still goes ahead.
                this.store.journal(messageID);
            } catch (IOException e) {
                logger.warn("journal a message [" + command + "] failed...");
            }
            // updateState turns SAVE into OVER for this ID, and saveStates then writes the whole
            // state map out.
            this.store.updateState(messageID);
            this.store.saveStates();
        }
    }
    public void stop(){
    	super.stop();
    	// The store is null when the queue's persistence type is not file.
    	if (this.store != null)
    		this.store.stopScanner();
    }
}
