/*
 * Answers a deploy-mode confirmation by filling an AffirmDeployCommand with this JVM's id from
 * JVMAgent and, as the body, the bytes of the file named by the command's mpf path. When that file
 * does not exist the body is empty rather than the call failing. Any exception, including a
 * command of the wrong type, is wrapped in ProcessFailed.
 */
package com.dc.messageserver.core.impl.processor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.deploy.AffirmDeployCommand;
import com.dc.messageclient.impl.deploy.JVMAgent;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.command.AdminCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AffirmDeployProcessor implements Processor {
	private MyLog log = MyLogHelper.getFactory().getLog(AffirmDeployProcessor.class);


	public void process(AdminCommand adminCommand) throws ProcessFailed {
		if(log.isDebugEnabled()){
			log.debug("Received a command --> affirm deploy mode.");
		}
		try {
			affirmDeployMode(adminCommand);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ProcessFailed(e);
		}
	}

	private void affirmDeployMode(AdminCommand adminCommand)
			throws FileNotFoundException, IOException {
		AffirmDeployCommand affirmCommand = (AffirmDeployCommand) adminCommand;
		// The old body is cleared first so the reply carries only the file contents set below.
		affirmCommand.clearBody();
        affirmCommand.setJVMID(String.valueOf(JVMAgent.getID()));
        
		String mpfPath = affirmCommand.getMpf();
		File mpfFile = new File(mpfPath);
		// The empty default means a missing file yields a zero-length body.
		byte[] body = new byte[0];
		if (mpfFile.exists()) {
			// The buffer is sized from the file length cast to int, and one read call fills it.
			int length = (int) mpfFile.length();
			body = new byte[length];
			FileInputStream fin = new FileInputStream(mpfFile);
			fin.read(body);
			fin.close();
		}
		affirmCommand.setBody(body);
		if (log.isDebugEnabled()) {
			log.debug("Affirm deployMode finish.");
		}
	}
}
