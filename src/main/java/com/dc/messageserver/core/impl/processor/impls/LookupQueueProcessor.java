/*
 * Answers whether a queue exists by checking the queue name against the keys of the broker's
 * configured queues, replying success when present and failed otherwise.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.command.AdminCommand;

public class LookupQueueProcessor implements Processor {
    private MyLog log=MyLogHelper.getFactory().getLog(LookupQueueProcessor.class);
	public void process(AdminCommand adminCommand) throws ProcessFailed {
        if(log.isDebugEnabled()){
            log.debug("Received a command --> lookup queue.");
        }
        String queueName=adminCommand.getQueueName();
        
        String result="failed";
        if(ServerManager.getBrokerBean().getQueues().containsKey(queueName)){//队列存在，则返回成功
            result="success";
        }
		// The body is cleared before setting, so the reply holds only the result text.
		adminCommand.clearBody();
        adminCommand.setBody(result.getBytes());        
	}
}
