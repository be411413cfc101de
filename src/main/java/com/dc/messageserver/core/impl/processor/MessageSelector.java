package com.dc.messageserver.core.impl.processor;

/**
 * 接收者的消息选择子，格式为 属性名=属性值
 * 
 * A message matches when its property named getProperty() equals getValue(). The whole string
 * from getSelector() is also the key a message's "default_selector" property names to reach this
 * receiver directly. Name and value are trimmed; a selector without '=' has a null value and
 * matches no message.
 * 
 * With resetAfterSend, reset() switches once to the reset selector after a message is sent.
 */
public class MessageSelector {
	private String selector;
	private String property;
	private String value;
	private boolean resetAfterSend;
	private String resetSelector;

	public MessageSelector(String selector) {
		this(selector, false, null);
	}

	public MessageSelector(String selector, boolean resetAfterSend,
			String resetSelector) {
		this.resetAfterSend = resetAfterSend;
		this.resetSelector = resetSelector;
		parse(selector);
	}

	private void parse(String selector) {
		this.selector = selector;
		this.property = null;
		this.value = null;
		if (selector == null) {
			return;
		}
		int index = selector.indexOf('=');
		if (index < 0) {
			this.property = selector.trim();
		} else {
			this.property = selector.substring(0, index).trim();
			this.value = selector.substring(index + 1).trim();
		}
	}

	public synchronized String getSelector() {
		return selector;
	}

	public synchronized String getProperty() {
		return property;
	}

	public synchronized String getValue() {
		return value;
	}

	public synchronized boolean isResetAfterSend() {
		return resetAfterSend;
	}

	/**
	 * 切换为重置选择子，只切换一次
	 */
	public synchronized void reset() {
		if (resetAfterSend) {
			parse(resetSelector);
			resetAfterSend = false;
		}
	}

	public synchronized String toString() {
		return "MessageSelector[" + selector
				+ (resetAfterSend ? ", reset to " + resetSelector : "") + "]";
	}
}
