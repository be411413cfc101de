/*
 * Answers a port query for a queue: it looks up the connector configured for the queue name,
 * stores that connector's port on the command (or -1 when none exists) and attaches a file URI for
 * a data directory under the process's working directory.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.command.GetActionPortCommand;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.command.AdminCommand;

import java.io.File;

public class ASKPortProcessor implements Processor{
    private MyLog log = MyLogHelper.getFactory().getLog(ASKPortProcessor.class);
    
	public void process(AdminCommand adminCommand) throws ProcessFailed {
        if(log.isDebugEnabled()){
            log.debug("Received a command --> askport.");
        }
        
        String queueName=adminCommand.getQueueName();
        ConnectorBean connector=ServerManager.getBrokerBean().getConnectorByQueueName(queueName);
        int actionPort=connector==null?-1:connector.getPort();
        
        adminCommand.setActionPort(actionPort);
        ((GetActionPortCommand)adminCommand).setQueueMEMFile("file://"+System.getProperty("user.dir")+File.separator+"data");
	}

}
