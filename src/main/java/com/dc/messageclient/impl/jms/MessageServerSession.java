/*
 * Adapts a messageclient session to the JMS QueueSession interface for receiving. createQueue
 * wraps a name in MessageServerQueue. createReceiver asks the wrapped session for a receiver on
 * that name and wraps it in MessageServerQueueReceiver. createBytesMessage hands out
 * MessageServerBytesMessage. The wrapped session is the only state, and close stops it.
 * Transaction, producer, topic, browser and listener operations fail with
 * UnSupportedJmsOperationException, and run fails with UnsupportedOperationException.
 */
package com.dc.messageclient.impl.jms;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * JMS view of a messageclient session. Only queue receivers and bytes messages are supported;
 * sessions are never transacted and always auto-acknowledge. Everything else throws
 * UnSupportedJmsOperationException.
 */
public class MessageServerSession implements QueueSession {

	private static final MyLog log = MyLogHelper.getFactory().getLog(MessageServerSession.class);

	/**
	 * Messageclient session that every supported operation delegates to; it is set once and never
	 * replaced.
	 */
	private final com.dc.messageclient.interfaces.Session smartSession;

	public MessageServerSession(MessageServerConnection connection,
	        com.dc.messageclient.interfaces.Session smartSession) {
		this.smartSession = smartSession;
	}

	/**
	 * Creates no server-side object and checks nothing, not even null; the name is first used when
	 * createReceiver passes it to the wrapped session.
	 */
	public Queue createQueue(String queueName) throws JMSException {
		return new MessageServerQueue(queueName);
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		// Passes null as the selector, the JMS convention for no filtering.
		return createReceiver(queue, null);
	}

	/**
	 * Creates and registers a messageclient receiver on the queue; any failure is rethrown as a
	 * JMSException.
	 */
	public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
		try {
			// Only the queue's name reaches the wrapped session, so any Queue implementation is
			// accepted, not just MessageServerQueue.
			Receiver receiver = smartSession.createReceiver(queue.getQueueName(), messageSelector);
			return new MessageServerQueueReceiver(receiver, queue, messageSelector);
		} catch (JMSException e) {
			// A JMSException is rethrown as it is so it is not wrapped a second time; every other
			// exception becomes a JMSException that names the queue.
			throw e;
		} catch (Exception e) {
			throw JMSExceptionSupport.create("create receiver on queue [" + queue + "] failed.", e);
		}
	}

	/**
	 * Generic consumers are refused even for a queue destination; callers must use createReceiver.
	 */
	public MessageConsumer createConsumer(Destination destination) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
	        throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Bytes messages are the only kind this session creates; the new message starts with a
	 * write-only body.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		return new MessageServerBytesMessage();
	}

	/**
	 * Stops the underlying session, which stops every sender and receiver it created.
	 */
	public void close() throws JMSException {
		try {
			// Only ServerException is converted, and the debug line below is logged only when stop
			// returned normally.
			smartSession.stop();
		} catch (ServerException e) {
			throw JMSExceptionSupport.create("close session failed.", e);
		}
		if (log.isDebugEnabled()) {
			log.debug("MessageServerSession closed.");
		}
	}

	/**
	 * Fixed answers that match the class contract: never transacted and always auto-acknowledge,
	 * which is why commit, rollback and recover below are refused.
	 */
	public boolean getTransacted() throws JMSException {
		return false;
	}

	public int getAcknowledgeMode() throws JMSException {
		return Session.AUTO_ACKNOWLEDGE;
	}

	/**
	 * The session only receives; sending and producing through it are refused.
	 */
	public QueueSender createSender(Queue queue) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MessageProducer createProducer(Destination destination) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Temporary destinations and topics are not supported; only named queues from createQueue are.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public Topic createTopic(String topicName) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
	        boolean noLocal) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void unsubscribe(String name) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Every message type other than bytes is refused, including the plain Message.
	 */
	public Message createMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public MapMessage createMapMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public StreamMessage createStreamMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TextMessage createTextMessage() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void commit() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void rollback() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void recover() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Session-level message listeners are refused.
	 */
	public MessageListener getMessageListener() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Only for application servers; not supported.
	 */
	public void run() {
		// Runnable.run cannot declare the checked JMSException, so an unchecked
		// UnsupportedOperationException is thrown instead.
		throw new UnsupportedOperationException("run is not supported.");
	}
}
