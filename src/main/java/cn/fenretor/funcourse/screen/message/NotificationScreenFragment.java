/*
 * Shows the shared list of recent-message summaries in a pull-to-refresh list and routes taps and
 * long presses back to the shared message store in MyApplication. onCreateView builds the adapter
 * over MyApplication.listRecentMessages and wires the list, refresh and context-menu callbacks,
 * and onStart and later deletions call refreshUI to rebind it. A tap sets that entry's msgCount to
 * 0 and opens a detail screen. The context menu deletes a category or one conversation from both
 * the database, through DBHelper, and the in-memory lists, then rebuilds the summaries. A pull
 * only asks MyApplication to reload contact data, and the lifecycle overrides after onRefresh only
 * log.
 */
package cn.fenretor.funcourse.screen.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.RecentMessageAdapter;
import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.ConversationMessageEntity;
import cn.fenretor.funcourse.data.entity.RecentMessageEntity;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.RefreshLoadLayout;

/**
 * Lists the recent-message summaries from MyApplication.listRecentMessages and opens the matching
 * detail screen on tap. A message category opens SubMessageActivity and a conversation opens
 * ChatActivity.
 */
public class NotificationScreenFragment extends Fragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "NotificationScreenFragment";
	/**
	 * Four colours cycled by the refresh spinner, passed together to setColorScheme in
	 * onCreateView.
	 */
	private static final int REFRESH_COLOR_1 = android.R.color.holo_blue_bright;
	private static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
	private static final int REFRESH_COLOR_3 = android.R.color.holo_orange_light;
	private static final int REFRESH_COLOR_4 = android.R.color.holo_red_light;

	/**
	 * Both are public and stay null until onCreateView assigns them.
	 */
	public ListView lvContent;
	public RecentMessageAdapter adapter;
	private RefreshLoadLayout refreshLoadLayout;
	private View view;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		view = inflater.inflate(R.layout.messagecenter_notification_screen,
				container, false);
		lvContent = (ListView) view.findViewById(R.id.lv_content);
		refreshLoadLayout = (RefreshLoadLayout) view
				.findViewById(R.id.refresh_load_layout);
		// Kept for building intents and DBHelper lookups later; getActivity() returns the host
		// here because onCreateView runs after onAttach.
		context = this.getActivity();
		// The adapter keeps the list object it is given here. MyApplication.getRecentMessages()
		// refills and returns that same object, so the adapter always reads the current summaries.
		adapter = new RecentMessageAdapter(context,
				MyApplication.listRecentMessages);
		refreshLoadLayout.setColorScheme(REFRESH_COLOR_1, REFRESH_COLOR_2,
				REFRESH_COLOR_3, REFRESH_COLOR_4);
		refreshLoadLayout.setOnRefreshListener(this);
		lvContent.setOnItemClickListener(this);
		// Registering the list makes a long press on a row call onCreateContextMenu, and the
		// chosen item then carries an AdapterContextMenuInfo holding the row position read in
		// onContextItemSelected.
		registerForContextMenu(lvContent);
		return view;
	}

	/**
	 * Stops the refresh spinner and sets the adapter on the list again, which makes the list
	 * redraw every row from the adapter's data. It is the only place in this class that ends a
	 * spinner started by a pull.
	 */
	public void refreshUI() {
		DD.d(TAG, "refreshUI()");
		refreshLoadLayout.setRefreshing(false);
		lvContent.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		DD.d(TAG, "onStart()");
		// The adapter is made in onCreateView, which Android runs before onStart, so this rebinds
		// the list each time the screen becomes visible again, for example on return from a detail
		// screen.
		if (adapter != null) {
			refreshUI();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The position is looked up in the shared static list, the same object the adapter shows.
		switch (MyApplication.listRecentMessages.get(position).type) {
		// The four category types differ only in the type extra, which SubMessageActivity reads to
		// pick its title and which static list to show.
		case RecentMessageEntity.MSG_TYPE_SYSTEM:
			intent.setClass(context, SubMessageActivity.class);
			intent.putExtra("type", RecentMessageEntity.MSG_TYPE_SYSTEM);
			break;

		case RecentMessageEntity.MSG_TYPE_CONTACT:
			intent.setClass(context, SubMessageActivity.class);
			intent.putExtra("type", RecentMessageEntity.MSG_TYPE_CONTACT);
			break;

		case RecentMessageEntity.MSG_TYPE_COURSE:
			intent.setClass(context, SubMessageActivity.class);
			intent.putExtra("type", RecentMessageEntity.MSG_TYPE_COURSE);
			break;

		case RecentMessageEntity.MSG_TYPE_EVALUATE:
			intent.setClass(context, SubMessageActivity.class);
			intent.putExtra("type", RecentMessageEntity.MSG_TYPE_EVALUATE);
			break;

		case RecentMessageEntity.MSG_TYPE_CONVERSATION:
			// MSG_TYPE_CONVERSATION entries must be ConversationMessageEntity instances, or the cast
			// below throws.
			DD.d(TAG, "case RecentMessageEntity.MSG_TYPE_CONVERSATION");
			DD.d(TAG, MyApplication.listRecentMessages.get(position).type + "");
			intent.setClass(context, ChatActivity.class);
			ConversationMessageEntity msg = (ConversationMessageEntity) MyApplication.listRecentMessages
					.get(position);
			// chatType decides which key ChatActivity gets: CHAT_TYPE_SINGLE passes the sender as
			// userId, and any other value passes groupId.
			int chatType = msg.chatType;
			intent.putExtra("chatType", chatType);
			String from = msg.from;
			String groupId = msg.groupId;

			if (chatType == ConversationMessageEntity.CHAT_TYPE_SINGLE) {
				intent.putExtra("userId", from);
				DD.d(TAG, "onItemClick() -> MSG_TYPE_CONVERSATION -> userId: "
						+ from);
			} else {
				intent.putExtra("groupId", groupId);
				DD.d(TAG, "onItemClick() -> MSG_TYPE_CONVERSATION -> groupId: "
						+ groupId);
			}
			// Zeroes the stored count for this conversation row by its id, so the value holds
			// after a reload; the line after the switch resets only the in-memory copy.
			DBHelper.getInstance(context).getConversationMessageDao()
					.setMsgCnt(msg.id, 0);
			break;
		default:
			break;
		}
		// Runs for every type, so the summary shows a count of 0 once onStart rebinds the list on
		// return.
		MyApplication.listRecentMessages.get(position).msgCount = 0;
		startActivity(intent);
		// Called after startActivity; the pair slides the new screen in from the right while this
		// one leaves to the left, the reverse of the pair SubMessageActivity uses when it closes.
		getActivity().overridePendingTransition(
				R.anim.activity_come_from_right,
				R.anim.activity_exit_to_left);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group 0, item id 0 and order 0; onContextItemSelected checks the same group and id, so
		// changing them here means changing them there.
		menu.add(0, 0, 0, "删除该会话");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo;
		int position;
		RecentMessageEntity msg;

		DD.d(TAG, "item.getItemId(): " + item.getItemId());
		DD.d(TAG, "item.getGroupId(): " + item.getGroupId());

		// Android passes a context item selection to each fragment of the activity until one
		// handles it, so items outside group 0 are left to others by returning false.
		if (item.getGroupId() != 0) {
			return false;
		} else {
			DD.d(TAG, "onContextItemSelected() -> continue");
			menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
			position = menuInfo.position;
			// The long-pressed row position is mapped to its summary through the adapter, over the
			// same list the tap handler indexes.
			msg = (RecentMessageEntity) this.adapter.getItem(position);

			switch (item.getItemId()) {
			case 0:
				DD.d(TAG, "onContextItemSelected() -> msg.type: " + msg.type);
				// The other types delete the whole category, both in the database and in memory.
				// MSG_TYPE_CONVERSATION deletes only the one conversation.
				switch (msg.type) {
				case RecentMessageEntity.MSG_TYPE_SYSTEM:
					DBHelper.getInstance(context).getSystemMessageDao()
							.deleteAll();
					MyApplication.listSystemMessages.clear();
					break;
				case RecentMessageEntity.MSG_TYPE_CONTACT:
					DBHelper.getInstance(context).getContactMessageDao()
							.deleteAll();
					MyApplication.listContactMessages.clear();
					break;
				case RecentMessageEntity.MSG_TYPE_COURSE:
					DBHelper.getInstance(context).getCourseMessageDao()
							.deleteAll();
					MyApplication.listCourseMessages.clear();
					break;
				case RecentMessageEntity.MSG_TYPE_EVALUATE:
					DBHelper.getInstance(context).getEvaluateMessageDao()
							.deleteAll();
					MyApplication.listEvaluateMessages.clear();
					break;
				case RecentMessageEntity.MSG_TYPE_CONVERSATION:
					ConversationMessageEntity cmsg = (ConversationMessageEntity) msg;
					int size;
					// A single chat is keyed by sender. A group chat is keyed by group id.
					if (cmsg.chatType == ConversationMessageEntity.CHAT_TYPE_SINGLE) {
						DBHelper.getInstance(context).getConversationMessageDao()
								.deleteUserConversation(msg.from);
					} else {
						DBHelper.getInstance(context).getConversationMessageDao()
								.deleteGroupConversation(cmsg.groupId);
					}
					// Removes only the first in-memory entry whose id equals the summary's id and
					// then stops, so the loop's fixed size is never used on the shortened list.
					size = MyApplication.listConversationMessages.size();
					for (int i = 0; i < size; i++) {
						if (msg.id == MyApplication.listConversationMessages
								.get(i).id) {
							MyApplication.listConversationMessages.remove(i);
							break;
						}
					}
					break;
				default:
					break;
				}
				// Rebuilt after the deletion so the removed category or conversation drops out of
				// the summaries before refreshUI rebinds the list.
				MyApplication.listRecentMessages = MyApplication
						.getRecentMessages();
				refreshUI();
				break;
			default:
				break;
			}
		}
		// After handling item 0 the result still comes from the Fragment default rather than a
		// literal true.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRefresh() {
		DD.d(TAG, "onRefresh()");
		// Starts a contact reload only; nothing in this method stops the spinner, which stays on
		// until refreshUI is called.
		MyApplication.loadContactDataFromServer();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		DD.d(TAG, "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DD.d(TAG, "onCreate()");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DD.d(TAG, "onActivityCreated()");
	}

	@Override
	public void onResume() {
		super.onResume();
		DD.d(TAG, "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		DD.d(TAG, "onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
		DD.d(TAG, "onStop()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DD.d(TAG, "onDestroyView()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DD.d(TAG, "onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DD.d(TAG, "onDetach()");
	}
}
