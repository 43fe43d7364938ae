// Stand-in for the chat service SDK (com.easemob.chat): the chat client: login, options, conversations, sending,
// answers to contact invitations. Asynchronous calls answer on the client's background thread.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private volatile EMChatOptions options = new EMChatOptions();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

	public static EMChatManager getInstance() {
		return instance;
	}

	/** Any user name and password are accepted (the app's own backend checks the password). */
	public void login(final String username, String password, final EMCallBack callback) {
		ChatServer.worker.execute(() -> {
			if (TextUtils.isEmpty(username)) {
				callback.onError(-1, "empty user name");
				return;
			}
			ChatServer.currentUser = username;
			callback.onSuccess();
			for (EMConnectionListener listener : connectionListeners) {
				listener.onConnected();
			}
			ChatServer.flush();
		});
	}

	/**
	 * Another install signs in as the user (only the tests call it). A client signed in as that user is signed out,
	 * and its connection listeners are told onDisconnected(-1014), the conflict, on the main thread.
	 */
	public void loginOnAnotherDevice(String username) {
		synchronized (ChatServer.class) {
			if (!username.equals(ChatServer.currentUser)) {
				return;
			}
			ChatServer.currentUser = null;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			for (EMConnectionListener listener : connectionListeners) {
				listener.onDisconnected(-1014);
			}
		});
	}

	public void logout(final EMCallBack callback) {
		ChatServer.currentUser = null;
		ChatServer.worker.execute(callback::onSuccess);
	}

	public String getCurrentUser() {
		String user = ChatServer.currentUser;
		return user == null ? "" : user;
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public void setChatOptions(EMChatOptions options) {
		this.options = options;
	}

	/** A listener replaces an earlier one of its own class (the app adds its listeners again each time its main screen is created). */
	public void addConnectionListener(EMConnectionListener listener) {
		replaceListener(connectionListeners, listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	static <T> void replaceListener(List<T> listeners, T listener) {
		for (T old : listeners) {
			if (old.getClass() == listener.getClass()) {
				listeners.remove(old);
			}
		}
		listeners.add(listener);
	}

	public String getNewMessageBroadcastAction() {
		return "com.easemob.chat.NEW_MESSAGE";
	}

	public String getAckMessageBroadcastAction() {
		return "com.easemob.chat.ACK_MESSAGE";
	}

	public String getCmdMessageBroadcastAction() {
		return "com.easemob.chat.CMD_MESSAGE";
	}

	/** The user's messages with another user or in a group (id = user name or group id). */
	public EMConversation getConversation(String id) {
		return ChatServer.conversation(ChatServer.currentUser, id);
	}

	public EMConversation getConversation(String id, boolean isGroup) {
		return getConversation(id);
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : ChatServer.conversations(ChatServer.currentUser).values()) {
			EMMessage message = conversation.getMessage(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : ChatServer.conversations(ChatServer.currentUser).values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/** The user is back in the app: the new-message notification has been seen. */
	public void activityResumed() {
		EMNotifier notifier = EMNotifier.get();
		if (notifier != null) {
			notifier.reset();
		}
	}

	/** Sends the message: it is kept in the sender's conversation and delivered to the receiver(s). */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		ChatServer.worker.execute(() -> {
			String error = send(message);
			if (callback != null) {
				if (error == null) {
					callback.onSuccess();
				} else {
					callback.onError(-1, error);
				}
			}
		});
	}

	private static String send(EMMessage message) {
		synchronized (ChatServer.class) {
			String me = ChatServer.currentUser;
			String to = message.getTo();
			if (me == null || to == null) {
				return me == null ? "not logged in" : "no receiver";
			}
			List<String> receivers = Collections.singletonList(to);
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				EMGroup group = ChatServer.groups.get(to);
				if (group == null || !group.getMembers().contains(me)) {
					return "not a member of group " + to;
				}
				receivers = new ArrayList<>(group.getMembers());
				receivers.remove(me);
			} else if (ChatServer.blocked(me, to)) {
				return "blocked";
			}
			if (message.getType() != EMMessage.Type.CMD) {
				ChatServer.conversation(me, to).addMessage(message);
			}
			for (String receiver : receivers) {
				if (!ChatServer.blocked(me, receiver)) {
					ChatServer.post(receiver, ChatServer.delivery(receiver, message));
				}
			}
			return null;
		}
	}

	/** Accepts the user's invitation: each is now in the other's roster. */
	public void acceptInvitation(String username) throws EaseMobException {
		final String me = answer(username);
		synchronized (ChatServer.class) {
			ChatServer.roster(me).add(username);
			ChatServer.roster(username).add(me);
		}
		ChatServer.post(username, () -> {
			EMContactListener listener = EMContactManager.getInstance().listener;
			if (listener != null) {
				listener.onContactAgreed(me);
				listener.onContactAdded(Collections.singletonList(me));
			}
		});
		ChatServer.post(me, () -> {
			EMContactListener listener = EMContactManager.getInstance().listener;
			if (listener != null) {
				listener.onContactAdded(Collections.singletonList(username));
			}
		});
	}

	public void refuseInvitation(String username) throws EaseMobException {
		final String me = answer(username);
		ChatServer.post(username, () -> {
			EMContactListener listener = EMContactManager.getInstance().listener;
			if (listener != null) {
				listener.onContactRefused(me);
			}
		});
	}

	/** Takes the invitation from username to the logged-in user off the server. */
	private static String answer(String username) throws EaseMobException {
		String me = ChatServer.me();
		synchronized (ChatServer.class) {
			if (!ChatServer.of(ChatServer.invitations, me, java.util.HashSet::new).remove(username)) {
				throw new EaseMobException("no invitation from " + username);
			}
		}
		return me;
	}
}
