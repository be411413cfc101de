/*
 * Queues the messages of one broker queue and hands each to a registered receiver through a
 * bounded pool of transfer threads. process() validates and enqueues; a daemon dispatch thread
 * waits on the messages monitor while the new-message counter is zero, then snapshots the queue
 * and routes each new message either to the receiver named by its default_selector property or to
 * the first rotating receiver whose selector matches. A new message that finds no receiver is
 * flagged old and stays queued. Old messages move only when OldMessageProcessor is handed a
 * receiver or when TimeoutScanner finds them timed out. newMessageCount, messages, currentMsg and
 * isStoped are shared by all these threads.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.QueueRegister;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.ErrorCodeConfig;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.IMessageTimeOutProcessor;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.BoundedExecutors;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 消息处理实现类。用于处理某个队列的消息。<br>
 * 每个队列和一个<link>MessageProcessorImpl</link>的实例相对应。<br>
 * <br>
 * 基本的处理流程就是 有消息过来的时候，首先放入一个队列，然后后台线程对消息进行遍历处理，此处理过程又分为<br>
 * 两个过程，分别是:<br>
 * 1. 检查消息的合法性 <br>
 * 2. 发送消息			  <br>
 * 其中检查消息的合法性主要包括：是否超过了队列消息数量的上限，消息body的长度是否超过了队列中消息允许的长度的上限。<br>
 * <br>
 * 每新来一个请求的消息时，计数器加1，该计数器为原子操作（AtomicInteger）<br>
 * <br>
 * 消息遍历的过程是，消息依次被读出进行处理，读出后将消息从消息队列中除去，发出去。<br>
 *
 */
public class MessageProcessorImpl implements CommandProcessor{
	/**
	 * Runs one pass of send() for a single receiver, which is the only path that offers old
	 * messages to a receiver other than the timeout scan.
	 */
	public class OldMessageProcessor implements Runnable {
		private byte[] lock = new byte[0];
		private Transport currentReciver = null;

		public byte[] getLock() {
			return lock;
		}

		/**
		 * The pass runs in the caller's thread, not in a new one; the synchronized modifier makes
		 * concurrent callers take turns, so each pass sees its own receiver.
		 */
		public synchronized void setReceiver(Transport receiver) {
			this.currentReciver = receiver;
			this.run();
		}

		@Override
		public void run() {
			try {
				// The receiver is taken and cleared first, so a later run() that was not preceded
				// by setReceiver does nothing.
				Transport receiver = currentReciver;
				currentReciver =null;
				try {
					if (receiver != null) {
						send(receiver);
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.error("process old message error!",e);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	/**消息列表*/
	protected ConcurrentLinkedQueue<MessageWithSenderInfo> messages = new ConcurrentLinkedQueue<MessageWithSenderInfo>();
	/***队列名称*/
	protected final String queueName;
	/***broker名称*/
	protected final String brokerName;
	/***队列信息*/
	private final QueueBean queueInfo;
	/***队列老消息处理器*/
	private OldMessageProcessor oldMessageProcessor = new OldMessageProcessor();
	
	/***日志处理器*/
	private static MyLog log = MyLogHelper.getFactory().getLog(MessageProcessorImpl.class);
	/**错误编号配置文件*/
	private ErrorCodeConfig errorCodeConfig;
	
	
	
	/**关闭标志,help to stop the  message processor      */
	private volatile boolean isStoped = false;

	/****新消息计数器*/
	private AtomicInteger newMessageCount = new AtomicInteger();
	/**线程同步对象*/
	protected byte[] synObj = new byte[0];
	/**
	 * Guards currentMsg: the dispatch thread replaces it under this lock and draw() reads it under
	 * the same lock.
	 */
	protected byte[] currentMsgLock = new byte[0];
	/***传送消息线程池默认值*/
	private static final int TRANSFER_POOL_SIZE = 20;
	/***传送消息线程池*/
	private ExecutorService threadPool = null;

	/**
	 * Starts at 20 and is replaced by the queue's configured transfer pool size only when that
	 * value is positive.
	 */
	private int transferPoolSize = TRANSFER_POOL_SIZE;
	/**
	 * 
	 * 按队列名称创建消息处理器，队列信息从broker配置中获取
	 * 
	 * 
	 * @param queueName		队列名称
	 */
	public MessageProcessorImpl(String queueName ){
		// Looks the queue's settings up by name in the broker held by ServerManager.
		this(queueName,ServerManager.getBrokerBean().getQueueByName(queueName));
	}
	/**
	 * 
	 * MessageProcessorImpl 功能：消息队列构造函数
	 * 
	 * 
	 * @param queueName				队列名称
	 * @param info				队列信息配置
	 */
	public MessageProcessorImpl(final String queueName,final QueueBean info){
		BrokerBean broker = ServerManager.getBrokerBean();
		brokerName = broker.getBrokername();
		this.queueName = queueName;
		this.queueInfo = info;
		try {
			// If the error-code configuration cannot be loaded, the constructor returns here, so
			// threadPool stays null and no dispatch thread is started.
			errorCodeConfig = ErrorCodeConfig.getInstance();
		} catch (ConfigurationException ce) {
			//记录错误日志
			log.error(ce.getErrorLog(), ce);
			return;
		}
		//按照配置文件设置线程池大小
		int queueBound = 20000;//默认2万
		// Both settings override the defaults only when positive; for example, taskqueuesize 0
		// keeps the bound at 20000 queued transfer tasks.
		if(queueInfo != null){
			int poolSize = queueInfo.getTransferThreadPool();
			if(poolSize > 0){
				transferPoolSize = poolSize ;
			}
			int taskQueueSize = queueInfo.getTaskqueuesize();
			if(taskQueueSize > 0)
				queueBound = taskQueueSize;
		}
		ThreadFactory tf = new ThreadFactory(){
			public Thread newThread(Runnable r) {
				return new Thread(r, "Transfer thread of queue "+queueName);
			}
		};
		// Transfer tasks submitted by _transferMsg run on these threads, each named after the
		// queue.
		threadPool =  BoundedExecutors.newFixedThreadPool(transferPoolSize, queueBound,true,tf);
		Thread thread = new Thread(new Runnable(){
			/**
			 * 主处理循环。
			 */
			public void run() {
				// Re-checks isStoped only after a pass, so stop() ends a thread blocked in wait()
				// only once another new message wakes it.
				while (!isStoped) {
					synchronized (messages) {
						int count = newMessageCount.get();
	                	
	                	if(log.isDebugEnabled()){
	                		log.debug("new message count is :"
	                						+ count);
	                	}
						// addMessage raises the counter before it takes the messages monitor and
						// notifies while it holds it, so an increment that lands just after this
						// read still wakes the wait.
						if (count == 0) {
		                	//没有新消息时等待通知
							try {
								messages.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}try {
						// Runs even when no new message arrived, for example after an interrupt,
						// and then only scans the snapshot for new messages because no receiver is
						// passed.
						send(null);
					} catch (Exception e) {
						e.printStackTrace();
						log.error("process message error!",e);
					}
				}
			}
		},
		"Messageprocessorimpl of queue ["+queueName+"] dispatch thread");
		// As a daemon thread it does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	public OldMessageProcessor getOldMessageProcessor() {
		return oldMessageProcessor;
	}
	
	/**
	 * 
	 * 功能描述：启动超时消息处理
	 * 
	 */
	public void startTimeoutProcessor(){
		// Each call starts another scanner thread over the same queue.
		Thread timeoutscanner = new Thread(new TimeoutScanner(),"timeout message scanner thread");
		timeoutscanner.setDaemon(true);
		timeoutscanner.start();
	}
	
	/**
	 *  回复报文
	 * 
	 * @param errorMsg 错误报文
	 * @param msg 原消息
	 * @param errordesc 错误描述
	 */
	private void _reply(byte[] errorMsg ,MessageWithSenderInfo msg,String errordesc) {
		// When the original message has no sender, the error reply cannot be delivered and the
		// message is only logged with the error code.
		try {
			Transport sender = msg.getSender();
			if (sender != null) {
				sender.sendOneWay(errorMsg);
			} else {
				log.error("Because of"+errordesc+" dicard message: \n"+msg);
			}
		} catch (IOException e) {
			log.error("send response to sender error", e);
		}
	}
	
	/**
     * 向消息队里中加入新消息
     * @param msg
     */
    protected void addMessage(MessageWithSenderInfo msg) {
    	// Old messages neither raise the counter nor wake the dispatch thread; only a receiver
    	// change or the timeout scan moves them.
    	boolean isold = msg.isOld();
		if (!isold) {
			newMessageCount.addAndGet(1);
		}
        synchronized(messages) {
            messages.add(msg);
    		if (!isold) {
    			messages.notify();
    		}
        }
      
    }

	/**
	 * Called only after transMsg has taken the message out of the queue, so each path here either
	 * sends it or puts it back.
	 */
	private void _transferMsg(final QueueRegister queueRegisterInfo,
			final MessageWithSenderInfo first, final Transport receiver) {
		if(first == null){
			return;
		}
		// A receiver that the register reports as removed gets nothing and the message is queued
		// again.
		boolean b = !queueRegisterInfo.beRemoved(receiver);
		if(b)
		threadPool.execute(new Runnable(){
			public void run() {
				try {
					routing(first,receiver);
				} catch (IOException e) {
					log.error("routing message "+first+" error!");
					if(receiver != null){
						queueRegisterInfo.removeReceiver(receiver);
					}
					addMessage(first);
				}
			}
		});
		else{
			addMessage(first);
		}
	}
	/**
	 * 将无效消息从消息队列中删除，若删除成功则更新新消息计数并记录该消息的信息，便于以后查错
	 * @param first 要处理的消息
	 * @param messages 消息队列
	 */
	private void dropInvalidMsg(MessageWithSenderInfo first,ConcurrentLinkedQueue<MessageWithSenderInfo> messages){
		// Only the thread that actually removes the message adjusts the counter and logs it, so a
		// message already taken by another path is not counted twice.
		boolean removed = false;
		synchronized (messages) {
			removed = messages.remove(first);
		}
		if (removed) {
			removedFromQueue(first);
			log.error("drop invalid message with senderid "
					+ first.getSender() + ",and length of body is "
					+ first.getCommand().length);
		}
	}
	/**
	 * 消息已从消息队列中删除后调用：若为新消息则更新新消息计数
	 * @param removed 已删除的消息
	 */
	public void removedFromQueue(MessageWithSenderInfo removed){
		// A negative count means a new message was counted down more than once; it is printed with
		// its value instead of being corrected.
		if (!removed.isOld()) {
			int count = newMessageCount.decrementAndGet();
			if(count < 0){
				new Exception("_"+count).printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the live queue, not a copy, so callers see and affect what the dispatch and scanner
	 * threads process.
	 */
	public Queue<MessageWithSenderInfo>getQueueMessageList() {
		return messages;
	}
	
	public boolean isQueueFull() {
		long maxdepth = queueInfo.getMaxdepth();
		if (log.isDebugEnabled()) {
			log.debug("message.size = " + messages.size()
					+ ";newMessageCount = " + newMessageCount.get());
		}
		// For example, with maxdepth 100 a queue holding 99 messages accepts one more and a queue
		// holding 100 is full; old messages count toward the depth.
		if (messages.size() < maxdepth ){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Always returns null: rejected messages have already had an error reply sent to their sender
	 * by validate().
	 */
	public byte[] process(MessageWithSenderInfo msg) throws IOException{
		//判断消息是否合法
		if(!validate(msg)){
			return null;
		}
		addMessage(msg);
		return null;
	}
    /**
     * 发送消息
     * @param command 具体的消息内容
     * @throws IOException */
    protected void routing(MessageWithSenderInfo command, Transport receiver) throws IOException{
    	// Sends the raw command bytes; an IOException here is handled by the transfer task in
    	// _transferMsg.
    	receiver.sendOneWay(command.getCommand());
		
		if (log.isDebugEnabled()) {
			log
					.debug("routing message \n"
							+ command
							+ "\n"
							+ " finished. count of messages in queue "+queueName+" is "
							+ newMessageCount);
		}
    }
	/**
	 * 
	 * 功能描述：消息处理，取出队列中的消息，发送给队列的接收者<br>
	 * 
	 */
	private void send(Transport modifiedReciver)
			throws ConfigurationException, URISyntaxException, IOException {
		// Runs in two modes: with a null receiver it routes new messages from the dispatch thread,
		// with a receiver it serves old messages and the current message to that receiver.
		QueueRegister queueRegisterInfo = ServerManager.instance().getQueue(
				queueName).getQueueRegisterInfo();
		// 复制队列快照
		Object[] messagesArray = messages.toArray();
		// The message the dispatch thread is routing at that moment is offered to the changed
		// receiver before any old message.
		if (modifiedReciver != null
				&& currentMsg != null) {
			if(log.isDebugEnabled())log.debug("begin to process current message .");
			draw(modifiedReciver, queueRegisterInfo);
			if(log.isDebugEnabled())log.debug("end to process current message .");
		}	
		boolean msgWithDefaultSelector;

		for (int i = 0 ; i <messagesArray.length ; i++){
			MessageWithSenderInfo first = (MessageWithSenderInfo) messagesArray[i];
			boolean isold = first.isOld();
			/**
			 * 对于老消息，当modifiedReciver不为空时
			 * 则检查modifiedReciver的MessageSelector是否和当前消息匹配，匹配则发送消息
			 */
			if (isold){
				if (modifiedReciver != null) {
					if(modifiedReciver.isClosed()){
						if(log.isInfoEnabled())log.info("remove receiver with soldid "+modifiedReciver+" which status is closed.");
						queueRegisterInfo.removeReceiver(modifiedReciver);
						// A closed receiver ends the whole pass, so no later old message is
						// offered to it.
						return;
					}
					if (first.timeout()) {
						transOldMsg(modifiedReciver, queueRegisterInfo,
								first);
						if (log.isInfoEnabled()) {
							log.info("route timeout message \n" + first
									+ " \n from queue [" + queueName
									+ "] finish!");
						}
					} else {
						MessageSelector selector = modifiedReciver
								.getSelector();
						if (selector != null) {
							String msg_prop_value = null;
							String property = selector
									.getProperty();
							try {
								msg_prop_value = first
										.getProperty(property);
							} catch (IOException e) {
								log.error("get messageSelector "
												+ property
												+ " error");
							}
							if (msg_prop_value == null
									|| !msg_prop_value
											.equals(selector
													.getValue())) {
								// A message lacking the selector property, or whose lookup failed,
								// never matches.
								continue;
							}
						}
						transOldMsg(modifiedReciver, queueRegisterInfo,
								first);
					}
				}
			}else if(modifiedReciver == null) {
				 // currentMsg is published under currentMsgLock, so draw() never reads it while it is
				 // being replaced.
				 synchronized (currentMsgLock){
					currentMsg = first;
					msgWithDefaultSelector = false;
				 }
				try {
			    	// If reading the property throws, the flag stays false and the message is
			    	// routed as if it had no default selector.
			    	msgWithDefaultSelector = msgHasSelector(first);
			    }catch(Throwable e){
			    	e.printStackTrace();
			    }
				if (!msgWithDefaultSelector) {
					//没有默认选择子，遍历接收者
					iteratorReceiver(queueRegisterInfo, first);
				}else{
					// The default_selector value names one receiver in the register; the message
					// goes only to that receiver.
					Transport receiver = queueRegisterInfo.getReceiver(getSelectorFromMsg(first));
			    	//如果为定向消息处理
			    	if(receiver != null){
			    		if(receiver.isClosed()){
			    			// A missing or closed target turns the message old and lowers the
			    			// counter, but it stays queued for a later receiver change or timeout
			    			// scan.
			    			first.setOld(true);
			    			int count = newMessageCount.decrementAndGet();
			    			if(count < 0){
			    				new Exception("retry :_"+count).printStackTrace();
			    			}
			    			continue;
			    		}
			    		transNewMsg(receiver, queueRegisterInfo,
								first);
			    	}else{
			    		first.setOld(true);
		    			int count = newMessageCount.decrementAndGet();
		    			if(count < 0){
		    				new Exception("retry :_"+count).printStackTrace();
		    			}
	    				continue;
			    	}
				}
			} 
		}
	}

	/**
	 * 判断消息是否包含有默认路由消息选择子
	 * @param msg 消息
	 * @return 是否带有
	 * @throws IOException 
	 */	
	private boolean msgHasSelector(MessageWithSenderInfo msg) throws IOException {
		// Any non-null property value, including an empty string, counts as a default selector.
		String selector = getSelectorFromMsg(msg);
		return (selector != null);
	}
	
	/**
	 * 从消息中获得默认选择字
	 * @param msg 消息
	 * @return 默认属性选择字
	 * @throws IOException 
	 */
	private String getSelectorFromMsg(MessageWithSenderInfo msg) throws IOException{
		// The property is read with the literal key default_selector, the same key send() uses to
		// look up the directed receiver.
		return msg.getProperty("default_selector");
	}
	
	/**
	 * Logs the correlation id and the selector as one line joined by an arrow.
	 */
	private void log(String id, String str ){
		log.info(""+id+"->"+str);
	}

	/**
	 * 
	 * iteratorReceiver 功能： 遍历消息接收者
	 * 
	 * 
	 * @param queueRegisterInfo
	 * @param first
	 * @throws IOException
	 */
	private void iteratorReceiver(QueueRegister queueRegisterInfo,
			MessageWithSenderInfo first) throws IOException {
		// Takes receivers from the register one by one until one fits, then sends the message to
		// it at the end.
		Transport receiver = null;
		// Counts every receiver drawn, closed ones included, and is compared with the receiver
		// count to stop after about one full round.
		int retrySend = 0; 
		int receiverCount = queueRegisterInfo.getReceiverCount();
		if(log.isDebugEnabled()){
			log.debug("count of receiver of queue "+queueName+" is "+receiverCount);
		}
		while (true) {// 拿到队列中的一个接收者
			receiver = queueRegisterInfo.getReceiver(-1);
			retrySend++;
			if (receiver != null) {
				//如果已经关闭则移除
				if(receiver.isClosed()){
					if(log.isInfoEnabled())log.info("remove receiver with soldid "+receiver+" which status is closed.");
					queueRegisterInfo.removeReceiver(receiver);
					continue;
				}
				
				// A message whose timeout check throws is treated as invalid and removed from the
				// queue.
				boolean timeout = false;
				try {
					timeout = first.timeout();
				} catch (Throwable e) {
					dropInvalidMsg(first, messages);
					return;
				}
				// A timed-out message goes to the first open receiver drawn, whatever its
				// selector.
				if (timeout) {
					transNewMsg(receiver, queueRegisterInfo, first);
					if (log.isInfoEnabled()) {
						log.info("route timeout message \n" + first
								+ " \n from queue [" + queueName
								+ "] finish!");
					}
					return;
				} else {
					int currentReceiverCount = queueRegisterInfo.getReceiverCount();
					// Uses the larger of the receiver count at entry and now; for example, 3 at
					// entry and 2 now gives 3, so the fourth draw without a match marks the
					// message old.
					int suitableCount = currentReceiverCount >= receiverCount ? currentReceiverCount:receiverCount;
					if(retrySend > suitableCount){
						if(log.isInfoEnabled()){
							log.info(first.getProperty("correlationid")+"->RetrySend is "+retrySend+"; Original  receiverCount is "+receiverCount+"; Current receiverCount is "+currentReceiverCount);
						}
						//超过重试次数，标记为老消息
	                	first.setOld(true);
	                	int count = newMessageCount.decrementAndGet();
	                	if(count < 0){
	                		new Exception("retry :_"+count).printStackTrace();
	                	}
	                	return;
	                }
					// A receiver without a selector takes any message; one with a selector takes
					// it only when the message property equals the selector value.
					MessageSelector selector = receiver.getSelector();
					if (selector != null) {
						log(first.getProperty("correlationid"),selector.toString());
						String msg_prop_value = null;
						String property = selector.getProperty();
						try {
							msg_prop_value = first.getProperty(property);
						} catch (IOException e) {
							log.error("get messageSelector " + property
									+ " error");
						}
						if (msg_prop_value != null
								&& msg_prop_value.equals(selector.getValue())) {
							break;
						}
					} else {
						break;
					}
				}
			} else {
				if(log.isDebugEnabled())log.debug("receiver is  null!");
				queueRegisterInfo.removeReceiver(receiver);
				continue;
			}
		}
		// Reached only through a break, so the receiver here is open and its selector matched.
		transNewMsg(receiver, queueRegisterInfo, first);
	}

	/**
	 * 
	 * draw 功能： 剥离消息
	 * 
	 * 
	 * @param modifiedReciver
	 * @param queueRegisterInfo
	 */
	private void draw(Transport modifiedReciver,
			QueueRegister queueRegisterInfo) {
		// Holding the lock for the whole method keeps the dispatch thread from replacing
		// currentMsg while it is being offered.
		synchronized (currentMsgLock) {
			
			if(modifiedReciver.isClosed()){
				if(log.isInfoEnabled())log.info("remove receiver with soldid "+modifiedReciver+" which status is closed.");
				queueRegisterInfo.removeReceiver(modifiedReciver);
				return;
			}
			
			// A timed-out current message goes to this receiver without checking its selector.
			if (currentMsg.timeout()) {
				transOldMsg(modifiedReciver, queueRegisterInfo, currentMsg);
				if(log.isInfoEnabled()){
					log.info("route timeout message \n" + currentMsg
							+ " \n from queue [" + queueName + "] finish!");
				}
			}else{
				MessageSelector selector = modifiedReciver.getSelector();
				if (selector != null) {
					String msg_prop_value = null;
					String property = selector.getProperty();
					try {
						msg_prop_value = currentMsg.getProperty(property);
					} catch (IOException e) {
						log.error("get messageSelector "
								+ property + " error");
					}
					if (msg_prop_value != null
							&& msg_prop_value.equals(selector.getValue())) {
						// When the selector does not match, the message is left in the queue
						// untouched.
						transOldMsg(modifiedReciver,
								queueRegisterInfo, currentMsg);
					}
				} else{
					transOldMsg(modifiedReciver, queueRegisterInfo,
							currentMsg);
				}
			}
		}
		return;
	}

	/**
	 * Set by the dispatch thread to each new message it begins to route and never cleared, so it
	 * may point to a message already sent; transMsg then finds it missing from the queue and does
	 * nothing.
	 */
	private MessageWithSenderInfo currentMsg = null;

	/**
	 * 
	 * transNewMsg 功能： 发送消息
	 * 
	 * 
	 * @param modifiedReciver
	 * @param queueRegisterInfo
	 * @param msg
	 */
	private void transNewMsg(Transport modifiedReciver,
			QueueRegister queueRegisterInfo, MessageWithSenderInfo msg) {
		// Both wrappers call transMsg, which performs the removal, counting and send the same way
		// for new and old messages.
		transMsg(modifiedReciver, queueRegisterInfo, msg, false);
	}

	private void transOldMsg(Transport modifiedReciver,
			QueueRegister queueRegisterInfo, MessageWithSenderInfo msg) {
		transMsg(modifiedReciver, queueRegisterInfo, msg, true);
	}

	/**
	 * 
	 * transMsg 功能： 发送消息
	 * 
	 * 
	 * @param modifiedReciver
	 * @param queueRegisterInfo
	 * @param msg
	 * @param beold
	 */
	private void transMsg(Transport modifiedReciver,
			QueueRegister queueRegisterInfo, MessageWithSenderInfo msg,
			boolean beold) {
		// Removal under the messages monitor decides which thread owns the message: only the one
		// that removes it goes on to send.
		boolean exist = true;
		synchronized (messages) {
			exist = messages.remove(msg);
		}
        // Only a still-new message lowers the counter, because old messages were already counted
        // down when they were flagged.
        if (exist && !msg.isOld()) {
        	int count = newMessageCount.decrementAndGet();
        	if(count < 0){
        		new Exception("transMsg_"+count).printStackTrace();
        	}
        }
        if(exist){
        	boolean timeout = msg.timeout();
        	MessageSelector selector = modifiedReciver
        			.getSelector();
        	// Selectors set to reset after a send are reset only for messages that had not timed
        	// out.
        	if (selector != null && selector.isResetAfterSend()) {
        		if(!timeout)
        			selector.reset();
        	}
        	_transferMsg(queueRegisterInfo, msg,
        			modifiedReciver);
        }
	}

	/**
	 * 
	 * 功能描述：终止处理
	 * 
	 */
	public void stop() {
		// Sets the flag, so the dispatch and scanner loops exit at their next check, and shuts
		// down the transfer thread pool once its queued transfers are done.
		if (!isStoped) {
			// The pool finishes transfers already queued before it ends; a later submission by a
			// running dispatch pass is then refused by the executor.
			isStoped = true;
			if (threadPool != null) {
				threadPool.shutdown();
			}
		}
	}
	
	
	/**
	 * 
	 * 功能描述： 验证消息是否合法
	 * 
	 * 
	 * @return 是否合法
	 */
	protected boolean validate(MessageWithSenderInfo msg){
		// Checks size first, so an oversized message is rejected with code 100002 even when the
		// queue is also full.
		byte []errorMsg = null;
		//判断消息大小
		long length = queueInfo.getMaxlength();
		// For example, with maxlength 1024 a 1025-byte command is rejected and a 1024-byte command
		// passes.
		if(msg.getCommand().length > length ){
			errorMsg = errorCodeConfig.getErrorInfo("100002", brokerName, queueName);
			_reply(errorMsg,msg,"100002");
			return false;
		}
		//判断队列是否满
		if(isQueueFull()){
			errorMsg = errorCodeConfig.getErrorInfo("100001", brokerName, queueName);
			_reply(errorMsg,msg,"100001");
			return false;
		}
		return true;
	}

	

	/**
	 * 超时消息扫描线程
	 * 
	 */
	class TimeoutScanner implements Runnable{
		/**
		 * Defaults to 1000 ms; the scan.interval system property replaces it, and an unparsable
		 * value is ignored.
		 */
		long interval = 1000;
		public TimeoutScanner(){
			String _interval = System.getProperty("scan.interval");
			if(_interval != null && _interval.trim().length() > 0){
				try{
					interval = Long.parseLong(_interval);
				}catch(Throwable e){}
			}
		}
		/**
		 * A positive message timeout takes precedence over the queue timeout; for example, message
		 * timeout 0, queue timeout 5000 and a message sent 6000 ms ago times out.
		 */
		private boolean isTimeOut(long messageTimeOut, long queueTimeOut, long sendTimeStamp) {
			// With neither timeout set, the message never times out.
			if (messageTimeOut <= 0 && queueTimeOut <= 0) {
				return false;
			}
			if (messageTimeOut <= 0) {
				if (System.currentTimeMillis() - sendTimeStamp > queueTimeOut) {
					return true;
				}
			} else {
				if (System.currentTimeMillis() - sendTimeStamp > messageTimeOut) {
					return true;
				}
			}
			return false;
		}
		public void run(){
			com.dc.messageserver.core.impl.Queue queue = null;
			while(!isStoped){
				try{
					//扫描间隔
					Thread.sleep(interval);
					// The queue is looked up again on each cycle, so a queue that is not
					// registered is only skipped until the next scan.
					queue = ServerManager.instance().getQueue(queueName);
					if(null == queue){
						continue;
					}
					IMessageTimeOutProcessor timeOutProcessor = 
						queue.getTimeoutProcessor();
					QueueRegister queueRegisterInfo = queue.getQueueRegisterInfo();
					// 复制队列快照
					Object[] messagesArray = messages.toArray();
					int i=0;
					for (; i < messagesArray.length; i++) {
						MessageWithSenderInfo first = (MessageWithSenderInfo)messagesArray[i];
						//判断是否超时
						long queueTimeOut = queue.getInfo().getTimeOut();
						long messageTimeOut = first.getTimeOut();
						boolean timeOut = isTimeOut(messageTimeOut,
								queueTimeOut, first.getSendTimeStamp());
						// With a timeout processor configured, every timed-out message, new or
						// old, is handed to it and nothing is routed here.
						if(timeOut && timeOutProcessor != null){
							timeOutProcessor.process(queue, first);
						}else{
							if (first.isOld() && timeOut) {
								// Without a processor, only old timed-out messages are routed, to
								// the next receiver in rotation; new ones are left to the dispatch
								// thread.
								Transport receiver = queueRegisterInfo
										.getReceiver(-1);
								// The receiver that woke this scan may be gone already; the
								// message then stays queued for the next scan.
								if (receiver == null) {
									continue;
								}
								transOldMsg(receiver, queueRegisterInfo, first);
								if (log.isInfoEnabled()) {
									log.info("route timeout message \n" + first
											+ " \n from queue [" + queueName
											+ "] finish!");
								}
							} 
						}
					}
				}catch(Throwable e){
					// Any failure ends only the current cycle; the loop sleeps and scans again
					// until stop() sets the flag.
					log.error("deal timeout message error!",e);
				}
			}
		}
	}
}
