/*
 * Builds one topic publisher by opening a TopicConnection to the address with a timeout of 100000,
 * creating a session and a publisher for the topic, and recording the address on it so
 * PublisherCache can key it later. The connection is stopped before returning, and any exception
 * is logged and yields null.
 */
package com.dc.messageclient.impl.cache;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.topic.TopicConnection;
import com.dc.messageclient.impl.topic.TopicPublisher;
import com.dc.messageclient.impl.topic.TopicSession;

import java.net.URI;

public class PublisherFactory {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(PublisherFactory.class);

	public TopicPublisher newPublisher(URI serverAddress,String topicName){
		
		TopicPublisher publisher = null;
		try{
			TopicConnection connection = new TopicConnection(serverAddress);
			connection.setTimeOut(100000l);
			
			TopicSession session = connection.createSession();
			publisher = session.createTopicPublisher(topicName);
			publisher.setServerURI(serverAddress);
			
			connection.stop();
		}catch(Exception e){
			log.error("create sender error !", e);
		}
		return publisher;
	}
}
