/*
 * A named queue ties its QueueBean configuration to a message processor and to a QueueRegister of
 * receivers. If the config marks the queue as persistent, it uses PersistentMessageProcessorImpl
 * instead of MessageProcessorImpl. Dispatch, the fullness check, stop and timeout start all
 * delegate to that processor. The name-only constructor reads the config from
 * ServerManager.getBrokerBean() and also loads an optional timeout processor. The constructor that
 * takes a QueueBean uses that bean directly and leaves the timeout processor null.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.impl.processor.MessageProcessorImpl;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;
import com.dc.messageserver.persistent.impls.PersistentMessageProcessorImpl;

import java.io.IOException;

public class Queue {
	private QueueBean info;
	private MessageProcessorImpl processor;
	private String queueName;
	private QueueRegister registerInfo;
	private IMessageTimeOutProcessor timeOutProcessor = null;
	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			Queue.class);

	public Queue(String queueName) {
		this.queueName = queueName;
		// QueueRegister's constructor starts a daemon scanning thread, so each Queue built starts
		// one.
		registerInfo = new QueueRegister(queueName);
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		info = brokerBean.getQueueByName(queueName);
		// A queue absent from the broker configuration cannot be constructed.
		if (info == null)
			throw new UnsupportedOperationException("can not create queue "
					+ queueName + "please check messageserver.xml");
		if (info.isPersistence()) {
			try {
				// 指定一个PersistentMessageProcessor
				processor = new PersistentMessageProcessorImpl(queueName);
			} catch (Exception e) {
				throw new RuntimeException(
						"create processor for persistent failed...", e);
			}
		} else {
			processor = new MessageProcessorImpl(queueName);
		}
		initTimeOutProcessor();
	}

	/**
	 * Resolves the queue's timeout processor name to a class name in the broker config, then
	 * creates an instance through its no-arg constructor. A blank value at either step, or a
	 * failed instantiation, leaves the field null. Because it resets to null first, calling it
	 * again reloads from the current config.
	 */
	public void initTimeOutProcessor() {
		timeOutProcessor = null;
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		String processorname = brokerBean.getQueues().get(
				queueName).getTimeoutprocessorname();
		if (processorname == null || processorname.length() <= 0)
			return;
		String implClass = brokerBean.getTimeoutProcessor(processorname);
		if (implClass != null && implClass.length() > 0) {
			try {
				timeOutProcessor = (IMessageTimeOutProcessor) (Class
						.forName(implClass)).newInstance();
			} catch (Exception e) {
				logger.info("timeOutProcessor is null!");
			}
		}
	}

	public Queue(String queueName, QueueBean info) {
		this.queueName = queueName;
		registerInfo = new QueueRegister(queueName);
		this.info = info;
		if (info.isPersistence()) {
			try {
				// 指定一个PersistentMessageProcessor
				processor = new PersistentMessageProcessorImpl(queueName, info);
			} catch (Exception e) {
				throw new RuntimeException(
						"create processor for persistent failed...", e);
			}
		} else {
			processor = new MessageProcessorImpl(queueName, info);
		}
	}

	/**
	 * Returns the processor's reply bytes for this message.
	 */
	public byte[] dispatch(MessageWithSenderInfo msg) throws IOException {
		return processor.process(msg);
	}

	public IMessageTimeOutProcessor getTimeoutProcessor() {
		return timeOutProcessor;
	}

	/**
	 * @return Returns the info.
	 */
	public QueueBean getInfo() {
		return info;
	}

	/**
	 * @return Returns the processor.
	 */
	public MessageProcessorImpl getProcessor() {
		return processor;
	}

	public String getQueueName() {
		return queueName;
	}

	public QueueRegister getQueueRegisterInfo() {
		return registerInfo;
	}

	public boolean isQueueFull() {
		return processor.isQueueFull();
	}

	public void stop() {
		this.processor.stop();
		if (logger.isInfoEnabled()) {
			logger.info("stop queue " + queueName + " successfully...");
		}
	}
	/**
	 * Starts the processor's own timeout handling; this does not use the timeOutProcessor field.
	 */
	public void startTimeOutProcessor() {
		this.processor.startTimeoutProcessor();
		
	}
}
