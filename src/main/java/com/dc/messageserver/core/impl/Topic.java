/*
 * Represents one configured topic and wires together its subscriber register, its message
 * processor and an optional timeout handler. The one-argument constructor reads the topic's
 * TopicBean from the broker configuration held by ServerManager, builds a TopicRegister and a
 * TopicMessageProcessorImpl, and then loads the timeout processor. The two-argument constructor
 * takes the bean directly and does not load a timeout processor. Work done after construction
 * (dispatch, isQueueFull, stop) is passed straight to the processor.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.TopicBean;
import com.dc.messageserver.core.impl.processor.TopicMessageProcessorImpl;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;

import java.io.IOException;

/**
 * 
 * 队列对象定义，此对象是队列管理器对具体队列的实现 包含一个队列的所有信息，包括队列名称，接收者信息， 以及执行分发消息动作的线程类
 * 
 * 
 */
public class Topic {

	private static final MyLog logger = MyLogHelper.getFactory().getLog(
			Queue.class);

	// this queue member infomations
	private String topicName;
	private TopicBean info;
	private TopicRegister registerInfo;
	// the dispather of this queue
	private TopicMessageProcessorImpl processor;
	/**
	 * Stays null unless the topic's configuration names a timeout processor whose class can be
	 * instantiated.
	 */
	private IMessageTimeOutProcessor timeOutProcessor = null;

	public Topic(String topicName) {
		this.topicName = topicName;
		this.registerInfo = new TopicRegister(topicName);

		BrokerBean brokerBean = ServerManager.getBrokerBean();
		info = brokerBean.getTopicByName(topicName);
		processor = new TopicMessageProcessorImpl(topicName);
		// The topic must be declared in the broker configuration, or construction fails here with
		// an UnsupportedOperationException.
		if (info == null) {
			throw new UnsupportedOperationException("can not create topic "
					+ topicName + "please check messageserver.xml");
		}
		// Runs only after the null check above, because initTimeOutProcessor looks the topic up
		// again and dereferences the result without checking it.
		initTimeOutProcessor();
	}
	
	/**
	 * Resolves the timeout processor in two steps: the topic's configured processor name, then the
	 * broker's class name for that name. It instantiates the class reflectively. A missing name or
	 * class leaves the field null, and any instantiation failure is only logged.
	 */
	public void initTimeOutProcessor () {
		// Cleared first, so a repeated call whose lookup fails leaves null rather than the
		// previous instance.
		timeOutProcessor = null;
		BrokerBean brokerBean = ServerManager.getBrokerBean();
		String processorname = brokerBean.getTopicByName(topicName).getTimeoutprocessorname();
		if ( processorname != null && processorname.length() > 0) {
			String implClass = brokerBean.getTimeoutProcessor(processorname);
			if ( implClass != null && implClass.length() > 0) {
				try {
					// The configured class needs an accessible no-argument constructor and must
					// implement IMessageTimeOutProcessor; otherwise the catch below takes over.
					timeOutProcessor = (IMessageTimeOutProcessor) Class.forName(implClass).newInstance();
				} catch (Exception e) {
					logger.info("timeOutProcessor is null!");
				}
			}
		}
	}

	/**
	 * No timeout processor is created on this path, so getTimeoutProcessor returns null for topics
	 * built this way.
	 */
	public Topic(String topicName, TopicBean info) {
		this.topicName = topicName;
		this.registerInfo = new TopicRegister(topicName);
		this.info = info;
		processor = new TopicMessageProcessorImpl(topicName, info);
	}

	// 将信息分发
	public byte[] dispatch(MessageWithSenderInfo msg) throws IOException {
		return processor.process(msg);
	}

	public IMessageTimeOutProcessor getTimeoutProcessor () {
		return timeOutProcessor;
	}
	
	public TopicBean getInfo() {
		return info;
	}

	public TopicMessageProcessorImpl getProcessor() {
		return processor;
	}

	public String getTopicName() {
		return topicName;
	}

	public TopicRegister getTopicRegisterInfo() {
		return registerInfo;
	}

	public boolean isQueueFull() {
		return processor.isQueueFull();
	}

	/**
	 * Only the processor is stopped; the register's scan thread is not touched here.
	 */
	public void stop() {
		processor.stop();
		if (logger.isInfoEnabled()) {
			logger.info("stop Topic " + topicName + " successfully...");
		}
	}
}
