/*
 * Carries one topic admin request; the command string given to the constructor selects which, and
 * the is* methods compare it ignoring case. Fields a request does not use stay null or 0. The
 * client reads actionPort or the body from the returned object. TopicConnection sends ASK_PORT and
 * IS_TOPIC_FULL and reads the port through the AdminCommand cast.
 */
package com.dc.messageserver.core.impl.command;

/**
 * 发布/订阅（Topic）的管理命令，客户端与服务端之间以java序列化传递
 * 
 * The server fills in the action port or the body ("success"/"failed", "Y"/"N") and sends the
 * same object back.
 */
public class TopicCommand extends AdminCommandImpl {

	/**
	 * Fixed so that client and server builds can deserialize each other's objects as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 3318820557141286215L;

	public static final String ASK_PORT = "ask_port";
	public static final String ASK_REGIST = "ask_regist";
	public static final String LOOKUP_TOPIC = "lookup_topic";
	public static final String IS_TOPIC_FULL = "is_topic_full";
	public static final String MODIFY_SELECTOR = "modify_selector";
	public static final String UNSUBSCRIBE = "unsubscribe";

	private String topicName;
	private int actionPort;
	/**
	 * "receiver" for a subscriber registration.
	 */
	private String registSole;
	private String selector;
	private String resetSelector;
	/**
	 * Null or empty for a non-durable subscriber.
	 */
	private String durableKey;

	public TopicCommand(String command) {
		super(command);
	}

	public boolean isLookupTopic() {
		return getCommand().equalsIgnoreCase(LOOKUP_TOPIC);
	}

	public boolean isQueryTopicFull() {
		return getCommand().equalsIgnoreCase(IS_TOPIC_FULL);
	}

	public boolean isModifySelector() {
		return getCommand().equalsIgnoreCase(MODIFY_SELECTOR);
	}

	public boolean isUnSubscriber() {
		return getCommand().equalsIgnoreCase(UNSUBSCRIBE);
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	/**
	 * These overrides let code that holds only an AdminCommand, such as
	 * TopicConnection.getActionPort, reach the topic's values.
	 */
	@Override
	public int getActionPort() {
		return actionPort;
	}

	@Override
	public void setActionPort(int port) {
		this.actionPort = port;
	}

	@Override
	public String getRegistSole() {
		return registSole;
	}

	@Override
	public void setRegistSole(String sole) {
		this.registSole = sole;
	}

	@Override
	public String getSelector() {
		return selector;
	}

	@Override
	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getResetSelector() {
		return resetSelector;
	}

	public void setResetSelector(String resetSelector) {
		this.resetSelector = resetSelector;
	}

	public String getDurableKey() {
		return durableKey;
	}

	public void setDurableKey(String durableKey) {
		this.durableKey = durableKey;
	}
}
