// Stand-in for the chat service SDK (com.easemob.chat): the chat server, kept in this process (static state), and
// the client's delivery of the server's events. Users are the app's phone numbers; any user name may log in.
// An event for a user (invitation, message, ack, group change) waits until that user is the logged-in user and
// the app has said it is ready (EMChat.setAppInited()); it then runs on the client's own background thread.
// Only the tests call these members, as the other installs: EMChatManager.loginOnAnotherDevice (a second sign-in of
// the client's user), EMGroupManager.removeUserFromGroup (an owner removes a member) and command messages
// (EMMessage.Type.CMD with a CmdMessageBody, sent as any message is).
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ChatServer {
	private static final String TAG = "ChatServer";

	static volatile Context appContext;
	static volatile String currentUser;
	private static boolean appInited;

	static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "chat-client");
		thread.setDaemon(true);
		return thread;
	});

	private static final Map<String, List<Runnable>> pending = new HashMap<>();
	static final Map<String, Set<String>> rosters = new HashMap<>();
	/** user -> the users that user has blocked, with the "both ways" flag. */
	static final Map<String, Map<String, Boolean>> blacklists = new HashMap<>();
	/** invitee -> the users whose invitation waits for an answer. */
	static final Map<String, Set<String>> invitations = new HashMap<>();
	static final Map<String, EMGroup> groups = new LinkedHashMap<>();
	/** user -> that user's local copies of groups. */
	static final Map<String, Map<String, EMGroup>> localGroups = new HashMap<>();
	/** user -> conversation id (user name or group id) -> conversation. */
	private static final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();

	private ChatServer() {
	}

	static <V> V of(Map<String, V> map, String key, java.util.function.Supplier<V> create) {
		synchronized (ChatServer.class) {
			return map.computeIfAbsent(key, k -> create.get());
		}
	}

	static Set<String> roster(String user) {
		return of(rosters, user, HashSet::new);
	}

	static Map<String, Boolean> blacklist(String user) {
		return of(blacklists, user, LinkedHashMap::new);
	}

	static Map<String, EMGroup> local(String user) {
		return of(localGroups, user, LinkedHashMap::new);
	}

	static Map<String, EMConversation> conversations(String user) {
		return of(conversations, String.valueOf(user), LinkedHashMap::new);
	}

	static synchronized EMConversation conversation(String user, String id) {
		Map<String, EMConversation> map = conversations(user);
		EMConversation conversation = map.get(id);
		if (conversation == null) {
			conversation = new EMConversation();
			map.put(id, conversation);
		}
		return conversation;
	}

	/** The logged-in user, or an EaseMobException when nobody is logged in. */
	static String me() throws com.easemob.exceptions.EaseMobException {
		String user = currentUser;
		if (user == null) {
			throw new com.easemob.exceptions.EaseMobException("not logged in to the chat server");
		}
		return user;
	}

	/** Queues an event for a user; it runs when that user is logged in and the app is ready. */
	static synchronized void post(String user, Runnable event) {
		of(pending, user, ArrayList::new).add(event);
		if (user.equals(currentUser) && appInited) {
			flush();
		}
	}

	static synchronized void setAppInited() {
		appInited = true;
		flush();
	}

	/** Hands the logged-in user's waiting events to the client thread, in order. */
	static synchronized void flush() {
		final String user = currentUser;
		List<Runnable> events = user == null || !appInited ? null : pending.remove(user);
		if (events == null) {
			return;
		}
		for (final Runnable event : events) {
			worker.execute(() -> {
				if (user.equals(currentUser)) {
					event.run();
				} else {
					post(user, event);
				}
			});
		}
	}

	static void broadcast(String action, Intent intent) {
		Context context = appContext;
		if (context == null) {
			Log.e(TAG, "EMChat.init() was not called: no broadcast " + action);
			return;
		}
		intent.setAction(action);
		intent.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(intent, null);
	}

	/** Whether the server drops a message from sender to receiver because of a blacklist. */
	static boolean blocked(String sender, String receiver) {
		return blacklist(receiver).containsKey(sender) || Boolean.TRUE.equals(blacklist(sender).get(receiver));
	}

	/** The event that hands a sent message to one receiver, and its ack back to the sender. */
	static Runnable delivery(final String receiver, final EMMessage sent) {
		return () -> {
			EMMessage message = sent.receivedCopy();
			EMChatManager chatManager = EMChatManager.getInstance();
			Intent intent = new Intent();
			intent.putExtra("from", message.getFrom());
			intent.putExtra("msgid", message.getMsgId());
			intent.putExtra("type", message.getType().ordinal());
			if (message.getType() == EMMessage.Type.CMD) { // kept in no conversation, and no notification
				intent.putExtra("message", message);
				broadcast(chatManager.getCmdMessageBroadcastAction(), intent);
				return;
			}
			boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
			conversation(receiver, group ? message.getTo() : message.getFrom()).addMessage(message);
			EMNotifier notifier = EMNotifier.get();
			if (notifier != null) {
				notifier.onNewMsg(message);
			}
			broadcast(chatManager.getNewMessageBroadcastAction(), intent);
			if (!group && chatManager.getChatOptions().getRequireAck()) {
				post(sent.getFrom(), () -> {
					Intent ack = new Intent();
					ack.putExtra("from", receiver);
					ack.putExtra("msgid", sent.getMsgId());
					broadcast(chatManager.getAckMessageBroadcastAction(), ack);
				});
			}
		};
	}
}
