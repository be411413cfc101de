/*
 * Callback set on a Receiver through setListener to take pushed messages.
 */
package com.dc.messageclient.interfaces;

import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;

/**
 * 接收者的消息监听器
 */
public interface ReceiverListener {
	void onMessage(MessageServerBytesMessage message);
}
