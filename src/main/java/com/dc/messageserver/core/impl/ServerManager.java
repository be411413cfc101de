/*
 * Builds and runs a message broker from the first broker in the loaded configuration. Construction
 * creates one Queue or Topic object for each configured destination, each with a server transport
 * on its connector's protocol, host and port, plus an admin server on the manage connector.
 * start() then recovers persisted queue data and durable topic subscribers, and starts every
 * transport, the admin server, the optional JMX beans and the optional web console. addQueue,
 * addTopic, removeQueue and removeTopic change the running set, keeping the in-memory maps, the
 * static BrokerBean and the server config in step. instance() returns the one cached instance.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.config.TuneConfig;
import com.dc.messageserver.console.WebServer;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.ErrorCodeConfig;
import com.dc.messageserver.core.impl.config.PersistenceBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.impl.config.TopicBean;
import com.dc.messageserver.core.impl.manager.ManagerAcceptListener;
import com.dc.messageserver.core.impl.manager.ManagerServerImpl;
import com.dc.messageserver.core.impl.transport.SelectorManager;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.IService;
import com.dc.messageserver.core.interfaces.QueueInUsingException;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.IManagerServer;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.jmx.Authenticate;
import com.dc.messageserver.jmx.BrokerService;
import com.dc.messageserver.jmx.JMXAgent;
import com.dc.messageserver.jmx.Persistence;
import com.dc.messageserver.jmx.QueueManager;
import com.dc.messageserver.jmx.QueueView;
import com.dc.messageserver.jmx.TimeOutProcessors;
import com.dc.messageserver.jmx.TopicManager;
import com.dc.messageserver.jmx.TopicView;
import com.dc.messageserver.persistent.impls.file.RecoveryForFileStore;
import com.dc.messageserver.persistent.impls.topic.DurableMessageQueue;
import com.dc.messageserver.persistent.interfaces.Recovery;
import com.dc.messageserver.util.TransportMap;
import com.dc.messageserver.util.URIUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerManager implements IService {
	
	/**
	 * Static so getBrokerBean() can be read without the instance; init() sets it, and the add and
	 * remove methods then change its contents in place.
	 */
	private static BrokerBean brokerBean = null;
	
	public static BrokerBean getBrokerBean(){
		return brokerBean;
	}

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ServerManager.class);
	
	private WebServer ws;

	/**
	 * The single instance. Whichever instance() overload runs first creates it, and later calls of
	 * either overload return it unchanged, ignoring their arguments.
	 */
	private static ServerManager serverManager = null;

	/**
	 * Builds from Config.getInstance() and ErrorCodeConfig.getInstance(). A ManagerException from
	 * the constructor is printed and rethrown as an IOException carrying its message.
	 */
	public static ServerManager instance() throws URISyntaxException,
			IOException, ConfigurationException {
		if (serverManager == null) {
			try {
				serverManager = new ServerManager();
			} catch (ManagerException e) {
				e.printStackTrace();
				throw new IOException(e.getLocalizedMessage());
			}
		}
		return serverManager;
	}

	/**
	 * Maps each queue or topic name to the transport listening for it. Queues and topics share
	 * this one key space, so start() and stop() handle both kinds in a single loop.
	 */
	private Hashtable<String, ServerTransport> actionTransportRegister = new Hashtable<String, ServerTransport>();

	private IManagerServer adminTransport;
	
	private JMXAgent agent = null;
	
	private ErrorCodeConfig errorCodeConfig = null;
	
	private AtomicBoolean isstarted = new AtomicBoolean();

	/**
	 * Runtime queue objects by name; each entry has a transport under the same key in
	 * actionTransportRegister.
	 */
	private Hashtable<String, Queue> queues = new Hashtable<String, Queue>();
	
	private Hashtable<String, Topic> topics = new Hashtable<String, Topic>();

	private Config serverConfig = null;

	/**
	 * init() writes the broker's selector count here before createAdminManager and
	 * createActionManager run.
	 */
	private TuneConfig tuneConfig = TuneConfig.getInstance();

	private ServerManager() throws IOException, URISyntaxException,
			ConfigurationException, ManagerException {
		
		serverConfig = Config.getInstance();
		errorCodeConfig = ErrorCodeConfig.getInstance();
		init();
	}
	
	
	/**
	 * Shared by both constructors: picks the broker, applies its selector count, then builds the
	 * admin server and the destination transports. Transports are only created here; start()
	 * starts them.
	 */
	private void init() throws ConfigurationException, IOException, URISyntaxException, ManagerException{
		
		Iterator<String> iterator = serverConfig.getBrokers().keySet().iterator();
		// Only the first broker key the iterator yields is used. At least one broker must be
		// configured, because brokerBean is read right after this block.
		if(iterator.hasNext()){
			String key = iterator.next();
			brokerBean = serverConfig.getBrokerByName(key);
		}
		
		int selectors =  brokerBean.getSelectorcount();
		// A selector count of zero or less keeps the TuneConfig default.
		if(selectors > 0){
			tuneConfig.setSelectors(selectors);
		}
		createAdminManager();
		createActionManager();
	}
	

	/**
	 * Same caching as the no-argument overload, but the first call reloads the server and
	 * error-code configs from the given streams and their schemas. A ManagerException is logged
	 * and rethrown as an IOException.
	 */
	public static ServerManager instance(InputStream serverConfig,
			InputStream schema, InputStream errorConfig, InputStream errorSchema)
			throws ConfigurationException, IOException, URISyntaxException {
		if (serverManager == null) {
			try {
				serverManager = new ServerManager(serverConfig, schema,
						errorConfig, errorSchema);
			} catch (ManagerException e) {
				log.error(e);
				throw new IOException(e.getLocalizedMessage());
			}
		}
		return serverManager;
	}

	private ServerManager(InputStream serverConfig, InputStream schema,
			InputStream errorConfig, InputStream errorSchema)
			throws ConfigurationException, IOException, URISyntaxException, ManagerException {
		this.serverConfig = Config.instance();

		this.serverConfig.reload(serverConfig, schema);

		errorCodeConfig = ErrorCodeConfig.instance();
		errorCodeConfig.reload(errorConfig, errorSchema);
		init();
	}
	
	/**
	 * Validates before changing any state: a duplicate name, or a port already used by an existing
	 * connector, throws without touching anything. After that the queue and its connector are
	 * added to brokerBean and the maps, and any failure inside the try block undoes the map, bean,
	 * connector and config entries before rethrowing.
	 */
	public void addQueue(String queueName, QueueBean info, ConnectorBean connectorDesc) throws Exception {
		if(queues.containsKey(queueName)){
			log.error("queue "+ queueName +" already exist...");
			throw new Exception("queue " + queueName +"already exist...");
		}else{
			//check port is in using
			if(!portNotInUse(info,connectorDesc)){
				throw new Exception("Port "+connectorDesc.getPort()+" of queue "+queueName+"is already in use!");
			}
		}
		brokerBean.addQueue(info);	//add queue info into broker bean
		brokerBean.addConnector(connectorDesc);	//add connector info into broker bean
		
		Queue queue = new Queue(queueName, info);
		queues.put(queueName, queue);
		
		try {
			AcceptListener messageListener = new AcceptActionProcessor(queueName);

			String queueProtocol = connectorDesc.getProtocol();
			String queueIp = connectorDesc.getHost();
			int queuePort = connectorDesc.getPort();
			URI uri = URIUtil.createURI(queueProtocol, queueIp, queuePort);
			ServerTransport queueTransport = TransportFactory.getInstance()	
					.getServerTransport(uri, messageListener);
			actionTransportRegister.put(queueName, queueTransport);		//update actionTransportRegister
			serverConfig.addQueue(queue,connectorDesc);		//update the server config file
			// agent is only set once start() has run with JMX enabled. Before that, the queue's
			// MBean is registered later by registerQueues(), which walks the queues map.
			if(brokerBean.isUsejmx() && null != agent){
				//register jmx of queue
				QueueView mbean = new QueueView(queue);
				agent.registerQueue(mbean);
			}
			
			log.info("add queue "+queueName +" successfully...");
			// Listening begins only once the queue is in the maps, the config and JMX, so incoming
			// connections find it registered.
			queueTransport.start();
			queue.initTimeOutProcessor();
			queue.startTimeOutProcessor();
			if (log.isInfoEnabled()) {
				log.info("Queue [" + queueName + "] has been started...");
			}
		} catch (Exception e) {
			// Removes the entries added above, so a retry with the same name and port passes the
			// duplicate and port checks again.
			Queue q = queues.remove(queueName);
			brokerBean.getQueues().remove(queueName);
			brokerBean.getConnectors().remove(connectorDesc.getName());
			serverConfig.deleteQueue(q);
			log.error("add queue "+queueName +" failed ...");
			throw e;
		}

	}

	/**
	 * 判断新增加的队列的监听端口是否已存在
	 */
	private boolean portNotInUse(QueueBean info,ConnectorBean connectorDesc){
		int queuePort = connectorDesc.getPort();
		Map<String, ConnectorBean> connectors = brokerBean.getConnectors();
		Set<Map.Entry<String, ConnectorBean>> entrySet = connectors.entrySet();
		for (Map.Entry<String, ConnectorBean> entry : entrySet) {
			ConnectorBean bean = entry.getValue();
			int port = bean.getPort();
			if(queuePort == port){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Handles each configured queue, then each topic: it creates the runtime object, looks up the
	 * connector named in the destination's bean, and builds the URI from protocol, host and port.
	 * It then obtains a transport whose listener routes accepted connections to that destination
	 * name. Transports are registered here but not started.
	 */
	private void createActionManager() throws URISyntaxException,
			IOException, ConfigurationException {

		Iterator<String> it = brokerBean.getQueues().keySet().iterator();
		while (it.hasNext()) {
			String queueName = it.next();
			QueueBean queueBean = brokerBean.getQueueByName(queueName);
			// Built from the name alone, whereas addQueue passes the QueueBean as well.
			Queue queue = new Queue(queueName);
			queues.put(queueName, queue);

			AcceptListener messageListener = new AcceptActionProcessor(
					queueName);

			ConnectorBean connectorByName = brokerBean.getConnectorByName(queueBean.getConnector());
			String queueProtocol = connectorByName.getProtocol();
			String queueIp = connectorByName.getHost();
			int queuePort = connectorByName.getPort();
			URI uri = URIUtil.createURI(queueProtocol, queueIp, queuePort);
			ServerTransport queueTransport = TransportFactory.getInstance()
					.getServerTransport(uri, messageListener);
			actionTransportRegister.put(queueName, queueTransport);
			
			
			if (log.isInfoEnabled()) {
				log.info("Queue [" + queueName + "] created...");
			}
		}
		
		//create topic
		for (Map.Entry<String, TopicBean> entry : brokerBean.getTopics().entrySet()) {
			String topicName = entry.getKey();
			TopicBean bean = entry.getValue();
			Topic topic = new Topic(topicName);
			topics.put(topicName, topic);
			
			// Topics get a TopicAcceptProcessorListener, where queues get an
			// AcceptActionProcessor.
			AcceptListener messageListener = new TopicAcceptProcessorListener(topicName);

			ConnectorBean connectorByName = brokerBean.getConnectorByName(bean.getConnector());
			String queueProtocol = connectorByName.getProtocol();
			String queueIp = connectorByName.getHost();
			int queuePort = connectorByName.getPort();
			URI uri = URIUtil.createURI(queueProtocol, queueIp, queuePort);
			ServerTransport queueTransport = TransportFactory.getInstance()
					.getServerTransport(uri, messageListener);
			actionTransportRegister.put(topicName, queueTransport);

			if (log.isInfoEnabled()) {
				log.info("Queue [" + topicName + "] created...");
			}
		}
	}

	/**
	 * Only the "file" persistence type, compared ignoring case, is handled. A missing persistence
	 * bean or any other type throws an IOException, which start() logs before moving on to the
	 * next queue.
	 */
	private void recover(Queue queue) throws IOException,
			ConfigurationException {
		Recovery recoveryTask = null;
		String persistenceName = queue.getInfo().getPersistenceName();
		PersistenceBean persistenceByName = brokerBean
				.getPersistenceByName(persistenceName);
		if (persistenceByName == null) {
			throw new IOException("persistent config error");
		}
		String persistenceType = persistenceByName.getType();
		if (persistenceType.equalsIgnoreCase("file")) {
			recoveryTask = new RecoveryForFileStore(queue,
					brokerBean.getBrokername());
			// Recovery runs on its own thread, so start() goes on to open transports while the
			// files may still be being read.
			new Thread(recoveryTask,"recovery thread of queue " + queue.getQueueName() + " start...").start();
		} else {
			throw new IOException("unspport persistent type...");
		}
	}

	/**
	 * Builds the admin server on the connector named by the broker's manage connector. The null
	 * check keeps a second call from replacing an existing admin server; start() starts it.
	 */
	private void createAdminManager() throws IOException,
			URISyntaxException, ManagerException {

		ConnectorBean connectorBean = brokerBean
				.getConnectorByName(brokerBean.getManageConnector());
		ManagerAcceptListener adminListener = new ManagerAcceptListener();
		if (adminTransport == null) {
			adminTransport = new ManagerServerImpl(connectorBean.getHost(),
					connectorBean.getPort());
			adminTransport.setServerTransportListener(adminListener);
		}
	}

	public Queue getQueue(String queueName) {
		return queues.get(queueName);
	}
	
	/**
	 * Each register helper catches and logs its own failure, so one failed MBean does not stop the
	 * rest of the JMX setup in start().
	 */
	private void registerQueueManager(){
		try {
			QueueManager queueManager = new QueueManager();
			agent.registerQueueManager(queueManager);
		} catch (Exception e) {
			log.error("register queueManager failed ...", e);
		}
	}
	
	private void registerQueues() {
		Set<String> queueSet = queues.keySet();
		Iterator<String> iterator = queueSet.iterator();
		while (iterator.hasNext()) {
			String queueName = iterator.next();
			Queue queue = queues.get(queueName);
			try {
				QueueView queueView = new QueueView(queue);
				agent.registerQueue(queueView);
			} catch (Exception e) {
				log.error("register queue "+queueName+" failed ...", e);
			} 
		}
	}
	
	private void registerTimeOutProcessors() {
		try {
			TimeOutProcessors processors = new TimeOutProcessors();
			agent.registerTimeOutProcessors(processors);
		} catch (Exception e) {
			log.error("register processors failed ...", e);
		} 
	}
	
	/**
	 * Refuses to remove the queue while TransportMap holds an entry for its connector's host and
	 * port, throwing QueueInUsingException. Otherwise it stops the listener first so no new
	 * connections arrive, then unregisters the MBean named "queue_" plus the name, stops the
	 * queue, and removes it from the config, from brokerBean and from the connectors.
	 */
	public void removeQueue (String queueName) throws URISyntaxException, IOException, ServerException {
		ConnectorBean connectorByQueueName = brokerBean.getConnectorByQueueName(queueName);
		int queueListenerPort = connectorByQueueName.getPort();
		String host = connectorByQueueName.getHost();
		if(TransportMap.getInstance().contains(host, queueListenerPort)){
			throw new QueueInUsingException("queue with name "+queueName+" is in using, can not be deleted!");
		}
		
		ServerTransport serverTransport = actionTransportRegister.get(queueName);
		serverTransport.stop();
		
		if (brokerBean.isUsejmx() && null != agent) {
			try {
				agent.unRegister("queue_"+queueName);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Queue queue = queues.remove(queueName);
		queue.stop();
		
		serverConfig.deleteQueue(queue);
		
		brokerBean.removeQueue(queueName);
		brokerBean.getConnectors().remove(connectorByQueueName.getName());
		
		log.info("remove queue "+queueName +" successfully...");
		
	}

	/**
	 * The compare-and-set lets only the first caller through; later calls return at once.
	 * Persisted queues and durable topic subscribers are restored before any transport accepts
	 * connections, and then the admin server, the JMX agent with its MBeans, and the web console
	 * follow.
	 */
	public void start() throws ServerException {
		if (!isstarted.compareAndSet(false, true)) {
			return;
		}

		Set keys = queues.keySet();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			String queueName = (String) iterator.next();
			Queue queue = queues.get(queueName);
			
			// Timeout processors start for every queue, persistent or not; a failed recovery is
			// only logged.
			if(queue.getInfo().isPersistence()){
				try {
					recover(queue);
				} catch (IOException e) {
					log.error("recovery queue "+queueName +" failed ...");
				}
			}
			
			queue.startTimeOutProcessor();
		}
		
		String brokerName = getBrokerBean().getBrokername();
		// Relative to the working directory. For broker b1 this gives data/b1/topic where the
		// separator is /, and each topic's files are read from a subdirectory named after the
		// topic.
		String parentsDir = "data" + File.separator + brokerName + File.separator + "topic";
		for (Map.Entry<String, Topic> entry : topics.entrySet()) {
			try {
				recoverTopicDurableSubscriber(parentsDir,entry.getValue());
			} catch (IOException e) {
				String errorMessage = "recoery Topic["+entry.getKey()+"] DurableSubscriber failed !";
				log.error(errorMessage, e);
			}
		}

		Iterator<String> iterator1 = actionTransportRegister.keySet()
				.iterator();
		while (iterator1.hasNext()) {
			String queueName = iterator1.next();
			ServerTransport serverTransport = actionTransportRegister
					.get(queueName);
			if (log.isInfoEnabled()) {
				log.info("Queue [" + queueName + "] has been started...");
			}
			serverTransport.start();
		}

		if (adminTransport != null) {
			adminTransport.start();
		}
		if (log.isInfoEnabled()) {
			log.info("[Admin Manager] started...");
		}

		// agent is assigned only here, which is why the add and remove methods check it for null
		// before touching JMX.
		if(brokerBean.isUsejmx()){
			try {
				agent = JMXAgent.getInstance();
				registerQueues();
				registerQueueManager();
				
				registerTopic();
				registerTopicManager();
				
				registerBrokerService();
				registerPersistence();
				registerTimeOutProcessors();
				registerAuthenticate();
				agent.start();
			} catch (IOException e) {
				log.error("start jmx failed...",e);
			}
		}
		
		if(brokerBean.isWebconsole()){
			ws = new WebServer();
			ws.start();
		}
		
		
		isstarted.set(true);
		System.out.println("----------------------MessageServer is already started ----------------------");
	}

	private void registerTopicManager() {
		try {
			TopicManager topicManager = new TopicManager();
			agent.registerTopicManager(topicManager);
		} catch (Exception e) {
			log.error("register topicManager failed ...", e);
		} 
	}

	private void registerTopic() {
		Set<String> topicSet = topics.keySet();
		Iterator<String> iterator = topicSet.iterator();
		while (iterator.hasNext()) {
			String topicName = iterator.next();
			Topic topic = topics.get(topicName);
			try {
				TopicView topicView = new TopicView(topic);
				agent.registerTopic(topicView);
			} catch (Exception e) {
				log.error("register topic "+topicName+" failed ...", e);
			} 
		}
	}

	private void registerBrokerService() {
		try {
			BrokerService brokerService = new BrokerService();
			agent.registerBrokerService(brokerService);
		} catch (Exception e) {
			log.error("register brokerService failed ...", e);
		} 
	}
	
	private void registerPersistence() {
		Persistence p = new Persistence();
		try {
			agent.registerPersistence(p);
		} catch (Exception e) {
			log.error("register persistence failed ...", e);
		} 
	}

	/**
	 * Shuts down roughly in reverse order: the admin server, the shared SelectorManager, every
	 * destination transport, every queue, the web console and the JMX agent. Caught errors are
	 * printed or logged and the sequence continues. It ends by starting a thread that sleeps 2000
	 * ms and then calls System.exit(0), so stop() returns first and the JVM ends shortly after.
	 */
	public void stop() {

		if (log.isInfoEnabled()) {
			log.info("begin to stop smartmq server ...");
		}
		if (adminTransport != null) {
			try {
				adminTransport.stop();
			} catch (ServerException e1) {
			}
		}

		try {
			SelectorManager.getInstance().close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Iterator<String> iterator = actionTransportRegister.keySet().iterator();
		while (iterator.hasNext()) {
			String queueName = iterator.next();
			ServerTransport serverTransport = actionTransportRegister
					.get(queueName);
			try {
				serverTransport.stop();
			} catch (ServerException e) {
				e.printStackTrace();
			}
		}

		Iterator it = queues.keySet().iterator();
		while (it.hasNext()) {
			String queueName = (String) it.next();
			Queue queue = queues.get(queueName);
			queue.stop();
		}
		
		if(brokerBean.isWebconsole()){
			ws.stop();
		}
		
		if (brokerBean.isUsejmx() && null != agent) {
			try {
				agent.stop();
			} catch (IOException e) {
				log.error("stop jmxagent failed ... ", e);
			}
		}
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		});
		t.start();
	}

	public String getVersion() {
		return "1.0.0.0";
	}

	public Topic getTopic(String topicName) {
		return topics.get(topicName);
	}
	
	/**
	 * Restores durable subscribers from parentsDir/topicName if that directory exists. Files are
	 * grouped by subscriber key, and only keys with exactly two files are restored: each becomes a
	 * DurableMessageQueue stored under the key, and a SubscriberObject is registered with null for
	 * its first two arguments.
	 */
	private void recoverTopicDurableSubscriber(String parentsDir, Topic topic) throws IOException {
		String topicName = topic.getTopicName();
		String dir =  parentsDir + File.separator + topicName;
		File directory = new File(dir);
		if(directory.exists() && directory.isDirectory()) {
			File[] allfiles = directory.listFiles();
			Map<String, List<File>> subscribers = getAllDurableSubscriber(allfiles);
			for (Map.Entry<String, List<File>> entry : subscribers.entrySet()) {
				String durableKey = entry.getKey();
				List<File> files = entry.getValue();
				if(files != null && files.size()==2) {
					DurableMessageQueue messageQueue;
					File file = files.get(0);
					String fileName = file.getName();
					String[] names = fileName.split("_");
					// listFiles gives no fixed order, so the file whose first underscore-separated
					// token is "buffer" is passed right after the topic name, whichever list
					// position it holds.
					if(names[0].equals("buffer")) {
						messageQueue = new DurableMessageQueue(topicName,files.get(0),files.get(1));
					} else {
						messageQueue = new DurableMessageQueue(topicName,files.get(1),files.get(0));
					}
					topic.getProcessor().getAllDurableQueue().put(durableKey, messageQueue);
					SubscriberObject subObj = new SubscriberObject(null,null,durableKey);
					topic.getTopicRegisterInfo().registerSubscriber(subObj);
				}
			}
		}
	}

	/**
	 * Groups files by the second underscore-separated token of their names and skips names with
	 * fewer than three tokens. For example, a_s1_x and b_s1_y both go under s1, while a_s1 is
	 * ignored.
	 */
	private Map<String, List<File>> getAllDurableSubscriber(File[] files) {
		Map<String, List<File>> subscribers = new HashMap<String, List<File>>();
		for (File file : files) {
			String[] names = file.getName().split("_");
			if(names.length >= 3) {
				List<File> fileList = subscribers.get(names[1]);
				if(fileList == null) {
					fileList = new ArrayList<File>();
					subscribers.put(names[1], fileList);
				}
				fileList.add(file);
			} 
		}
		return subscribers;
	}

	
	/**
	 * Follows the same checks, ordering and rollback as addQueue, using a
	 * TopicAcceptProcessorListener and the topic config entries. No timeout processor is
	 * initialised or started for a topic.
	 */
	public void addTopic(String topicName, TopicBean info,ConnectorBean connectorDesc) throws Exception {
		if(topics.containsKey(topicName)){
			log.error("topic "+ topicName +" already exist...");
			throw new Exception("topic " + topicName +"already exist...");
		}else{
			//check port is in using
			if(!portNotInUse(info,connectorDesc)){
				throw new Exception("Port "+connectorDesc.getPort()+" of topic "+topicName+"is already in use!");
			}
		}
		brokerBean.addTopic(info);	//add topic info into broker bean
		brokerBean.addConnector(connectorDesc);	//add connector info into broker bean
		
		Topic topic = new Topic(topicName, info);
		topics.put(topicName, topic);
		
		try {
			AcceptListener messageListener = new TopicAcceptProcessorListener(topicName);

			String topicProtocol = connectorDesc.getProtocol();
			String topicIp = connectorDesc.getHost();
			int topicPort = connectorDesc.getPort();
			URI uri = URIUtil.createURI(topicProtocol, topicIp, topicPort);
			ServerTransport topicTransport = TransportFactory.getInstance()	
					.getServerTransport(uri, messageListener);
			actionTransportRegister.put(topicName, topicTransport);		//update actionTransportRegister
			serverConfig.addTopic(topic,connectorDesc);		//update the server config file
			if(brokerBean.isUsejmx() && null != agent){
				//register jmx of topic
				TopicView mbean = new TopicView(topic);
				agent.registerTopic(mbean);
			}
			
			log.info("add topic "+topicName +" successfully...");
			topicTransport.start();
			if (log.isInfoEnabled()) {
				log.info("Topic [" + topicName + "] has been started...");
			}
		} catch (Exception e) {
			Topic q = topics.remove(topicName);
			brokerBean.getTopics().remove(topicName);
			brokerBean.getConnectors().remove(connectorDesc.getName());
			serverConfig.deleteTopic(q);
			log.error("add topic "+topicName +" failed ...");
			throw e;
		}
		
		
	}
	
	/**
	 * Mirrors removeQueue. It checks whether the connector's host and port are in use, then stops
	 * the transport, unregisters "topic_" plus the name, stops the topic, and removes it from the
	 * config, from brokerBean and from the connectors.
	 */
	public void removeTopic(String topicName) throws Exception {
		
		ConnectorBean connector = brokerBean.getConnectorByTopicName(topicName);
		int port = connector.getPort();
		String host = connector.getHost();
		if (TransportMap.getInstance().contains(host, port)) {
			throw new QueueInUsingException("topic with name " + topicName
					+ " is in using, can not be deleted!");
		}

		ServerTransport serverTransport = actionTransportRegister.get(topicName);
		serverTransport.stop();
		
		if (brokerBean.isUsejmx() && null != agent) {
			try {
				agent.unRegister("topic_"+topicName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Topic topic = topics.remove(topicName);
		topic.stop();

		serverConfig.deleteTopic(topic);

		brokerBean.getTopics().remove(topicName);
		brokerBean.getConnectors().remove(connector.getName());

		log.info("remove topic " + topicName + " successfully...");
	}
	
	private void registerAuthenticate(){
		Authenticate authenticate = new Authenticate();
		try {
			agent.registerAuthenticate(authenticate);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
