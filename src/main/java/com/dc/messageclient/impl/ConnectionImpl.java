/*
 * Client connection to a message server's admin side. It starts a manager transport, sends admin
 * commands such as queue lookup, port query, full check, receiver registration, selector changes
 * and probes, and matches each answer to its request by correlation ID. send(Command) stores a
 * lock object in waitingReqs under a fresh ID, transmits, and waits. onCommand, which the
 * transport calls as listener, swaps the answer into that entry and wakes the waiter. The isClosed
 * flag gates init and stop, and sessions created here are kept in a list that stop tears down and
 * update walks.
 */
package com.dc.messageclient.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.config.ClientConfig;
import com.dc.messageclient.impl.config.TuneConfig;
import com.dc.messageclient.impl.deploy.AffirmDeployByAdmin;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageclient.impl.deploy.JVMAgent;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageclient.interfaces.Receiver;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageclient.interfaces.Session;
import com.dc.messageclient.interfaces.config.IClientConfig;
import com.dc.messageclient.ipc.server.IPCSenderTransport;
import com.dc.messageserver.core.impl.command.AdminCommandImpl;
import com.dc.messageserver.core.impl.command.DetectorCommand;
import com.dc.messageserver.core.impl.command.GetActionPortCommand;
import com.dc.messageserver.core.impl.command.ModifySelectorOrder;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.impl.manager.ManagerClientImpl;
import com.dc.messageserver.core.impl.transport.TCPTransport;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.AdminCommand;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.manager.IManagerClient;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.core.interfaces.transport.TransportListener;
import com.dc.messageserver.util.Transform;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection接口实现类。
 */
public class ConnectionImpl implements Connection, TransportListener, Observer {
	private final static MyLog log = MyLogHelper.getFactory().getLog(ConnectionImpl.class);

	/**
	 * Static and guarded by the class lock in getCorrelationID, so connections in one JVM never
	 * draw the same number.
	 */
	private static int seq = 0;
	/**
	 * Starts true so that init's compareAndSet can flip it exactly once; stop flips it back, also
	 * once.
	 */
	private AtomicBoolean isClosed = new AtomicBoolean(true);

	private URI serverAddress;
	@SuppressWarnings("rawtypes")
	private List<Session> sessions = new Vector<Session>();
	private int threadPoolSize = 20;

	private IManagerClient transport;
	/**
	 * Maps a correlation ID to the lock object of a waiting send or, once onCommand has run, to
	 * the answering Command.
	 */
	private ConcurrentHashMap<String, Object> waitingReqs = new ConcurrentHashMap<String, Object>();
	/**
	 * Milliseconds send waits for an answer. It starts at 0, so init loads it from TuneConfig; if
	 * it is set to 0 or less later, send waits without limit.
	 */
	private long waitTime = 0;
	/**
	 * Probe period in milliseconds for Detector; init overwrites it from the detect.period
	 * property.
	 */
	private long detectorTime = 1 * 60 * 1000;

	public ConnectionImpl() throws IOException, ServerException {
		config = ClientConfig.getInstance();

		// A URI that cannot be parsed is only logged; serverAddress then stays null and init still
		// runs with it.
		try {
			this.serverAddress = config.getServerURI();
		} catch (URISyntaxException e) {
			log.error("Load client config error", e);
		}

		// A ManagerException is rethrown as ServerException carrying only its message.
		try {
			this.init();
		} catch (ManagerException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
	}

    /**
	 * 以默认方式启动,并连接到指定地址的服务器上.
	 * 
	 * @param serverAddress
	 *            服务器的地址
	 */
	public ConnectionImpl(URI serverAddress) throws IOException,
			ServerException {
		this.serverAddress = serverAddress;

		try {
			this.init();
		} catch (ManagerException e) {
			throw new ServerException(e.getLocalizedMessage());
		}
	}

	/**
	 * 创建会话
	 * 
	 * @return 会话
	 * @see com.dc.messageclient.interfaces.Connection#createSession()
	 */
	@SuppressWarnings("unchecked")
	public Session createSession() {
		// The deploy mode is asked for again on each call, and the session is recorded so stop and
		// update can reach it.
		DeployMode mode = getDeployMode();
		SessionImpl session = new SessionImpl(this);
		session.setDeployMode(mode);
		sessions.add(session);
		return session;
	}

	/**
	 * 获得部署方式
	 * @return
	 */
	private DeployMode getDeployMode() {
		// NETWORK is the fallback: any exception from the lookup is printed and leaves this
		// default.
		DeployMode mode = DeployMode.NETWORK;
		try {
			mode = AffirmDeployByAdmin.getInstance().getDeployMode(this);
			if (log.isInfoEnabled()) {				
				log.info("deploy mode is :[" + mode + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mode;
	}

	/**
	 * 探测队列是否存在
	 * 
	 * @param name
	 *            队列名称
	 * @return
	 * @see com.dc.messageclient.interfaces.Connection#existsQueue(java.lang.String)
	 */
	public boolean existsQueue(String name) throws IOException {
		if(log.isInfoEnabled()){
			log.info("Start to check whether exists the queue with name[" + name + "]");
		}
		AdminCommandImpl lookupQueueCommand = new AdminCommandImpl(
				"lookup_queue");
		lookupQueueCommand.setQueueName(name);
		
		Command resultCommand = send(lookupQueueCommand);
		
		if (null != resultCommand && resultCommand.isAdminMessage()) {
			byte[] b = (byte[])resultCommand.getBody();
			// The body is decoded with the platform default charset and must equal "success",
			// ignoring case. Any other body, or no answer at all because send timed out, logs an
			// error and gives false.
			String resultStr = new String(b);
			if ("success".equalsIgnoreCase(resultStr)) {
				if(log.isInfoEnabled()){
					log.info("Look up Queue [" + name + "] Sucessfully.");
				}
				return true;
			}
		}
		log.error("Look up Queue [" + name + "] Failed.");
		return false;
	}
	
	/**
	 * 询问队列的行为端口号
	 * @param queueName
	 * @return int 队列的行为端口号
	 * @throws IOException 
	 */
	public int getActionPort(String queueName) throws IOException {
		if(log.isInfoEnabled()){
			log.info("Start to request queue [" + queueName + "] action port...");
		}
		Command resultCommand = askPort(queueName);
		if (null != resultCommand && resultCommand.isAdminMessage()) {
			AdminCommand cmd = (AdminCommand)resultCommand;
			int port = cmd.getActionPort();
			if(log.isInfoEnabled()){
				log.info("Get [" + queueName + "] action port =[" + port + "] sucessfully...");
			}
			return port;
		}
		// -1 means no admin answer came back, including a timeout inside send.
		return -1;
	}

	/**
	 * 请求队列的行为端口号
	 * @param queueName 队列名
	 * @return 服务端返回的命令
	 * @throws IOException
	 */
	private Command askPort(String queueName) throws IOException {
		AdminCommandImpl askPortCommand = new GetActionPortCommand(
				"ask_port");
		askPortCommand.setQueueName(queueName);
		return send(askPortCommand);
	}

	private String getCorrelationID() {
		String correlationID = null;
		// IDs look like <millis>_<seq>; with seq at 5 the ID ends in _5 and seq moves on to 6. The
		// class lock makes reading and incrementing seq one step across all instances.
		synchronized (ConnectionImpl.class) {
			correlationID = System.currentTimeMillis() + "_" + (seq++);
		}
		return correlationID;
	}

	/**
	 * 获得服务器端地址
	 * 
	 * @return
	 */
	public URI getServerAddress() {
		return serverAddress;
	}

	/**
	 * 获得任务线程池的大小值
	 * 
	 * @return 线程数值
	 * @see com.dc.messageclient.interfaces.Connection#getThreadPoolSize()
	 */
	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	/**
	 * 获取Transport实例
	 * 
	 * @return
	 */
	public IManagerClient getTransport() {
		return transport;
	}

	/**
	 * 开始连接到服务端，isClosed的状态将变为false
	 */
	private void init() throws ManagerException, ServerException {
		if (waitTime <= 0) {
			waitTime = TuneConfig.getInstance().getWaitTime();
			if(log.isDebugEnabled()){
				log.debug("wait time is " + waitTime);
			}
		}
		// The transport is built and started only by the call that moves isClosed from true to
		// false; a repeated init on an open connection skips this block.
		if (this.isClosed.compareAndSet(true, false)) {
			// This connection is the transport's listener, so answers arrive in onCommand.
			this.transport = new ManagerClientImpl(serverAddress, this);
			this.transport.setTransportListener(this);
			this.transport.start();

			String detect = System.getProperty("detect.period", "60000");
			// Long.valueOf throws NumberFormatException if detect.period is not a number.
			detectorTime = Long.valueOf(detect);

			String adtconn = System.getProperty("adtconn", "false");
			// Only the text true, in any case, starts the probe thread.
			if (adtconn.equalsIgnoreCase("true")) {
				Thread detectorThread = new Thread(new Detector());
				detectorThread.start();
			}
		}
	}

	/**
	 * 是否已经被关闭
	 * 
	 * @return 真假值
	 */
	public boolean isClosed() {
		return this.isClosed.get();
	}

	/**
	 * 询问队列是否满
	 * 
	 * @param queueName
	 *            队列名
	 * @return 真假值
	 * @throws IOException
	 */
	public boolean isQueueFull(String queueName) throws IOException {
		if (log.isInfoEnabled()) {
			log.info("Start to query whether to queue [" + queueName
					+ "] is full");
		}
		AdminCommandImpl queryQueueFull = new AdminCommandImpl(
				"is_queue_full");
		queryQueueFull.setQueueName(queueName);
		Command resultCommand = send(queryQueueFull);
		if (null != resultCommand && resultCommand.isAdminMessage()) {
			byte[] b = (byte[])resultCommand.getBody();
			String resultStr = new String(b);
			// Only Y or N is accepted, ignoring case. A missing answer or any other body falls
			// through to the IOException, so a timeout is never read as not full.
			if ("Y".equalsIgnoreCase(resultStr)) {
				if(log.isInfoEnabled()){
					log.info("Queue [" + queueName + "] is full");
				}
				return true;
			}else if("N".equalsIgnoreCase(resultStr)){
				if(log.isInfoEnabled()){
					log.info("Queue [" + queueName + "] is not full");
				}
					return false;
				}
			}
		throw new IOException("Could not connect to Admin Server when query whether queue is full.");
	}

	public void onCommand(byte[] cmd) {
		if(log.isInfoEnabled()){
			log.info("Received a new admin command response. ");
		}
		Command command = null;
		// An IOException here is printed and leaves command null.
		try {
			command = (Command)Transform.unmarshal(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An answer that cannot be read names no request; it is dropped, and its sender times out.
		if (command == null) {
			return;
		}
		String corID = command.getCorrelationID();
		
		// 根据发送出去的命令的correlationID，获得对应的请求结果同步的对象(对应的线程将挂起在此对象上)的锁，然后唤醒被挂起的对象。
		Object synObj = this.waitingReqs.get(corID);
		if(null != synObj) {
			// The lock object is swapped for the answer while its lock is held. send checks the
			// map under the same lock before waiting, so an answer that lands before send starts
			// to wait is still seen.
			synchronized(synObj) {
				if(corID != null) {
					this.waitingReqs.put(corID, command);
				}
				synObj.notify();//只允许一个所等待的线程被唤醒，并且该线程只有在当前线程放弃对象的锁才可以继续执行。
			}
		} else {
			// No entry means send has already removed it, after a timeout, an interrupt or a
			// failed transport send, or the ID was never issued here.
			log.error("Get response command failed , there is no synObj correspond to this correlationID : " + corID + 
					" , Object = " + this);
		}
	}

	/**
	 * 注册receiver
	 * 
	 * @param receiver
	 *            接收器
	 * @see com.dc.messageclient.interfaces.Connection#registReceiver(com.dc.messageclient.interfaces.Receiver)
	 */
	public boolean registReceiver(Receiver receiver) throws IOException {
		// Registers with a null selector.
		return registReceiver(receiver, null);
	}
	
	/**
	 * 注册receiver
	 * 
	 * @param receiver
	 *            接收器
	 * @param selector
	 *            选择器
	 */
	public boolean registReceiver(Receiver receiver, String selector) throws IOException {
		if(log.isInfoEnabled()){
			log.info("Start to regist Receiver ID : [" + receiver.getSoleID() + "]");
		}
		DeployMode mode = getDeployMode();
		//choose who are you.
		AdminCommandImpl command = null;
		command = getRegisterCommand(receiver, selector);
		RegisterCommand cmd = (RegisterCommand) command;
		
		// The client ID joins the JVM agent ID with the hash of this class's loader, so copies of
		// this class loaded by different class loaders in one JVM get different IDs as long as the
		// loaders' hash codes differ.
		String id = JVMAgent.getID() + "-" + this.getClass().getClassLoader().hashCode();
		switch (mode) {
			// VMEM and MEM differ only in the mode text set on the command.
			case VMEM:
				cmd.setDeployMode(DeployMode.VMEM.getDesc());
				cmd.setClientID(id);
				return register(receiver, command);
			case MEM:
				cmd.setDeployMode(DeployMode.MEM.getDesc());
				cmd.setClientID(id);
				return register(receiver, command);
			case NETWORK:
				// For NETWORK the receiver's transport must be a TCPTransport whose check passes.
				// The command is then rebuilt fresh, without a deploy mode or client ID.
				if (((TCPTransport) receiver.getTransport()).check()) {
					command = getRegisterCommand(receiver, selector);
					return register(receiver, command);
				}
	
				// A failed check, like any mode not listed, ends in false.
				break;
	
			default:
				break;
		}
		
		return false;
	}

	private AdminCommandImpl getRegisterCommand(Receiver receiver, String selector) {
		AdminCommandImpl command = new RegisterCommand(
				"ask_regist");
		command.setRegistSole("receiver");
		command.setSoleID(receiver.getSoleID());
		command.setQueueName(receiver.getQueueName());
		// A null selector is passed on unchanged.
		command.setSelector(selector);
		return command;
	}

	private boolean register(Receiver receiver, AdminCommandImpl command)
			throws IOException {
		// Success needs an admin answer whose body is "success", ignoring case; a null from send
		// after a timeout counts as failure.
		Command resultCommand = send(command);
		if (null != resultCommand && resultCommand.isAdminMessage()) {
			//恢复请求的结果。
			byte[] b = (byte[])resultCommand.getBody();
			String resultStr = new String(b);
			if ("success".equalsIgnoreCase(resultStr)) {
				if(log.isInfoEnabled()){
					log.info("Regist Reciever [" + receiver.getSoleID() + "] on Queue ["
						+ receiver.getQueueName() + "] Sucessfully");
				}
				return true;
			}
		}
		log.error("Regist Reciever [" + receiver.getSoleID() + "] on Queue ["
				+ receiver.getQueueName() + "] Failed");
		return false;
	}

	/**
	 * Synchronized on the connection, so one request is in flight at a time. The lock object is
	 * registered before the transport send so that a fast response finds it. Returns null on
	 * timeout or interrupt. The entry is removed in every case, a failed transport send too, so a
	 * late response counts as unmatched.
	 */
	public synchronized Command send(Command command) throws IOException {
		String corId = getCorrelationID();
		command.setCorrelationID(corId);
		
		Command resultCommand = null;
		Object synObj = new Object();
		this.waitingReqs.put(corId, synObj);
		
		try {
			byte[] marshal = Transform.marshal(command);
			this.transport.send(marshal);
		} catch (IOException e1) {
			this.waitingReqs.remove(corId);
			throw e1;
		} catch (ManagerException e) {
			this.waitingReqs.remove(corId);
			// A ManagerException becomes an IOException with the same message, so callers handle a
			// single exception type.
			throw new IOException(e.getMessage());
		}
		
		//建立同步请求的结果，用于获得消息的响应。
		Object obj = null;
		synchronized(synObj) {
			obj = this.waitingReqs.get(corId);
			// The map is checked under the lock first because onCommand may already have stored
			// the answer between the transport send and this block; waiting then would sleep
			// through an answer that has already come.
			if(!(obj instanceof Command)) {//如果没有获得返回结果，则挂起该Transsport线程等待执行结果。
				if(waitTime > 0) {
					try {
						synObj.wait(waitTime);//如果在等待的时间范围内还没有返回，则会自动唤醒当前所等待的线程（有可能是InterruptedException异常）
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						// With no positive wait time, this waits until onCommand notifies. An
						// interrupt is printed and then falls through to the map check like a
						// timeout.
						synObj.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			obj = this.waitingReqs.remove(corId);
			// If the entry still holds the lock object rather than a Command, the wait ended by
			// timeout or interrupt.
			if(obj instanceof Command) {
				resultCommand = (Command)obj;
			} else {
				log.error("ConnectionImpl has not received response command.");
				return null;
			}
		}
		return resultCommand;
	}

	/**
	 * 设置任务线程池大小值
	 * 
	 * @param threadPoolSize
	 *            值
	 * @see com.dc.messageclient.interfaces.Connection#setThreadPoolSize(int)
	 */
	public void setThreadPoolSize(int threadPoolSize) {
		// Nothing in this class reads it except getThreadPoolSize.
		this.threadPoolSize = threadPoolSize;
	}

	/**
	 * 设置超时
	 * 
	 * @param timeOut
	 *            超时时间值
	 * @see com.dc.messageclient.interfaces.Connection#setTimeOut(long)
	 */
	public void setTimeOut(long timeOut) {
		// send reads this on every request, so a change applies to later requests.
		this.waitTime = timeOut;
	}


	/**
	 * 停止发送和接收消息。
	 * 
	 * @see com.dc.messageclient.interfaces.Connection#stop()
	 */
	public void stop() throws ServerException {
		// Only the call that flips isClosed from false to true stops anything; later calls return
		// at once.
		if (this.isClosed.compareAndSet(false, true)) {
			this.transport.stop();

			for (int i = 0; i < sessions.size(); i++) {
				Session session = sessions.get(i);
				session.stop();
				// Each stopped session is removed, and stepping i back after a removal keeps the
				// next session from being skipped. With [A, B], A is stopped and removed at i = 0,
				// i drops to -1 and then rises to 0, which is now B.
				if (sessions.remove(session)) {
					i--;
				}
			}
		}
	}

	@Override
	public boolean modifySelector(Receiver receiver,String newSelector) {
		               
		      if(log.isInfoEnabled()){
				log.info("Start modify selector to ["+newSelector+"] of  Reciever ID : [" + receiver.getSoleID() + "]");
		       }
		      
		      
			   ModifySelectorOrder order =  new ModifySelectorOrder(receiver.getSoleID(),receiver.getQueueName(),newSelector);
			   order.encode();
			   try{
				   // No answer is awaited here. True means send returned without throwing, and any
				   // exception is logged and gives false.
				   this.send(order.getOrder());
				   return true;
			   }catch(Exception  e){
				   log.error(e);
				   return false;
			   }
	}
	
	@Override
	public boolean modifySelectorAndReset(Receiver receiver,String newSelector,String resetSelector) {
		               
		      if(log.isInfoEnabled()){
				log.info("Start modify selector to ["+newSelector+"] of  Reciever ID : [" + receiver.getSoleID() + "]");
		       }
		      
		      
			   // Same flow as modifySelector, with resetSelector also carried by the order.
			   ModifySelectorOrder order =  new ModifySelectorOrder(receiver.getSoleID(),receiver.getQueueName(),newSelector,resetSelector);
			   order.encode();
			   try{
				   this.send(order.getOrder());
				   return true;
			   }catch(Exception  e){
				   log.error(e);
				   return false;
			   }
	}
	
	/**
	 * Holding the connection lock, a raw write waits until any send(Command) in progress has its
	 * answer or times out, because that method keeps the lock while it waits.
	 */
	private synchronized void send(byte[] order ) throws IOException {
		try {
			this.transport.send(order);
		} catch (ManagerException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// Stops and releases the IPC sender transports of every session. Other transport types are
		// left alone.
		// Both collections lock on themselves, so holding their locks keeps a concurrent
		// createSession or createSender from breaking the iteration.
		synchronized (sessions) {
			for (Iterator<Session> it = sessions.iterator(); it.hasNext();) {
				Session session = it.next();
				Map<String,Sender> allSenders = session.getSenders();
				synchronized (allSenders) {
					Iterator<Entry<String, Sender>> itSender = allSenders.entrySet().iterator();
					while(itSender.hasNext()){
						Entry<String, Sender> entry = itSender.next();
						Sender sender = entry.getValue();
						Transport transport = sender.getTransport();
						if(transport instanceof IPCSenderTransport){
							((IPCSenderTransport)transport).stop();
							((IPCSenderTransport)transport).release();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Static, so it is shared by every connection; only the no-argument constructor sets it.
	 */
	private static IClientConfig config = null;
	
	/**
	 * Periodic probe, run only when adtconn is true. Every detectorTime milliseconds it sends a
	 * DetectorCommand through send, which takes the connection lock, so probes queue behind other
	 * requests. isClosed is checked only before the sleep, so a stop during the sleep still lets
	 * one more probe go out.
	 */
	class Detector implements Runnable {
		public void run() {
			while(true){
				if(ConnectionImpl.this.isClosed.get()){
					break;
				}
				try {
					Thread.sleep(detectorTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				DetectorCommand detect = new DetectorCommand();
				try {
					// The result is ignored, and a timeout returns null without an error.
					// Exceptions are printed and the loop carries on.
					ConnectionImpl.this.send(detect);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
}
