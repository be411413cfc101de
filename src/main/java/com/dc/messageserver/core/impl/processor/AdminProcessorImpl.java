/*
 * Handles administrative requests sent to the message server and returns the marshalled reply.
 * process() first checks the first byte for a binary selector-change order; anything else is
 * unmarshalled into a Command and routed by type. Detector commands are echoed, topic commands are
 * answered in place by topicCommandProcess, and queue commands go to a Processor chosen from their
 * flags. Most handlers edit the request command's fields or body and return that same object as
 * the reply. Selector changes find the client's transport by sole ID in TransportMap and then
 * start a re-send of held messages.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.deploy.AffirmDeployCommand;
import com.dc.messageclient.impl.deploy.DeployMode;
import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.SubscriberObject;
import com.dc.messageserver.core.impl.Topic;
import com.dc.messageserver.core.impl.TopicRegister;
import com.dc.messageserver.core.impl.command.DetectorCommand;
import com.dc.messageserver.core.impl.command.ModifySelectorOrder;
import com.dc.messageserver.core.impl.command.RegisterCommand;
import com.dc.messageserver.core.impl.command.TopicCommand;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.processor.impls.ASKPortProcessor;
import com.dc.messageserver.core.impl.processor.impls.AffirmDeployProcessor;
import com.dc.messageserver.core.impl.processor.impls.DefaultProcessor;
import com.dc.messageserver.core.impl.processor.impls.LookupQueueProcessor;
import com.dc.messageserver.core.impl.processor.impls.QueueFullProcessor;
import com.dc.messageserver.core.impl.processor.impls.RegisterProcessor;
import com.dc.messageserver.core.impl.processor.inters.ProcessFailed;
import com.dc.messageserver.core.impl.processor.inters.Processor;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.command.AdminCommand;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.Transform;
import com.dc.messageserver.util.TransportMap;

import java.io.IOException;

/**
 * 管理请求的消息处理对象，针对不同类型的请求，对资源的注册/分配进行处理
 * 
 */
public class AdminProcessorImpl implements CommandProcessor {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			AdminProcessorImpl.class);

	/**
	 * Stays null if ServerManager.instance() throws in the constructor, since that exception is
	 * only logged.
	 */
	private ServerManager manager;

	private static CommandProcessor processor = null;

	private AdminProcessorImpl() {
		try {
			manager = ServerManager.instance();
		} catch (ConfigurationException e) {
			log.error(e.getErrorLog(), e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazily creates the single shared processor; the second null check inside the lock keeps two
	 * first callers from building two instances.
	 */
	public static CommandProcessor newInstance() {

		if (processor == null) {
			synchronized (AdminProcessorImpl.class) {
				if (processor == null) {
					processor = new AdminProcessorImpl();
				}
			}
		}
		return processor;
	}

	// 逐类判断转发请求对象的种类，调用对应的方法进行处理

	public byte[] process(MessageWithSenderInfo cmd) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("begin adminProcessor ... ");
		}
		Command adminCommand = null;
		
		byte[] reqcommand = cmd.getCommand();
		
		// A selector-change order is recognised by its first byte alone and decoded from the raw
		// bytes rather than unmarshalled; this branch always answers null.
		if (reqcommand[0] == ModifySelectorOrder.TAG) {
			ModifySelectorOrder order = new ModifySelectorOrder(reqcommand);
			order.decode();
			if (log.isDebugEnabled())
				log.debug("receive modify selector order " + order);
			// A non-empty reset selector picks the variant that builds the new selector with its
			// reset flag set.
			if (order.getResetSelector() != null
					&& order.getResetSelector().length() > 0) {
				modifySelectorAndReset(order);
			} else {
				modifySelector(order);
			}
			return null;
		} else {

			Command command = (Command) Transform.unmarshal(reqcommand);
			if (command instanceof DetectorCommand) {
				// Detector commands are marshalled back as received, without further processing.
				return Transform.marshal(command);
			} else if (command instanceof TopicCommand) {
				adminCommand = topicCommandProcess(command);

			} else if (command instanceof AdminCommand) {
				AdminCommand adminCmd = (AdminCommand) command;
				// Both IDs must contain ':'. Example: command ID A:9000:q1 arriving on a
				// connection with ID B:5123 becomes B:9000:q1, keeping everything from the first
				// colon on.
				if (adminCmd.getSoleID() != null && !"".equals(adminCmd.getSoleID())) { // 非内存部署模式时，用连接的实际IP替换ID中的IP
					// Registrations in the VMEM or MEM deploy mode keep their ID as sent.
					if(!isIPCAMEM(adminCmd)){
						String soleId = adminCmd.getSoleID();
						String commandIp = soleId.substring(0, soleId.indexOf(":"));
						String connectIp = cmd.getSoleID().substring(0, cmd.getSoleID().indexOf(":"));
						if (!connectIp.equals(commandIp)) {
							soleId = connectIp + soleId.substring(soleId.indexOf(":"));
							adminCmd.setSoleID(soleId);
						}
					}
				}
				adminCommand = queueCommandProcess(command);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("end adminProcessor ... ");
		}
		// If the command matched none of the branches above, adminCommand is still null, and null
		// is what gets marshalled.
		return Transform.marshal(adminCommand);
	}

	/**
	 * True only for a RegisterCommand whose deploy mode maps to VMEM or MEM; any other admin
	 * command counts as non-memory.
	 */
	private boolean isIPCAMEM(AdminCommand adminCommand) {
		if (adminCommand instanceof RegisterCommand) {
			RegisterCommand rc = (RegisterCommand) adminCommand;
			int mode = rc.getDeployMode();
			DeployMode mode2 = DeployMode.getMode(mode);
			if (mode2 == DeployMode.VMEM || mode2 == DeployMode.MEM) {
				return true;
			}
		}

		return false;
	}

	private Command topicCommandProcess(Command command) {
		TopicCommand topicCommand = (TopicCommand) command;
		// Branches are tested in order and the first match wins; a registration whose role is not
		// receiver (compared ignoring case) falls through to the later checks.
		if (topicCommand.isAskPort()) {
			String topicName = topicCommand.getTopicName();
			ConnectorBean connector = ServerManager.getBrokerBean()
					.getConnectorByTopicName(topicName);
			// With no connector configured for the topic, the reply carries port -1.
			int actionPort = connector == null ? -1 : connector.getPort();
			topicCommand.setActionPort(actionPort);
		} else if (topicCommand.isAskRegist()
				&& topicCommand.getRegistSole().equalsIgnoreCase(
						"receiver")) { // 受理接收者发布/订阅的注册请求。
			registSubscriber(topicCommand);
		} else if (topicCommand.isLookupTopic()) { // 受理查询Topic是否存在的处理请求。
			String topicName = topicCommand.getTopicName();
			// Replies success or failed, depending on whether the broker's configured topics
			// contain the name.
			String result = "failed";
			if (ServerManager.getBrokerBean().getTopics().containsKey(topicName))
				result = "success";
			topicCommand.clearBody();
			topicCommand.setBody(result.getBytes());
		} else if (topicCommand.isQueryTopicFull()) { // 受理查询Topic名下消息队列是否已满的处理请求。
			String topicName = topicCommand.getTopicName();
			// Replies Y when the topic's queue is full and N otherwise.
			String result = "N";
			if (manager.getTopic(topicName).isQueueFull())
				result = "Y";
			topicCommand.clearBody();
			topicCommand.setBody(result.getBytes());
		} else if (topicCommand.isModifySelector()) {
			modifyTopicSubscriberSelector(topicCommand);
		} else if (topicCommand.isUnSubscriber()) {
			unSubscriber(topicCommand);
		} else {
			log.error("unsupport...");
			// Answers failed for any request type not handled above.
			topicCommand.setBody("failed".getBytes());
		}

		return topicCommand;
	}

	private void unSubscriber(TopicCommand topicCommand) {
		// Removes the durable subscription named by the command's durable key, then answers
		// success.
		TopicRegister registerInfo = manager.getTopic(topicCommand.getTopicName()).getTopicRegisterInfo();
		String durableKey = topicCommand.getDurableKey();
		registerInfo.unsubscribe(durableKey);
		topicCommand.clearBody();
		topicCommand.setBody("success".getBytes());
	}

	private void modifyTopicSubscriberSelector(TopicCommand topicCommand) {
		String soleID = topicCommand.getSoleID();
		String topicName = topicCommand.getTopicName();
		Transport transport = TransportMap.getInstance().getTransport(soleID);

		Topic topic = null;
		try {
			topic = ServerManager.instance().getTopic(topicName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String newSelector = topicCommand.getSelector();
		String resetSelector = topicCommand.getResetSelector();
		MessageSelector selector = null;
		// A blank new selector leaves the transport's current selector in place, but the re-send
		// below still runs.
		if (newSelector != null && !newSelector.trim().equals("")) {
			if (resetSelector != null && resetSelector.length() > 0) {
				selector = new MessageSelector(newSelector, true,
						resetSelector);
			} else {
				selector = new MessageSelector(newSelector);
			}
			transport.setSelector(selector);
		}

		// 针对全部消息re-send一次
		try {
			// The subscriber is rebuilt from the sole ID, transport and durable key so the topic
			// processor can resend held messages through the transport's current selector;
			// exceptions are printed and not rethrown.
			SubscriberObject subscriber = new SubscriberObject(soleID,
					transport, topicCommand.getDurableKey());
			topic.getProcessor().oldMessageProcessor(subscriber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (log.isDebugEnabled()) {
			log.debug("modify messageselector of receiver with sole id "
					+ soleID + " finish.");
		}
	}

	private AdminCommand queueCommandProcess(Command command)
			throws IOException {
		AdminCommand adminCommand = (AdminCommand) command;
		Processor processor = null;
		// Flags are tested in order, so a command with several flags set is handled by the first
		// match; AffirmDeployCommand is matched by type, and anything else goes to
		// DefaultProcessor.
		if (command instanceof AdminCommand) {
			if (adminCommand.isAskPort()) {
				processor = new ASKPortProcessor();
			} else if (adminCommand.isAskRegist()) {
				processor = new RegisterProcessor();
			} else if (adminCommand.isLookupQueue()) {
				processor = new LookupQueueProcessor();
			} else if (adminCommand.isQueryQueueFull()) {
				processor = new QueueFullProcessor();
			} else if (adminCommand instanceof AffirmDeployCommand) {
				processor = new AffirmDeployProcessor();
			} else {
				processor = new DefaultProcessor();
			}
		}
		try {
			processor.process(adminCommand);
		} catch (ProcessFailed e) {
			e.printStackTrace();
			throw new IOException();
		}
		if (log.isDebugEnabled()) {
			log.debug("end adminProcessor ... ");
		}
		return adminCommand;
	}

	/**
	 * Same as modifySelector, except that the new selector is built with its reset flag and the
	 * order's reset selector.
	 */
	private void modifySelectorAndReset(ModifySelectorOrder order)
			throws IOException {
		String soleID = order.getSoleid();
		String queueName = order.getQname();
		Transport transport = TransportMap.getInstance().getTransport(soleID);
		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(queueName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// set new selector with reset selector
		String newSelector = order.getSelector();

		MessageSelector selector = null;
		if (newSelector != null && !newSelector.trim().equals("")) {
			selector = new MessageSelector(newSelector, true,
					order.getResetSelector());
			transport.setSelector(selector);
		}

		// 针对全部消息re-send一次
		try {
			// Handing the transport to the queue's old-message processor starts the re-send; any
			// exception here is printed and not rethrown.
			queue.getProcessor().getOldMessageProcessor()
					.setReceiver(transport);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (log.isDebugEnabled()) {
			log.debug("modify messageselector of receiver with sole id "
					+ soleID + " finish.");
		}
	}

	private void modifySelector(ModifySelectorOrder modifySelectorCommand)
			throws IOException {
		String soleID = modifySelectorCommand.getSoleid();
		String queueName = modifySelectorCommand.getQname();
		Transport transport = TransportMap.getInstance().getTransport(soleID);
		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(queueName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// set new selector
		String newSelector = modifySelectorCommand.getSelector();

		MessageSelector selector = null;
		// A blank selector leaves the transport's selector as it was; the re-send below happens
		// either way.
		if (newSelector != null && !newSelector.trim().equals("")) {
			selector = new MessageSelector(newSelector);
			transport.setSelector(selector);
		}
		// 针对全部消息re-send一次
		try {
			queue.getProcessor().getOldMessageProcessor()
					.setReceiver(transport);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (log.isDebugEnabled()) {
			log.debug("modify messageselector of receiver with sole id "
					+ soleID + " finish.");
		}
	}

	/**
	 * 受理接受者的注册处理
	 */
	private void registSubscriber(TopicCommand topicCommand) {
		// The topic must exist in ServerManager; its register info receives the new subscriber.
		TopicRegister registerInfo = manager.getTopic(topicCommand.getTopicName()).getTopicRegisterInfo();
		String soleID = topicCommand.getSoleID();
		Transport transport = TransportMap.getInstance().getTransport(soleID);
		String messageSelector = topicCommand.getSelector();
		if (log.isDebugEnabled()) {
			log.debug("message selector is " + messageSelector);
		}
		// Only a non-blank selector replaces the transport's selector; the subscriber is
		// registered either way, and the reply body is success.
		if (messageSelector != null && !messageSelector.trim().equals("")) {
			MessageSelector selector = new MessageSelector(messageSelector);
			transport.setSelector(selector);
		}
		SubscriberObject subscriber = new SubscriberObject(soleID, transport, topicCommand.getDurableKey());
		registerInfo.registerSubscriber(subscriber);
		topicCommand.clearBody();
		topicCommand.setBody("success".getBytes());
	}
}
