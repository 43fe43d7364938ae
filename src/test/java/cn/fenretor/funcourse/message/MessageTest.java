/*
 * Drives the app's message tab end to end under Robolectric. Each test registers fresh users at
 * the backend and logs one of them into the app, while the others act through the chat client or
 * direct backend calls between the app's own steps. Helpers start and close activities through
 * their controllers, keeping the main screen stopped while another activity is on top and resuming
 * it once it is top again. Rows are built through the list adapters to read and click them. Waits
 * run the looper in short steps while background threads finish, with 10-second deadlines. The
 * app's static lists and database helper are reset before each test and on restart.
 */
package cn.fenretor.funcourse.message;

import cn.fenretor.funcourse.WorkerAwareLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.GeoService;
import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.AddContactAdapter;
import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.RecentMessageEntity;
import cn.fenretor.funcourse.screen.MessageScreenFragment;
import cn.fenretor.funcourse.screen.message.AMapActivity;
import cn.fenretor.funcourse.screen.message.AddFriendActivity;
import cn.fenretor.funcourse.screen.message.ChatActivity;
import cn.fenretor.funcourse.screen.message.GroupDetailActivity;
import cn.fenretor.funcourse.screen.message.SubMessageActivity;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.HttpUtils;
import stub.backend.BackendServer;

/**
 * The message tab, contacts and chat, from the app's start: one user in the app, the others in the stand-ins
 * (each logs in to the app in turn, or acts on the chat stand-in or the backend as another install would).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * Every user gets this password at registration, so session, chatAs and the login screen can
	 * all sign in with it.
	 */
	private static final String PWD = "pw1234";
	/**
	 * Live controllers in start order; the last one is the screen on top, which start and close
	 * read to decide whether the main screen must pause or resume.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Set by start whenever MainActivity is built; cleared on restart so start and close stop
	 * treating a destroyed controller as the main screen.
	 */
	private ActivityController<MainActivity> mainController;
	/**
	 * Null until the first logIn, which starts MainActivity only then; restart clears it and
	 * starts a new one.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Registration in newUser and the login below both call this backend, so it must be up
		// before the app's state is reset.
		BackendServer.ensureRunning();
		freshProcess();
	}

	@After
	public void tearDown() {
		// Destroys every activity still open so its lifecycle work cannot run into the next test's
		// fresh state.
		closeAll();
	}

	// ------------------------------------------------------------------ tests

	@Test
	public void addFriend_byPhoneAndNickname_inviteeGetsContactMessage() throws Exception {
		// Each call registers a distinct phone with its own nickname, so the three users never
		// share a row text.
		String a = newUser(), b = newUser(), c = newUser();
		logIn(a);
		// With no one logged in yet, logIn has just returned from the login screen; this button
		// now opens the add-friend search.
		tab().getView().findViewById(R.id.iv_MessageCenterScreen_add).performClick();
		AddFriendActivity add = next(AddFriendActivity.class);

		// The search by phone must show b's nickname in row 0; addButton then clicks that row's
		// add button.
		search(add, b);
		assertEquals(nick(b), rowText(list(add), 0, R.id.tv_nickname));
		addButton(add).performClick(); // the adapter gives each add button the id ID_BUTTON_ADD
		waitToast("正在请求添加好友");
		// A phone that was never registered, so the search must end in the not-found toast and not
		// in a row.
		search(add, "nobody" + a);
		waitToast("查询不到该用户");
		// The same screen searches by nickname as well as by phone; c is found through nick(c).
		search(add, nick(c));
		assertEquals(nick(c), rowText(list(add), 0, R.id.tv_nickname));
		addButton(add).performClick(); // the adapter gives each add button the id ID_BUTTON_ADD
		waitToast("正在请求添加好友");
		close(add);

		// Each invitee logs in over the same MainActivity; logIn logs the previous user out first.
		for (String invitee : new String[] {b, c}) {
			logIn(invitee);
			SubMessageActivity sub = openRow(SubMessageActivity.class, Constant.APPLY_NAME);
			// The invitation row shows the inviter's phone, which is the chat user name, and not
			// the nickname.
			assertEquals(a, rowText(list(sub), 0, R.id.tv_card_sub_message_name));
			// The app sends this fixed request text with every invitation, so it is what each
			// invitee sees.
			assertEquals("加个好友呗", rowText(list(sub), 0, R.id.tv_card_sub_message_content));
			assertTrue(answerable(list(sub), 0));
			close(sub);
		}
	}

	@Test
	public void acceptAndRefuseInvitations_newFriendListed_answeredRowsStayAnsweredAfterRestart() throws Exception {
		String a = newUser(), b = newUser(), c = newUser();
		logIn(a);
		// The two invitations reach the app live, because asOther switches the chat client away
		// from a and back.
		asOther(b, () -> EMContactManager.getInstance().addContact(a, "我是乙"));
		asOther(c, () -> EMContactManager.getInstance().addContact(a, "我是丙"));
		SubMessageActivity sub = openRow(SubMessageActivity.class, Constant.APPLY_NAME);
		ListView lv = list(sub);
		waitFor("2 invitations", () -> lv.getAdapter().getCount() == 2);
		// Rows are found by name because the order of the two invitations is not fixed.
		int rowB = rowOf(lv, R.id.tv_card_sub_message_name, b), rowC = rowOf(lv, R.id.tv_card_sub_message_name, c);
		assertTrue(answerable(lv, rowB) && answerable(lv, rowC));

		// Accepting b must make b a contact on the chat server; refusing c must not, which
		// contactsOfAppUser checks below.
		clickIn(lv, rowB, R.id.btn_card_sub_message_accept);
		waitToast("已同意");
		clickIn(lv, rowC, R.id.btn_card_sub_message_refuse);
		waitToast("已拒绝");
		// Once answered, a row hides both buttons whether the answer was accept or refuse.
		assertFalse(answerable(lv, rowB) || answerable(lv, rowC));
		assertTrue(contactsOfAppUser(a).contains(b));
		assertFalse(contactsOfAppUser(a).contains(c));

		close(sub);
		ExpandableListView friends = friendList();
		// In the friend list, group 1 holds friends by nickname; only b, who was accepted,
		// appears.
		waitFor("friend " + b, () -> childNames(friends, 1).contains(nick(b)));
		assertFalse(childNames(friends, 1).contains(nick(c)));

		// The answered state must come back from the database: after restart both rows are still
		// shown but neither can be answered.
		restart();
		SubMessageActivity again = openRow(SubMessageActivity.class, Constant.APPLY_NAME);
		assertEquals(2, list(again).getAdapter().getCount());
		assertFalse(answerable(list(again), 0) || answerable(list(again), 1));
	}

	@Test
	public void friendList_groupsFriendsBlacklist_deleteAndBlacklistInAndOut() throws Exception {
		String a = newUser(), b = newUser(), c = newUser();
		// a invites b and c, who accept, so both are a's friends before the app logs in.
		befriend(a, b, c);
		// b's group with a as member is the only chat group, so group 0 shows exactly its name.
		groupOf(b, "读书会", a);
		logIn(a);
		ExpandableListView lv = friendList();
		waitFor("2 friends", () -> childNames(lv, 1).size() == 2);
		assertEquals("[读书会]", childNames(lv, 0).toString());
		// Group 2 is the blacklist, whose header count reads "0" while it is empty.
		assertEquals("0", groupCount(lv, 2));

		// Which friend comes first depends on the list order, so the deleted one is mapped back to
		// its phone through nick().
		String gone = childNames(lv, 1).get(0), kept = childNames(lv, 1).get(1);
		// Item 1 on child 0 of group 1 deletes that friend at the chat server as well as from the
		// list.
		contextItem(lv, 1, 0, 1); // 删除联系人
		waitFor("friend deleted", () -> childNames(lv, 1).equals(List.of(kept)));
		assertFalse(contactsOfAppUser(a).contains(gone.equals(nick(b)) ? b : c));

		// After the delete, child 0 is the remaining friend, which item 2 moves into group 2.
		contextItem(lv, 1, 0, 2); // 移入黑名单
		waitFor("blacklisted", () -> childNames(lv, 2).contains(kept));
		assertTrue(childNames(lv, 1).isEmpty());
		// The move writes one row to the local blacklist table; table retries once if the app
		// closed the database during the read.
		assertEquals(1, table(() -> dao().getBlacklistDao().loadBlacklists()).size());
		// Item 0 on a blacklist child moves it back, emptying both the list group and the table.
		contextItem(lv, 2, 0, 0); // 移出黑名单
		waitFor("back out", () -> childNames(lv, 1).contains(kept) && childNames(lv, 2).isEmpty());
		assertTrue(table(() -> dao().getBlacklistDao().loadBlacklists()).isEmpty());

		restart();
		// freshProcess replaced this list and onCreate read it back from the empty table.
		assertTrue(MyApplication.listBlacklists.isEmpty()); // the table read at the start
		ExpandableListView after = friendList();
		waitFor("friend after restart", () -> childNames(after, 1).contains(kept));
		assertTrue(childNames(after, 2).isEmpty());
	}

	@Test
	public void blacklist_twoUsers_theSecondMovedOut() throws Exception {
		String a = newUser(), b = newUser(), c = newUser();
		befriend(a, b, c);
		logIn(a);
		ExpandableListView lv = friendList();
		waitFor("2 friends", () -> childNames(lv, 1).size() == 2);
		String first = childNames(lv, 1).get(0), second = childNames(lv, 1).get(1);
		// Item 2 always takes child 0 of the friends: first the first friend, then the one that
		// moved up into position 0, so the blacklist ends as [first, second].
		contextItem(lv, 1, 0, 2); // 移入黑名单
		waitFor("first blacklisted", () -> childNames(lv, 2).equals(List.of(first)));
		contextItem(lv, 1, 0, 2);
		waitFor("both blacklisted", () -> childNames(lv, 2).equals(List.of(first, second)));
		// Child 1 of group 2 is second, so only second returns to the friends while first stays
		// blacklisted.
		contextItem(lv, 2, 1, 0); // 移出黑名单
		waitFor("second out", () -> childNames(lv, 1).equals(List.of(second)));
		assertEquals(List.of(first), childNames(lv, 2));
		// The database row and the server's blacklist must both still hold only first, given as
		// the nickname and the phone.
		assertEquals(first, table(() -> dao().getBlacklistDao().loadBlacklists()).get(0).name);
		assertEquals(List.of(nick(b).equals(first) ? b : c), EMContactManager.getInstance().getBlackListUsernamesFromServer());
	}

	@Test
	public void twoConversationsMadeInASession_theSecondDeleted() throws Exception {
		String a = newUser(), b = newUser(), c = newUser();
		befriend(a, b, c);
		logIn(a);
		ExpandableListView friends = friendList();
		waitFor("2 friends", () -> childNames(friends, 1).size() == 2);
		String first = childNames(friends, 1).get(0), second = childNames(friends, 1).get(1);
		// Item 0 adds a conversation row for that friend to the recent list; doing it for children
		// 0 and 1 gives two rows.
		contextItem(friends, 1, 0, 0); // 添加会话
		contextItem(friends, 1, 1, 0);
		ListView recent = recentList();
		waitFor("2 rows", () -> recent.getAdapter().getCount() == 2);

		int row = rowOf(recent, R.id.tv_card_notification_name, second);
		// The recent list's context item is sent as group 0, id 0, with the row's position as both
		// position and id of the menu info.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU,
				menuItem(0, 0, new AdapterView.AdapterContextMenuInfo(row(recent, row), row, row))); // 删除该会话
		idle(50);
		assertEquals(1, recent.getAdapter().getCount());
		assertEquals(first, rowText(recent, 0, R.id.tv_card_notification_name));
		// The remaining stored conversation is the one for first, named by phone in its from
		// field.
		assertEquals(nick(b).equals(first) ? b : c,
				table(() -> dao().getConversationMessageDao().loadConversationMessages()).get(0).from);
	}

	@Test
	public void conversationRead_staysReadAfterRestart() throws Exception {
		String a = newUser(), b = newUser();
		befriend(a, b);
		logIn(a);
		// A message from b creates the recent row; opening and closing the chat marks it read.
		asOther(b, () -> send(a, location("北京东城区", 39.9, 116.4)));
		close(openRow(ChatActivity.class, b, nick(b)));

		restart();
		ListView recent = recentList();
		waitFor("row back", () -> recent.getAdapter().getCount() == 1);
		// The unread count view is hidden, not gone, once a conversation has no unread messages;
		// the read state must survive the restart.
		assertEquals(View.INVISIBLE, row(recent, 0).findViewById(R.id.tv_card_notification_count).getVisibility());
	}

	@Test
	public void chat_sendTextAndEmoji_replyShowsUnreadThenRead() throws Exception {
		String a = newUser(), b = newUser();
		befriend(a, b);
		logIn(a);
		ExpandableListView friends = friendList();
		waitFor("friend", () -> childNames(friends, 1).size() == 1);
		contextItem(friends, 1, 0, 0); // 添加会话
		// The friend's conversation row is shown under the nickname, which is also the chat's
		// title.
		ChatActivity chat = openRow(ChatActivity.class, nick(b));
		assertEquals(nick(b), ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

		EditText input = (EditText) chat.findViewById(R.id.et_input_text);
		input.setText("你好");
		// The cursor sits after the two characters so the emoji are inserted at the end.
		input.setSelection(2);
		chat.findViewById(R.id.iv_emoji).performClick();
		idle(100); // the emoji pages are laid out
		GridView emoji = (GridView) chat.findViewById(R.id.gv_emoji);
		// Items 2 then 0 insert [ee_3] and then [ee_1]; item 20 deletes the last token as a whole,
		// so the text ends as 你好[ee_3].
		emoji.performItemClick(emoji.getAdapter().getView(2, null, emoji), 2, 2);
		emoji.performItemClick(emoji.getAdapter().getView(0, null, emoji), 0, 0);
		emoji.performItemClick(emoji.getAdapter().getView(20, null, emoji), 20, 20); // delete: the whole [ee_1]
		chat.findViewById(R.id.btn_send).performClick();
		ListView messages = list(chat);
		waitFor("sent", () -> messages.getAdapter().getCount() == 1);
		CharSequence sent = ((TextView) row(messages, 0).findViewById(R.id.tv_chatcontent)).getText();
		assertEquals("你好[ee_3]", sent.toString());
		// The remaining emoji token is drawn as one image span over its text.
		assertEquals(1, ((Spanned) sent).getSpans(0, sent.length(), ImageSpan.class).length);
		close(chat);

		// b logs in on the same app, so a's sent message must show in b's conversation, reached by
		// phone or nickname.
		logIn(b);
		ChatActivity chatB = openRow(ChatActivity.class, a, nick(a));
		assertEquals("你好[ee_3]", rowText(list(chatB), 0, R.id.tv_chatcontent));
		((TextView) chatB.findViewById(R.id.et_input_text)).setText("收到");
		chatB.findViewById(R.id.btn_send).performClick();
		waitFor("reply sent", () -> list(chatB).getAdapter().getCount() == 2);
		close(chatB);

		logIn(a);
		ListView recent = recentList();
		// b's reply arrived while a was logged out, so a's row shows one unread message until the
		// chat is opened.
		waitFor("unread 1", () -> "1".equals(rowText(recent, rowOf(recent, R.id.tv_card_notification_name, nick(b)),
				R.id.tv_card_notification_count)));
		ChatActivity again = openRow(ChatActivity.class, nick(b));
		assertEquals("收到", rowText(list(again), 1, R.id.tv_chatcontent));
		close(again);
		assertEquals(View.INVISIBLE, row(recent, rowOf(recent, R.id.tv_card_notification_name, nick(b)))
				.findViewById(R.id.tv_card_notification_count).getVisibility());
		// The chat client's own unread counter is reset too, not only the list's view.
		assertEquals(0, EMChatManager.getInstance().getConversation(b).getUnreadMsgCount());
	}

	@Test
	public void chat_sendLocationFromMap_openReceivedLocation() throws Exception {
		String a = newUser(), b = newUser();
		befriend(a, b);
		logIn(a);
		// b's location message creates the conversation before a opens it.
		asOther(b, () -> send(a, location("北京东城区", 39.9, 116.4)));
		ChatActivity chat = openRow(ChatActivity.class, b, nick(b));
		waitFor("received", () -> list(chat).getAdapter().getCount() == 1);
		assertEquals("北京东城区", rowText(list(chat), 0, R.id.tv_location));

		// Clicking the location view opens the map screen with the coordinates and address as
		// extras.
		clickIn(list(chat), 0, R.id.tv_location);
		Intent view = nextIntent();
		assertEquals(AMapActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(39.9, view.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(116.4, view.getDoubleExtra("longitude", 0), 1e-9);
		assertEquals("北京东城区", view.getStringExtra("address"));

		chat.findViewById(R.id.iv_more).performClick();
		// The location entry in the more panel asks the map screen for a place; its intent is
		// reused below to deliver the result.
		chat.findViewById(R.id.ll_location).performClick();
		Intent pick = nextIntent();
		AMapActivity map = start(AMapActivity.class, pick);
		// With the geocoder failing, a tap gives no address and the map screen must stay open.
		shadowOf(GeoService.geocoder(map)).setErrorMessage("no network"); // the tapped place gets no name
		tap(map.findViewById(R.id.mv_content));
		idle(500);
		assertFalse(map.isFinishing());
		shadowOf(GeoService.geocoder(map)).setErrorMessage(null);
		// With the error cleared, a second tap picks a named place that the send button returns.
		tap(map.findViewById(R.id.mv_content));
		idle(500);
		map.findViewById(R.id.tv_send).performClick();
		assertTrue(map.isFinishing());
		Intent picked = shadowOf(map).getResultIntent();
		// The map screen's result is handed to the chat as the answer to its own request, as the
		// framework would on return.
		shadowOf(chat).receiveResult(pick, shadowOf(map).getResultCode(), picked);
		waitFor("location sent", () -> list(chat).getAdapter().getCount() == 2);
		LocationMessageBody body = (LocationMessageBody) EMChatManager.getInstance().getConversation(b)
				.getAllMessages().get(1).getBody();
		// A zero latitude would mean the picked point never reached the message.
		assertTrue(body.getLatitude() != 0);
		assertEquals(picked.getDoubleExtra("latitude", 0), body.getLatitude(), 1e-9);
		assertEquals(picked.getStringExtra("address"), rowText(list(chat), 1, R.id.tv_location));
	}

	@Test
	public void groupChat_receiveAndSend_detailMembers_leave() throws Exception {
		String a = newUser(), b = newUser();
		// b owns the group, created with a as member; groupOf returns its id, which names the chat
		// until the name is known.
		String group = groupOf(b, "球队", a);
		logIn(a);
		asOther(b, () -> send(group, groupText("明天踢球")));
		ChatActivity chat = openRow(ChatActivity.class, "球队", group);
		assertEquals("明天踢球", rowText(list(chat), 0, R.id.tv_chatcontent));
		// Group messages show the sender's phone above the text.
		assertEquals(b, rowText(list(chat), 0, R.id.tv_userid));
		((TextView) chat.findViewById(R.id.et_input_text)).setText("好的");
		chat.findViewById(R.id.btn_send).performClick();
		waitFor("sent", () -> list(chat).getAdapter().getCount() == 2);

		chat.findViewById(R.id.tv_group).performClick();
		GroupDetailActivity detail = next(GroupDetailActivity.class);
		// Members are listed owner first, then a.
		assertEquals(2, list(detail).getAdapter().getCount());
		assertEquals(b, rowText(list(detail), 0, R.id.tv_username));
		assertEquals(a, rowText(list(detail), 1, R.id.tv_username));
		assertEquals("退出该群", ((TextView) detail.findViewById(R.id.btn_quit)).getText().toString());
		// For a member the button leaves the group; leaving finishes both the detail screen and
		// the chat.
		detail.findViewById(R.id.btn_quit).performClick();
		waitFor("left", () -> detail.isFinishing() && chat.isFinishing());
		assertFalse(EMGroupManager.getInstance().getGroupFromServer(group).getMembers().contains(a));
	}

	@Test
	public void friendList_exitGroup_notAsOwner_pinGroupConversation() throws Exception {
		String a = newUser(), b = newUser();
		String joined = groupOf(b, "乙的群", a);
		groupOf(a, "甲的群", b);
		logIn(a);
		ExpandableListView lv = friendList();
		waitFor("2 groups", () -> childNames(lv, 0).size() == 2);
		// The index is looked up by name because the order of the two groups is not fixed.
		contextItem(lv, 0, childNames(lv, 0).indexOf("甲的群"), 0); // 添加会话
		ListView recent = recentList();
		waitFor("pinned", () -> rowOf(recent, R.id.tv_card_notification_name, "甲的群") >= 0);

		ExpandableListView friends = friendList();
		// Item 1 leaves a group; a owns this one, so the app refuses with a toast and keeps it.
		contextItem(friends, 0, childNames(friends, 0).indexOf("甲的群"), 1); // 退出该群
		waitToast("群主不能退群");
		contextItem(friends, 0, childNames(friends, 0).indexOf("乙的群"), 1);
		waitFor("left", () -> childNames(friends, 0).size() == 1);
		assertFalse(EMGroupManager.getInstance().getGroupFromServer(joined).getMembers().contains(a));
		// Only the group a still owns is left in the local group table.
		assertEquals(1, table(() -> dao().getGroupDao().loadGroups()).size());
	}

	@Test
	public void removedFromAGroupByItsOwner_theGroupIsGone() throws Exception {
		String a = newUser(), b = newUser();
		String group = groupOf(b, "篮球队", a);
		logIn(a);
		ExpandableListView lv = friendList();
		waitFor("group", () -> childNames(lv, 0).equals(List.of("篮球队")));
		assertEquals(1, table(() -> dao().getGroupDao().loadGroups()).size());
		// A message first, so a conversation row for the group exists when a is removed.
		asOther(b, () -> send(group, groupText("最后一场")));
		// The owner removes a at the chat server; the app must drop the group from the list and
		// its table without a refresh.
		asOther(b, () -> EMGroupManager.getInstance().removeUserFromGroup(group, a));
		waitFor("group gone", () -> childNames(lv, 0).isEmpty());
		assertTrue(table(() -> dao().getGroupDao().loadGroups()).isEmpty());
		// the conversation stays; its group's detail, no longer on the device, comes from the server
		ChatActivity chat = openRow(ChatActivity.class, "篮球队", group);
		chat.findViewById(R.id.tv_group).performClick();
		GroupDetailActivity detail = next(GroupDetailActivity.class);
		// The adapter is set only after the members arrive from the server, hence the null check.
		waitFor("members", () -> list(detail).getAdapter() != null && list(detail).getAdapter().getCount() == 1);
		assertEquals(b, rowText(list(detail), 0, R.id.tv_username));
	}

	@Test
	public void signedInOnAnotherDevice_backToTheLoginScreen() throws Exception {
		String a = newUser();
		logIn(a);
		// The chat client reports the account signed in elsewhere; the app must show the toast, go
		// to the login screen and finish the main screen.
		EMChatManager.getInstance().loginOnAnotherDevice(a);
		waitToast("账号在其他设备登录");
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", EMChatManager.getInstance().getCurrentUser());
	}

	@Test
	public void commandMessage_toastsItsAction() throws Exception {
		String a = newUser(), b = newUser();
		logIn(a);
		asOther(b, () -> {
			// A command message carries only an action; the app shows it in a toast and adds no
			// recent row.
			EMMessage command = EMMessage.createSendMessage(EMMessage.Type.CMD);
			command.addBody(new CmdMessageBody("refresh"));
			send(a, command);
		});
		waitToast("收到透传：action：refresh");
		assertEquals(0, recentList().getAdapter().getCount());
	}

	@Test
	public void pushes_appliedReportedCommentedAcceptedRefused_areCourseMessages() throws Exception {
		String a = newUser(), b = newUser();
		// The app user a owns one course; b owns two that a applies to, one to be accepted and one
		// refused.
		int mine = addCourse(a, "吉他入门");
		int accepting = addCourse(b, "摄影"), refusing = addCourse(b, "游泳");
		logIn(a);
		get(b, "ApplyEvent", "t_course_id", mine);
		get(b, "Report", "t_course_id", mine, "type", 1);
		post(b, "Comment", "t_course_id", mine, "content", "不错");
		get(a, "ApplyEvent", "t_course_id", accepting);
		get(a, "ApplyEvent", "t_course_id", refusing);
		get(b, "AcceptOrRefuseApply", "t_course_id", accepting, "u_user_id", userId(a));
		get(b, "RefuseOrAcceptApply", "t_course_id", refusing, "u_user_id", userId(a));

		ListView recent = recentList();
		// The pushes reach the app on the main looper, so the check polls the static list while
		// waitFor runs it.
		waitFor("5 course messages", () -> MyApplication.listCourseMessages.size() == 5);
		idle(50);
		int row = rowOf(recent, R.id.tv_card_notification_name, Constant.COURSE_MESSAGE_NAME);
		// Five unread course messages make the count read "5" on the single course-message row.
		assertEquals("5", rowText(recent, row, R.id.tv_card_notification_count));
		SubMessageActivity sub = openRow(SubMessageActivity.class, Constant.COURSE_MESSAGE_NAME);
		List<String> contents = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			contents.add(rowText(list(sub), i, R.id.tv_card_sub_message_content));
		}
		assertTrue(contents.toString(), contents.contains(nick(b) + " 申请了您的课程 吉他入门"));
		assertTrue(contents.contains("您的课程 吉他入门 被举报。"));
		assertTrue(contents.contains("您的课程 吉他入门 有一条新评论"));
		assertTrue(contents.contains("您对课程 摄影 的申请已被接受"));
		assertTrue(contents.contains("您对课程 游泳 的申请被拒绝了"));
		// Clicking a row opens the course page with that course's id.
		clickIn(list(sub), contents.indexOf("您对课程 摄影 的申请已被接受"), 0);
		assertEquals(accepting, nextIntent().getIntExtra("courseId", 0));
	}

	@Test
	public void courseApplications_acceptOneRefuseAnother_answeredAfterRestart() throws Exception {
		String a = newUser(), b = newUser(), c = newUser();
		int course = addCourse(a, "书法");
		logIn(a);
		get(b, "ApplyEvent", "t_course_id", course);
		get(c, "ApplyEvent", "t_course_id", course);
		// Showing the recent list lets the pushed applications be listed while waitFor runs the
		// looper.
		recentList();
		waitFor("2 applications", () -> MyApplication.listCourseMessages.size() == 2);
		SubMessageActivity sub = openRow(SubMessageActivity.class, Constant.COURSE_MESSAGE_NAME);
		ListView lv = list(sub);
		int rowB = rowOf(lv, R.id.tv_card_sub_message_content, nick(b) + " 申请了您的课程 书法");
		int rowC = rowOf(lv, R.id.tv_card_sub_message_content, nick(c) + " 申请了您的课程 书法");
		assertTrue(answerable(lv, rowB) && answerable(lv, rowC));
		clickIn(lv, rowB, R.id.btn_card_sub_message_accept);
		waitToast("已接受申请");
		clickIn(lv, rowC, R.id.btn_card_sub_message_refuse);
		waitToast("已拒绝申请");
		assertFalse(answerable(lv, rowB) || answerable(lv, rowC));
		// The backend must have no pending application for a's course after both answers.
		assertEquals(0, get(a, "AcceptRequestListData").path("needHandleList").size());
		// Acceptance puts the course into b's recent list; c's refused application leaves it out.
		assertTrue(get(b, "LoadMyRecentEventListCardData").path("MyRecentList").toString().contains("书法"));
		assertFalse(get(c, "LoadMyRecentEventListCardData").path("MyRecentList").toString().contains("书法"));

		restart();
		SubMessageActivity again = openRow(SubMessageActivity.class, Constant.COURSE_MESSAGE_NAME);
		assertFalse(answerable(list(again), 0) || answerable(list(again), 1));
	}

	@Test
	public void courseApplication_answeredElsewhere_failsAndKeepsButtons() throws Exception {
		String a = newUser(), b = newUser();
		int course = addCourse(a, "围棋");
		logIn(a);
		get(b, "ApplyEvent", "t_course_id", course);
		recentList();
		waitFor("application", () -> MyApplication.listCourseMessages.size() == 1);
		get(a, "RefuseOrAcceptApply", "t_course_id", course, "u_user_id", userId(b)); // from another install
		SubMessageActivity sub = openRow(SubMessageActivity.class, Constant.COURSE_MESSAGE_NAME);
		clickIn(list(sub), 0, R.id.btn_card_sub_message_accept);
		waitToast("操作失败");
		// A failed answer leaves both buttons shown.
		assertTrue(answerable(list(sub), 0));
	}

	@Test
	public void clearCategory_deleteConversation() throws Exception {
		String a = newUser(), b = newUser();
		befriend(a, b);
		// The course application gives the course-message row; the conversation added below gives
		// a second row.
		int course = addCourse(a, "插花");
		logIn(a);
		get(b, "ApplyEvent", "t_course_id", course);
		ExpandableListView friends = friendList();
		waitFor("friend", () -> childNames(friends, 1).size() == 1);
		// the app's DAOs close the shared database after each write: let the push's save end before the next one
		waitFor("course message", () -> MyApplication.listCourseMessages.size() == 1);
		WorkerAwareLooper.idle();
		contextItem(friends, 1, 0, 0); // 添加会话
		ListView recent = recentList();
		waitFor("2 rows", () -> recent.getAdapter().getCount() == 2);

		SubMessageActivity sub = openRow(SubMessageActivity.class, Constant.COURSE_MESSAGE_NAME);
		// The clear button asks for confirmation in a dialog, found among the shown dialogs by its
		// message text.
		sub.findViewById(R.id.iv_clear).performClick();
		AlertDialog ask = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && "确定清空消息吗？".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				ask = (AlertDialog) dialog;
			}
		}
		assertNotNull(ask);
		// Confirming empties the category; the course-message row then leaves the recent list.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(0, list(sub).getAdapter().getCount());
		close(sub);
		assertEquals(-1, rowOf(recent, R.id.tv_card_notification_name, Constant.COURSE_MESSAGE_NAME));

		int row = rowOf(recent, R.id.tv_card_notification_name, nick(b));
		// Deleting the last conversation row empties the list and, with the category cleared, both
		// tables.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU,
				menuItem(0, 0, new AdapterView.AdapterContextMenuInfo(row(recent, row), row, row))); // 删除该会话
		idle(50);
		assertEquals(0, recent.getAdapter().getCount());
		assertTrue(table(() -> dao().getConversationMessageDao().loadConversationMessages()).isEmpty());
		assertTrue(table(() -> dao().getCourseMessageDao().loadCourseMessages()).isEmpty());
	}

	@Test
	public void restart_bringsBackMessagesConversationsAndContactsFromTheDatabase() throws Exception {
		String a = newUser(), b = newUser();
		befriend(a, b);
		int course = addCourse(a, "茶艺");
		logIn(a);
		get(b, "ApplyEvent", "t_course_id", course);
		ExpandableListView friends = friendList();
		waitFor("friend", () -> childNames(friends, 1).size() == 1);
		// the app's DAOs close the shared database after each write: let the push's save end before the next one
		waitFor("course message", () -> MyApplication.listCourseMessages.size() == 1);
		WorkerAwareLooper.idle();
		contextItem(friends, 1, 0, 0); // 添加会话
		ListView recent = recentList();
		waitFor("2 rows", () -> recent.getAdapter().getCount() == 2);

		restart();
		ListView after = recentList();
		waitFor("rows back", () -> after.getAdapter().getCount() == 2);
		assertTrue(rowOf(after, R.id.tv_card_notification_name, Constant.COURSE_MESSAGE_NAME) >= 0);
		// After restart the friend, conversation and course-message row come back from the
		// database, not from the servers.
		assertEquals(1, MyApplication.listFriends.size());
		assertEquals(b, MyApplication.listFriends.get(0).exUsername);
		assertEquals(b, MyApplication.listConversationMessages.get(0).from);
	}

	// ------------------------------------------------------------------ the app

	/** From the app's start: the message tab's add button opens the login screen; a user switch logs out first. */
	private void logIn(String phone) throws Exception {
		// The first login starts the app; the chat client is logged in as this user before any app
		// step, so invitations and messages sent earlier are delivered now instead of arriving
		// during the login.
		if (main == null) {
			main = start(MainActivity.class, null);
			chatAs(phone, () -> { }); // what other installs set up before reaches the user now, not during the login
			settle();
		}
		if (MyApplication.isLogined) {
			// A user already logged in is logged out first, which itself opens the login screen.
			MyApplication.logout(main); // what Settings' logout button does
		} else {
			tab().getView().findViewById(R.id.iv_MessageCenterScreen_add).performClick();
		}
		LoginActivity login = next(LoginActivity.class);
		((TextView) login.findViewById(R.id.et_login_name)).setText(phone);
		((TextView) login.findViewById(R.id.et_login_pwd)).setText(PWD);
		// The login replaces this list once the local tables are read; its identity is the sign
		// awaitTables polls.
		Object tables = MyApplication.listBlacklists;
		login.findViewById(R.id.btn_login).performClick();
		waitFor("logged in", () -> MyApplication.isLogined);
		// The wait must not run the main looper, since broadcasts queued there would otherwise be
		// handled before the tables are loaded.
		awaitTables(tables); // broadcasts wait on the main looper meanwhile
		waitFor("login", login::isFinishing);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		close(login);
		// Contact loads started by the login run in the chat client's callbacks, so they are
		// awaited before the test goes on.
		awaitChatWorker();
	}

	/** Waits for the chat service's queued tasks: the contact loads run in its callbacks, requests and writes included. */
	private static void awaitChatWorker() throws Exception {
		// The chat client's static executor is read through reflection; a no-op submitted to it
		// and waited on for up to 20 seconds lets the tasks queued before it be taken up first.
		java.lang.reflect.Field worker = Class.forName("com.easemob.chat.ChatServer").getDeclaredField("worker");
		worker.setAccessible(true);
		((java.util.concurrent.ExecutorService) worker.get(null)).submit(() -> { }).get(20, java.util.concurrent.TimeUnit.SECONDS);
		settle();
	}

	/** The process ends and the app starts again, still logged in. */
	private void restart() throws Exception {
		// All activities are destroyed and the static state reset, as when the process dies; the
		// login itself is kept.
		closeAll();
		main = null;
		mainController = null;
		freshProcess();
		Object tables = MyApplication.listBlacklists;
		// Calling onCreate again reloads the app's lists from the database, as a new process
		// would.
		RuntimeEnvironment.getApplication().onCreate();
		awaitTables(tables);
		WorkerAwareLooper.idle(); // the whole load, up to the recent list, is done
		main = start(MainActivity.class, null);
		settle();
	}

	/** Waits, without running the main looper, until the local tables have been read (the last list is replaced). */
	private static void awaitTables(Object before) throws Exception {
		// Busy-waits in 20 ms sleeps for up to 10 seconds, failing the test if the list reference
		// never changes.
		for (long end = System.currentTimeMillis() + 10000; MyApplication.listBlacklists == before; ) {
			assertTrue("local tables not read", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static DBHelper dao() {
		return DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A table as stored; the app's DAOs close the shared database after each write, so a read may need a second try. */
	private static <T> T table(java.util.concurrent.Callable<T> read) throws Exception {
		settle();
		try {
			return read.call();
		} catch (IllegalStateException closedMeanwhile) {
			settle();
			return read.call();
		}
	}

	/** Lets the background threads (chat client, database, backend calls) finish what they started. */
	private static void settle() throws Exception {
		// Ten rounds of 30 ms looper time plus 30 ms sleep, about 600 ms in all, give background
		// threads time to post their results.
		for (int i = 0; i < 10; i++) {
			idle(30);
			Thread.sleep(30);
		}
	}

	private static void freshProcess() {
		// The recent list is cleared in place, so any code that keeps this same list sees it
		// empty; the others get new lists.
		MyApplication.listRecentMessages.clear();
		MyApplication.listSystemMessages = new ArrayList<>();
		MyApplication.listContactMessages = new ArrayList<>();
		MyApplication.listCourseMessages = new ArrayList<>();
		MyApplication.listEvaluateMessages = new ArrayList<>();
		MyApplication.listConversationMessages = new ArrayList<>();
		MyApplication.listGroups = new ArrayList<>();
		MyApplication.listFriends = new ArrayList<>();
		MyApplication.listBlacklists = new ArrayList<>();
		// Both flags false makes the next MainActivity fetch the message data again.
		MainActivity.isFetchedMessageData = false;
		MainActivity.isFetchingMessageData = false;
		// a fresh process's helper, on this test's files: work left running by an earlier test could otherwise
		// create the app's single helper on that test's context
		DBHelper.dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
	}

	/** The message tab, shown. */
	private MessageScreenFragment tab() {
		// Clicking the tab icon shows the message fragment before its views are read.
		main.findViewById(R.id.iv_MainActivity_messagecenterscreen).performClick();
		idle(50);
		return (MessageScreenFragment) main.fragMessageCenterScreen;
	}

	private ListView recentList() {
		MessageScreenFragment tab = tab();
		tab.getView().findViewById(R.id.btn_MessageCenterScreen_Notification).performClick();
		idle(50);
		// The notification button switches the tab to the recent list, whose ListView is returned.
		return (ListView) tab.notificationScreen.getView().findViewById(R.id.lv_content);
	}

	/** The friend list, pulled down to refresh it from the servers. */
	private ExpandableListView friendList() throws Exception {
		MessageScreenFragment tab = tab();
		tab.getView().findViewById(R.id.btn_MessageCenterScreen_Friend).performClick();
		idle(50);
		SwipeRefreshLayout pull = (SwipeRefreshLayout) tab.friendListScreen.getView().findViewById(R.id.refresh_load_layout);
		// The pull is set as shown before onRefresh runs, so the wait ends only when the fragment
		// itself ends the refresh.
		pull.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) tab.friendListScreen).onRefresh();
		waitFor("friend list refreshed", () -> !pull.isRefreshing());
		awaitChatWorker();
		return (ExpandableListView) tab.friendListScreen.getView().findViewById(R.id.el_MessageCenterScreen_friendlist);
	}

	/** Opens the recent list's row shown under one of these names (a peer shows as nickname once its profile is known). */
	private <T extends Activity> T openRow(Class<T> cls, String... names) throws Exception {
		ListView recent = recentList();
		int[] row = {-1};
		waitFor(names[0], () -> {
			for (String name : names) {
				// The highest index found among the names wins; -1 stays when none matches. Given
				// phone b and nick(b) with only the nickname row at 0, row becomes max(-1, 0) = 0.
				row[0] = Math.max(row[0], rowOf(recent, R.id.tv_card_notification_name, name));
			}
			return row[0] >= 0;
		});
		// The click opens an activity whose intent next checks against cls before starting it.
		recent.performItemClick(row(recent, row[0]), row[0], row[0]);
		return next(cls);
	}

	private static View addButton(AddFriendActivity add) {
		// Only row 0's add button is reached, through the view holder the adapter stores in the
		// row's tag.
		return ((AddContactAdapter.ViewHolder) row(list(add), 0).getTag()).btnAdd;
	}

	private void search(AddFriendActivity add, String text) throws Exception {
		((TextView) add.findViewById(R.id.et_search_content)).setText(text);
		add.findViewById(R.id.btn_search).performClick();
		// The search goes to the backend, so results or toasts appear only after settle.
		settle();
	}

	/** A long press on a row of the friend list, then the menu item (group 1, as the fragment adds them). */
	private void contextItem(ExpandableListView lv, int group, int child, int itemId) {
		// The context menu info needs the packed position of the child in its group.
		long packed = ExpandableListView.getPackedPositionForChild(group, child);
		View view = lv.getExpandableListAdapter().getChildView(group, child, false, null, lv);
		// The menu item is handed straight to the activity's menu dispatch as the long-press menu
		// would; the info's id is the child index.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU,
				menuItem(1, itemId, new ExpandableListView.ExpandableListContextMenuInfo(view, packed, child)));
		idle(50);
	}

	private static MenuItem menuItem(int group, int id, ContextMenu.ContextMenuInfo info) {
		// getMenuInfo is overridden so the handler can read the row the item was chosen for.
		RoboMenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		item.setGroupId(group);
		return item;
	}

	private static List<String> childNames(ExpandableListView lv, int group) {
		List<String> names = new ArrayList<>();
		// Each child view is built again through the adapter, so the names reflect its current
		// data; the tests read group 0 for chat groups, 1 for friends and 2 for the blacklist.
		for (int i = 0; i < lv.getExpandableListAdapter().getChildrenCount(group); i++) {
			View v = lv.getExpandableListAdapter().getChildView(group, i, false, null, lv);
			names.add(((TextView) v.findViewById(R.id.tv_messagecenter_expandlist_name)).getText().toString());
		}
		return names;
	}

	private static String groupCount(ExpandableListView lv, int group) {
		// Reads the count shown in the group's header view.
		View v = lv.getExpandableListAdapter().getGroupView(group, false, null, lv);
		return ((TextView) v.findViewById(R.id.tv_expandlist_count)).getText().toString();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.lv_content);
	}

	private static View row(ListView lv, int position) {
		// A fresh view from the adapter, not the one on screen; clicks on it reach the listeners
		// the adapter sets on it.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String rowText(ListView lv, int position, int id) {
		return ((TextView) row(lv, position).findViewById(id)).getText().toString();
	}

	private static int rowOf(ListView lv, int id, String text) {
		ListAdapter adapter = lv.getAdapter();
		// Returns the first row whose text matches, or -1 when the list has no adapter yet or no
		// row matches.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (text.equals(rowText(lv, i, id))) {
				return i;
			}
		}
		return -1;
	}

	/** Clicks a view in a row (id 0: the row itself). */
	private static void clickIn(ListView lv, int position, int id) {
		View row = row(lv, position);
		if (id == 0) {
			// A whole-row click goes through the list's item click listener, with the position as
			// both position and id.
			lv.performItemClick(row, position, position);
		} else {
			row.findViewById(id).performClick();
		}
		idle(50);
	}

	private static boolean answerable(ListView lv, int position) {
		View row = row(lv, position);
		// A row counts as answerable only while both its accept and refuse buttons are visible.
		return row.findViewById(R.id.btn_card_sub_message_accept).getVisibility() == View.VISIBLE
				&& row.findViewById(R.id.btn_card_sub_message_refuse).getVisibility() == View.VISIBLE;
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A down then an up at the same point 10 ms later, both with the same down time, read as
		// one tap on the view.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 30, 40, 0));
	}

	/** Starts an activity over the main screen, which stops meanwhile, as on a device. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// If the main screen is on top, it is paused and stopped first, as a device does when
		// another activity covers it.
		if (mainController != null && controllers.get(controllers.size() - 1) == mainController) {
			mainController.pause().stop();
		}
		// setup runs create, start, resume and makes the activity visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		if (cls == MainActivity.class) {
			mainController = (ActivityController<MainActivity>) controller;
		}
		controllers.add(controller);
		idle(50);
		return controller.get();
	}

	private <T extends Activity> T next(Class<T> cls) throws Exception {
		// Takes the next started intent, checks it targets cls and starts that activity from it.
		Intent intent = nextIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	private static Intent nextIntent() {
		idle(50);
		// Each started intent is handed out once, so a later call sees the next one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** Back to the screen below, as the back key does. */
	private void close(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				// The activity is finished and taken through its lifecycle down to destroy, then
				// removed from the stack.
				activity.finish();
				controller.pause().stop().destroy();
				controllers.remove(controller);
				break;
			}
		}
		// If the main screen is top again it is restarted and resumed, as after the back key.
		if (mainController != null && controllers.get(controllers.size() - 1) == mainController) {
			mainController.restart().resume();
		}
		idle(50);
	}

	private void closeAll() {
		// Destroys from top to bottom; a controller that fails because it was already stopped or
		// destroyed is skipped.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already stopped or destroyed
			}
		}
		controllers.clear();
	}

	private static void idle(long millis) {
		WorkerAwareLooper.idleFor(millis);
	}

	private static void waitToast(String text) throws Exception {
		// Matches only the latest toast's text; resetting afterwards keeps that toast from
		// satisfying a later wait for the same text.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Each try runs 20 ms of looper time, checks, then sleeps 30 ms; after 10 seconds it fails
		// with the last toast, the recent rows and the friend and group counts.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle(20);
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				StringBuilder rows = new StringBuilder();
				for (RecentMessageEntity m : MyApplication.listRecentMessages) {
					// Each recent row is printed as type:from/count.
					rows.append(" ").append(m.type).append(':').append(m.from).append('/').append(m.msgCount);
				}
				fail("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + "; recent:"
						+ rows + "; friends " + MyApplication.listFriends.size() + ", groups " + MyApplication.listGroups.size() + ")");
			}
			Thread.sleep(30);
		}
	}

	// ------------------------------------------------------------------ the other installs

	private interface ChatAction {
		void run() throws Exception;
	}

	/** Another install does something on the chat stand-in while the app stays logged in to it. */
	private static void asOther(String user, ChatAction action) throws Exception {
		// The chat client is shared with the app, so it is logged in as the other user for the
		// action and then back as the app user.
		String appUser = EMChatManager.getInstance().getCurrentUser();
		chatAs(user, action);
		chatAs(appUser, () -> { });
		settle();
	}

	/** Another install, logged in to the chat stand-in as that user, does something there. */
	private static void chatAs(String user, ChatAction action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Fails after 10 seconds if the login never succeeds; errors are not counted down, so they
		// end as that timeout.
		EMChatManager.getInstance().login(user, PWD, callback(done));
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The action runs only once the login has completed.
		action.run();
	}

	private static EMCallBack callback(CountDownLatch done) {
		return new EMCallBack() {
			@Override
			public void onSuccess() {
				// Only success counts down; errors and progress are ignored.
				done.countDown();
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		};
	}

	/** Friends on the chat stand-in: the first user invites the others, who accept. */
	private static void befriend(String user, String... others) throws Exception {
		// user sends one invitation to each other user while logged in as user.
		chatAs(user, () -> {
			for (String other : others) {
				EMContactManager.getInstance().addContact(other, "你好");
			}
		});
		for (String other : others) {
			// Each invited user then logs in and accepts.
			chatAs(other, () -> EMChatManager.getInstance().acceptInvitation(user));
		}
	}

	/** A group that the owner creates with the members; returns its id. */
	private static String groupOf(String owner, String name, String... members) throws Exception {
		// A one-element array, since the lambda cannot assign a local variable.
		String[] id = new String[1];
		// A public group with an empty description; the last argument is false.
		chatAs(owner, () -> id[0] = EMGroupManager.getInstance().createPublicGroup(name, "", members, false).getGroupId());
		return id[0];
	}

	private static EMMessage location(String address, double lat, double lng) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
		message.addBody(new LocationMessageBody(address, lat, lng));
		return message;
	}

	private static EMMessage groupText(String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// Marked as group chat, so the receipt set by send is a group id.
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.addBody(new TextMessageBody(text));
		return message;
	}

	private static void send(String to, EMMessage message) throws Exception {
		// The receipt is a phone for a single chat or a group id for a group message.
		message.setReceipt(to);
		CountDownLatch sent = new CountDownLatch(1);
		EMChatManager.getInstance().sendMessage(message, callback(sent));
		// Fails if the send has not succeeded within 10 seconds.
		assertTrue(sent.await(10, TimeUnit.SECONDS));
	}

	/** The app user's contacts on the chat server (the app is logged in to it as that user). */
	private static List<String> contactsOfAppUser(String user) throws Exception {
		// Guards that the chat client is logged in as the app user, since the contacts read are
		// the current user's.
		assertEquals(user, EMChatManager.getInstance().getCurrentUser());
		return EMContactManager.getInstance().getContactUserNames();
	}

	// ------------------------------------------------------------------ the backend

	private static String nick(String phone) {
		// The nickname is "nick" plus the phone from its sixth character on; "13856789012" gives
		// "nick789012".
		return "nick" + phone.substring(5);
	}

	/** A user registered at the backend with a nickname, as another install would; the phone fits the search's pattern. */
	private static String newUser() {
		BackendServer.ensureRunning(); // other test runs may share it, and end
		// The phone is "138" plus the microsecond clock modulo 10^8, padded to eight digits, so 42
		// gives "13800000042".
		String phone = "138" + String.format("%08d", System.nanoTime() / 1000 % 100000000L);
		ObjectNode params = HttpUtils.generateObjectNode();
		params.put("u_phone", phone);
		params.put("u_password", PWD);
		// A missing status reads as -1, so only status 0 passes.
		assertEquals(0, HttpUtils.sendHttpRequest(url(Constant.PATH_REG, null), null, params, HttpUtils.METHOD_POST)
				.path("status").asInt(-1));
		ObjectNode info = HttpUtils.generateObjectNode();
		// The profile step needs a session of the newly registered user.
		info.put("sessionid", session(phone));
		info.put("u_nickname", nick(phone));
		info.put("u_sex", "男");
		assertEquals(0, HttpUtils.sendHttpRequest(url(Constant.PATH_COMPLETE, null), null, info, HttpUtils.METHOD_POST)
				.path("status").asInt(-1));
		return phone;
	}

	private static String session(String phone) {
		ObjectNode params = HttpUtils.generateObjectNode();
		params.put("u_phone", phone);
		params.put("u_password", PWD);
		// The login call passes phone and password in the query and returns the session id.
		return HttpUtils.sendHttpRequest(url(Constant.PATH_LOGIN, params), null, null, HttpUtils.METHOD_GET)
				.path("sessionid").asText();
	}

	private static int userId(String phone) {
		ObjectNode params = HttpUtils.generateObjectNode();
		params.put("u_phone", phone);
		// The user id is read under the "nikename" node of the find-by-phone reply; a missing
		// value reads as 0.
		return HttpUtils.sendHttpRequest(url(Constant.PATH_FINDPHONE, params), null, null, HttpUtils.METHOD_GET)
				.path("nikename").path("u_user_id").asInt();
	}

	private static int addCourse(String phone, String title) {
		ObjectNode p = HttpUtils.generateObjectNode();
		p.put("sessionid", session(phone));
		p.put("t_course_type", "1");
		p.put("t_tag", "兴趣");
		p.put("t_title", title);
		p.put("t_per_limit", "10");
		p.put("t_cost_type", "0");
		p.put("t_price", "0");
		p.put("t_begin_time", String.valueOf(System.currentTimeMillis()));
		// The course runs from now for one day, 86,400,000 ms.
		p.put("t_end_time", String.valueOf(System.currentTimeMillis() + 86400000L));
		p.put("t_content", "内容");
		JsonNode result = HttpUtils.sendHttpRequest(url(Constant.PATH_ADDTON, null), null, p, HttpUtils.METHOD_POST);
		assertEquals(0, result.path("status").asInt(-1));
		// The backend's id for the new course, used by the apply, report and answer calls.
		return result.path("t_course_id").asInt();
	}

	/** A call by that user's other install (its own session); a push it makes reaches the app through the main looper. */
	private static JsonNode get(String phone, String path, Object... kv) throws Exception {
		// The parameters, with the caller's session, go in the query string; settle lets a
		// resulting push reach the app.
		JsonNode result = HttpUtils.sendHttpRequest(url("/funcourseD/" + path, params(phone, kv)), null, null,
				HttpUtils.METHOD_GET);
		settle();
		return result;
	}

	private static JsonNode post(String phone, String path, Object... kv) throws Exception {
		// The same as get, with the parameters sent in the request body.
		JsonNode result = HttpUtils.sendHttpRequest(url("/funcourseD/" + path, null), null, params(phone, kv),
				HttpUtils.METHOD_POST);
		settle();
		return result;
	}

	private static ObjectNode params(String phone, Object... kv) {
		ObjectNode p = HttpUtils.generateObjectNode();
		p.put("sessionid", session(phone));
		// The varargs are read as key, value pairs, each value turned into a string:
		// ("t_course_id", 7) gives t_course_id = "7"; an odd count throws at the missing value.
		for (int i = 0; i < kv.length; i += 2) {
			p.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		return p;
	}

	private static URL url(String path, ObjectNode params) {
		// Without parameters the plain URL is built; with them, the parameters are added to it.
		return params == null ? HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT, path)
				: HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT, path, params);
	}
}
