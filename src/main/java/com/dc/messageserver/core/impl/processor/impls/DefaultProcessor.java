/*
 * Routes an AdminCommandImpl by its command name to a Processor whose class name is looked up in
 * the classpath resource cmd.properties. The class is created reflectively on every call. A
 * command of another type, or any failure along the way, leaves the body set to failed.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.command.AdminCommand;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DefaultProcessor implements Processor{
    private MyLog log=MyLogHelper.getFactory().getLog(DefaultProcessor.class);
    /**
     * Static, so one loaded table serves all instances; it stays null while the resource cannot be
     * found, so later calls try loading again.
     */
    private static Properties pro=null;
    
    private void loadProperties() throws IOException{
    	if(pro==null){
    		InputStream resourceAsStream=Thread.currentThread().getContextClassLoader().getResourceAsStream("cmd.properties");
    		if(resourceAsStream!=null){
    			Properties loaded=new Properties();
    			loaded.load(resourceAsStream);
    			pro=loaded;
    		}
    	}
    }
	public void process(AdminCommand adminCommand) throws ProcessFailed {
		if(adminCommand instanceof AdminCommandImpl){
			AdminCommandImpl impl=(AdminCommandImpl)adminCommand;
			String cmd=impl.getCommand();
			try {
				loadProperties();
				String cmdimpl=(String)pro.get(cmd);
				// Each call builds a new instance through the no-argument constructor; if
				// cmd.properties mapped lookup to the LookupQueueProcessor class name, a lookup
				// command would be handled by that class.
				Processor processor=(Processor)Class.forName(cmdimpl).newInstance();
				processor.process(impl);
			} catch (Exception e) {
				e.printStackTrace();
				impl.setBody("failed".getBytes());
			}
		}else{
	 		log.error("unsupport...");
			adminCommand.setBody("failed".getBytes());
		}
	}

}
