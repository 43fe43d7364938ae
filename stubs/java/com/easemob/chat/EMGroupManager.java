// Stand-in for the chat service SDK (com.easemob.chat): groups on the in-process chat server and the logged-in
// user's local copies. Events reach the members' GroupChangeListeners.
package com.easemob.chat;

import com.easemob.EMValueCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager();
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());
	private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/** A listener replaces an earlier one of its own class (see EMChatManager.addConnectionListener). */
	public void addGroupChangeListener(GroupChangeListener listener) {
		EMChatManager.replaceListener(listeners, listener);
	}

	public void removeGroupChangeListener(GroupChangeListener listener) {
		listeners.remove(listener);
	}

	/** Creates a group owned by the logged-in user; each member is told by onInvitationReceived. */
	public EMGroup createPublicGroup(String groupName, String desc, String[] members, boolean needApprovalRequired)
			throws EaseMobException {
		final String me = ChatServer.me();
		List<String> all = new ArrayList<>();
		all.add(me);
		for (String member : members) {
			if (!all.contains(member)) {
				all.add(member);
			}
		}
		final EMGroup group = new EMGroup(String.valueOf(lastId.incrementAndGet()), groupName, desc, me, all);
		synchronized (ChatServer.class) {
			ChatServer.groups.put(group.getGroupId(), group);
			ChatServer.local(me).put(group.getGroupId(), group.copy());
		}
		for (final String member : all.subList(1, all.size())) {
			ChatServer.post(member, () -> {
				createOrUpdateLocalGroup(group.copy());
				for (GroupChangeListener listener : listeners) {
					listener.onInvitationReceived(group.getGroupId(), group.getGroupName(), me, desc);
				}
			});
		}
		return group.copy();
	}

	public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
		synchronized (ChatServer.class) {
			EMGroup group = ChatServer.groups.get(groupId);
			if (group == null) {
				throw new EaseMobException("no group " + groupId);
			}
			return group.copy();
		}
	}

	/** The local copy of the group, or null. */
	public EMGroup getGroup(String groupId) {
		return ChatServer.local(ChatServer.currentUser).get(groupId);
	}

	public void createOrUpdateLocalGroup(EMGroup group) {
		ChatServer.local(ChatServer.currentUser).put(group.getGroupId(), group);
	}

	/** Fetches the groups the logged-in user belongs to, on the client's background thread. */
	public void asyncGetGroupsFromServer(final EMValueCallBack<List<EMGroup>> callback) {
		ChatServer.worker.execute(() -> {
			String me = ChatServer.currentUser;
			if (me == null) {
				callback.onError(-1, "not logged in");
				return;
			}
			List<EMGroup> mine = new ArrayList<>();
			synchronized (ChatServer.class) {
				ChatServer.local(me).clear();
				for (EMGroup group : ChatServer.groups.values()) {
					if (group.getMembers().contains(me)) {
						mine.add(group.copy());
						ChatServer.local(me).put(group.getGroupId(), group.copy());
					}
				}
			}
			callback.onSuccess(mine);
		});
	}

	/** The logged-in member leaves the group (its owner can't; the owner dissolves it). */
	public void exitFromGroup(String groupId) throws EaseMobException {
		String me = ChatServer.me();
		synchronized (ChatServer.class) {
			EMGroup group = ChatServer.groups.get(groupId);
			if (group == null || !group.getMembers().contains(me) || me.equals(group.getOwner())) {
				throw new EaseMobException("cannot leave group " + groupId);
			}
			group.getMembers().remove(me);
			ChatServer.local(me).remove(groupId);
		}
	}

	/** The owner removes a member (only the tests call it, as the owner's install); the member is told by onUserRemoved. */
	public void removeUserFromGroup(final String groupId, final String username) throws EaseMobException {
		String me = ChatServer.me();
		final EMGroup group;
		synchronized (ChatServer.class) {
			group = ChatServer.groups.get(groupId);
			if (group == null || !me.equals(group.getOwner()) || me.equals(username) || !group.getMembers().remove(username)) {
				throw new EaseMobException("cannot remove " + username + " from group " + groupId);
			}
		}
		ChatServer.post(username, () -> {
			ChatServer.local(username).remove(groupId);
			for (GroupChangeListener listener : listeners) {
				listener.onUserRemoved(groupId, group.getGroupName());
			}
		});
	}

	/** The owner dissolves the group; the other members are told by onGroupDestroy. */
	public void exitAndDeleteGroup(final String groupId) throws EaseMobException {
		String me = ChatServer.me();
		final EMGroup group;
		synchronized (ChatServer.class) {
			group = ChatServer.groups.get(groupId);
			if (group == null || !me.equals(group.getOwner())) {
				throw new EaseMobException("cannot dissolve group " + groupId);
			}
			ChatServer.groups.remove(groupId);
			ChatServer.local(me).remove(groupId);
		}
		for (final String member : group.getMembers()) {
			if (!member.equals(me)) {
				ChatServer.post(member, () -> {
					ChatServer.local(member).remove(groupId);
					for (GroupChangeListener listener : listeners) {
						listener.onGroupDestroy(groupId, group.getGroupName());
					}
				});
			}
		}
	}
}
