/*
 * Answers whether a queue's buffer is full by asking ServerManager for the queue's processor and
 * calling its isQueueFull, replying Y or N.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.command.AdminCommand;

public class QueueFullProcessor implements Processor {
    private MyLog log=MyLogHelper.getFactory().getLog(QueueFullProcessor.class);
	public QueueFullProcessor(){
	}
	public void process(AdminCommand adminCommand) throws ProcessFailed {
        if(log.isDebugEnabled()){
            log.debug("Received a command -->ask queue is full?.");
        }
        String queueName=adminCommand.getQueueName();
        String result="N";
        try {
            // Any exception from the lookup or the check is wrapped in ProcessFailed before the
            // body is touched, so a failure leaves the command's old body in place.
            if(ServerManager.instance().getQueue(queueName).isQueueFull()){
                result="Y";
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProcessFailed(e);
        }
        adminCommand.clearBody();
        adminCommand.setBody(result.getBytes());
	}

}
