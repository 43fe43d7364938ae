// Stand-in for the chat service SDK (com.easemob.chat): the logged-in user's messages with one user or group.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unread;

	/** The conversation's own list: it grows as messages are sent and received. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMMessage message : messages) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	/** Adds the message unless it is there already (the app may add what it sends before sending it). */
	public synchronized void addMessage(EMMessage message) {
		if (getMessage(message.getMsgId()) == null) {
			messages.add(message);
			if (message.direct == EMMessage.Direct.RECEIVE) {
				unread++;
			}
		}
	}

	public synchronized int getUnreadMsgCount() {
		return unread;
	}

	public synchronized void resetUnreadMsgCount() {
		unread = 0;
	}
}
