package com.dc.messageclient.impl.cache;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;

import java.net.URI;

public class SenderFactory {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(SenderFactory.class);

	/**
	 * Opens a connection, creates a sender for the queue and records the address on it. The
	 * connection stays open, since stopping it stops the sender. Any exception is logged and null
	 * is returned.
	 */
	public Sender newSender(URI serverAddress,String queueName){
		Sender sender = null;
		try{
			Connection connection = new ConnectionImpl(serverAddress);
			// This is one tenth of the timeout value that PublisherFactory uses.
			connection.setTimeOut(10000l);
			Session session = connection.createSession();
			sender = session.createSender(queueName);
			sender.setServerURI(serverAddress);
		}catch(Exception e){
			log.error("create sender error !", e);
		}
		return sender;
	}
}
