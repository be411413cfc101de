/*
 * Presents a client connection as a JMS connection. The constructor registers the object as the
 * transport's exception listener, so asynchronous transport errors are converted to JMSException
 * and passed to any JMS ExceptionListener that is set. Only plain and queue sessions are
 * supported, and each one wraps a new client session in MessageServerSession. Topics, connection
 * consumers, client ids and metadata throw UnSupportedJmsOperationException. start only logs, stop
 * does nothing, and close stops the underlying connection.
 */
package com.dc.messageclient.impl.jms;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class MessageServerConnection implements Connection, TopicConnection, QueueConnection,
        TransportExceptionListener {

	private static final MyLog log = MyLogHelper.getFactory().getLog(MessageServerConnection.class);

	private ExceptionListener exceptionListener;
	private com.dc.messageclient.interfaces.Connection smartConnection;

	public MessageServerConnection(com.dc.messageclient.interfaces.Connection smartConnection) throws JMSException {
		this.smartConnection = smartConnection;
		this.smartConnection.getTransport().setTransportExceptionListener(this);
	}

	public void close() throws JMSException {
		try {
			smartConnection.stop();
		} catch (ServerException ex) {
			throw JMSExceptionSupport.create("close connection failed.", ex);
		}
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
	        throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
	        throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
	        throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector,
	        ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
		// The cast relies on the session built by createSession; as there, transacted and
		// acknowledgeMode have no effect.
		return (QueueSession) createSession(transacted, acknowledgeMode);
	}

	/**
	 * Ignores transacted and acknowledgeMode; each call opens a new client session and wraps it
	 * with this connection as its parent.
	 */
	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		com.dc.messageclient.interfaces.Session smartSession = smartConnection.createSession();
		return new MessageServerSession(this, smartSession);
	}

	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public String getClientID() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	public void setClientID(String clientID) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	/**
	 * Set while one async error is being handled; errors that arrive meanwhile, from another
	 * thread or from the listener itself, are dropped rather than queued.
	 */
	private boolean block = false;

	@Override
	public void onAsyncException(Throwable error) {

		// An unlocked pre-check comes first, then the flag is tested and set under the lock so
		// only one caller goes on; the listener itself runs outside the lock.
		if (!this.block) {
			synchronized (this) {
				if (this.block) {
					return;
				}
				this.block = true;
			}

			if (this.exceptionListener != null) {

				if (log.isDebugEnabled()) {
					log.debug("trigger JMS connection exception listener.");
				}

				// Non-JMS errors are wrapped so the JMS listener always receives a JMSException.
				if (!(error instanceof JMSException)) {
					error = JMSExceptionSupport.create(error);
				}
				JMSException e = (JMSException) error;
				try {
					this.exceptionListener.onException(e);
				} catch (RuntimeException re) {
					// Reset here too when the listener throws, so later errors still reach it.
					synchronized (this) {
						this.block = false;
					}
					throw re;
				}

			} else {
				if (log.isInfoEnabled()) {
					log.info("Async exception with no exception listener: " + error, error);
				}
			}
			// Clearing the flag after delivery lets the next transport error reach the listener.
			synchronized (this) {
				this.block = false;
			}
		}
	}

	/**
	 * The listener is read on each async error, so it can be set or replaced at any time; with
	 * null, errors are only logged at info level.
	 */
	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		this.exceptionListener = listener;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return this.exceptionListener;
	}

	public void start() throws JMSException {
		if (log.isInfoEnabled()) {
			log.info("Start MessageServerConnection.");
		}
	}

	public void stop() throws JMSException {
	}
}
