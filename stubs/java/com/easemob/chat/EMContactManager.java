// Stand-in for the chat service SDK (com.easemob.chat): the logged-in user's roster, invitations and blacklist,
// kept on the in-process chat server. The calls are synchronous; events reach the other side's EMContactListener.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();
	volatile EMContactListener listener;

	public static EMContactManager getInstance() {
		return instance;
	}

	public void setContactListener(EMContactListener listener) {
		this.listener = listener;
	}

	/** Sends an invitation; the invitee answers with EMChatManager.acceptInvitation/refuseInvitation. */
	public void addContact(String username, final String reason) throws EaseMobException {
		final String me = ChatServer.me();
		if (username == null || username.isEmpty() || username.equals(me)) {
			throw new EaseMobException("cannot invite " + username);
		}
		synchronized (ChatServer.class) {
			ChatServer.of(ChatServer.invitations, username, HashSet::new).add(me);
		}
		ChatServer.post(username, () -> {
			EMContactListener l = listener;
			if (l != null) {
				l.onContactInvited(me, reason);
			}
		});
	}

	public void deleteContact(String username) throws EaseMobException {
		final String me = ChatServer.me();
		synchronized (ChatServer.class) {
			ChatServer.roster(me).remove(username);
			ChatServer.roster(username).remove(me);
		}
		ChatServer.post(username, () -> {
			EMContactListener l = listener;
			if (l != null) {
				l.onContactDeleted(Collections.singletonList(me));
			}
		});
	}

	public List<String> getContactUserNames() throws EaseMobException {
		String me = ChatServer.me();
		synchronized (ChatServer.class) {
			return new ArrayList<>(ChatServer.roster(me));
		}
	}

	/** Blocks the user's messages to the logged-in user, and with both also the other way. */
	public void addUserToBlackList(String username, boolean both) throws EaseMobException {
		String me = ChatServer.me();
		synchronized (ChatServer.class) {
			ChatServer.blacklist(me).put(username, both);
		}
	}

	public void deleteUserFromBlackList(String username) throws EaseMobException {
		String me = ChatServer.me();
		synchronized (ChatServer.class) {
			ChatServer.blacklist(me).remove(username);
		}
	}

	public List<String> getBlackListUsernamesFromServer() throws EaseMobException {
		String me = ChatServer.me();
		synchronized (ChatServer.class) {
			return new ArrayList<>(ChatServer.blacklist(me).keySet());
		}
	}
}
