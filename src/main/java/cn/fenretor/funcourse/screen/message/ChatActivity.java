/*
 * Runs one chat screen for either a single peer or a group, chosen by the chatType extra. init
 * reads the target, fills the title, builds the emoji pager, opens the chat SDK conversation,
 * marks it read and registers a receiver for new-message broadcasts. The list adapter reads
 * messages straight from that conversation, so a send (which adds the message first) and a receive
 * both only need a refresh and a scroll to the end. The static instance and the public
 * toChatUsername expose which chat is open, and onDestroy unregisters the receiver and clears
 * instance.
 */
package cn.fenretor.funcourse.screen.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.EmojiGridAdapter;
import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.ConversationMessageEntity;
import cn.fenretor.funcourse.data.entity.FriendEntity;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.TimeUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天界面: a single chat (extra chatType CHATTYPE_SINGLE, userId) or a group chat (CHATTYPE_GROUP,
 * groupId). Sends text with emoji and locations picked in AMapActivity, and shows new messages of
 * this conversation as they arrive.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ChatActivity";

	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	private static final int REQUEST_CODE_LOCATION = 1;

	/** 表情 ee_1 .. ee_35; a sent emoji is the text "[ee_N]" */
	private static final int[] EMOJI_RES = {R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3,
			R.drawable.ee_4, R.drawable.ee_5, R.drawable.ee_6, R.drawable.ee_7, R.drawable.ee_8,
			R.drawable.ee_9, R.drawable.ee_10, R.drawable.ee_11, R.drawable.ee_12, R.drawable.ee_13,
			R.drawable.ee_14, R.drawable.ee_15, R.drawable.ee_16, R.drawable.ee_17, R.drawable.ee_18,
			R.drawable.ee_19, R.drawable.ee_20, R.drawable.ee_21, R.drawable.ee_22, R.drawable.ee_23,
			R.drawable.ee_24, R.drawable.ee_25, R.drawable.ee_26, R.drawable.ee_27, R.drawable.ee_28,
			R.drawable.ee_29, R.drawable.ee_30, R.drawable.ee_31, R.drawable.ee_32, R.drawable.ee_33,
			R.drawable.ee_34, R.drawable.ee_35};
	/**
	 * Matches "[ee_", then one or two digits, then "]"; the group holds the 1-based number.
	 * Allowing at most two digits keeps parseInt in range and covers all 35 entries of EMOJI_RES.
	 */
	private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[ee_(\\d{1,2})\\]");

	/** set while the chat screen is open */
	public static ChatActivity instance;
	/** the peer's account, or the group id */
	public String toChatUsername;

	/**
	 * Holds CHATTYPE_SINGLE or CHATTYPE_GROUP, which decides the id extra read, the conversation
	 * kind, the message chat type and the unread-entry type.
	 */
	private int chatType;
	/**
	 * Opened once in init before the adapter is created, because the adapter, sendMessage and
	 * markAsRead all read it.
	 */
	private EMConversation conversation;

	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvGroup;
	private ListView lvContent;
	private EditText etInputText;
	private ImageView ivEmoji;
	private ImageView ivMore;
	private View btnSend;
	private ViewPager vpEmoji;
	private LinearLayout llMore;
	private LinearLayout llLocation;

	private MessageAdapter adapter;
	private NewMessageBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DD.d(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagecenter_chat);
		// Set before init. onDestroy clears it only if no newer ChatActivity has replaced it
		// since.
		instance = this;
		init();
	}

	private void init() {
		// A missing extra defaults to a single chat, which then reads the userId extra.
		chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		if (chatType == CHATTYPE_SINGLE) {
			toChatUsername = getIntent().getStringExtra("userId");
		} else {
			toChatUsername = getIntent().getStringExtra("groupId");
		}
		DD.d(TAG, "init() -> chatType: " + chatType + ", toChatUsername: " + toChatUsername);

		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvGroup = (TextView) findViewById(R.id.tv_group);
		lvContent = (ListView) findViewById(R.id.lv_content);
		etInputText = (EditText) findViewById(R.id.et_input_text);
		ivEmoji = (ImageView) findViewById(R.id.iv_emoji);
		ivMore = (ImageView) findViewById(R.id.iv_more);
		btnSend = findViewById(R.id.btn_send);
		vpEmoji = (ViewPager) findViewById(R.id.vp_emoji);
		llMore = (LinearLayout) findViewById(R.id.ll_more);
		llLocation = (LinearLayout) findViewById(R.id.ll_location);

		ivBack.setOnClickListener(this);
		tvGroup.setOnClickListener(this);
		ivEmoji.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		llLocation.setOnClickListener(this);

		if (chatType == CHATTYPE_SINGLE) {
			tvTitle.setText(toChatUsername);
			// There is no break, so when several friends match, the last one with a non-empty
			// nickname sets the title. With no match, the account name set just above stays.
			for (FriendEntity friend : MyApplication.listFriends) {
				if (toChatUsername.equals(friend.exUsername) && !TextUtils.isEmpty(friend.exNickname)) {
					tvTitle.setText(friend.exNickname);
				}
			}
			tvGroup.setVisibility(View.GONE);
		} else {
			EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
			tvTitle.setText(group != null ? group.getGroupName() : toChatUsername);
			tvGroup.setVisibility(View.VISIBLE);
		}

		initEmojiPager();

		conversation = EMChatManager.getInstance().getConversation(toChatUsername, chatType == CHATTYPE_GROUP);
		// Called only after the conversation is obtained, since markAsRead resets that
		// conversation's unread count.
		markAsRead();
		adapter = new MessageAdapter();
		lvContent.setAdapter(adapter);
		// Scrolls to the newest message. The same pair of calls follows every change to the
		// conversation.
		lvContent.setSelection(adapter.getCount() - 1);

		// MainActivity's receiver (priority 3) lets the messages of the open chat pass on to this one.
		receiver = new NewMessageBroadcastReceiver();
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority 2 sits below MainActivity's receiver in the ordered broadcast. This receiver
		// passes on, unaborted, anything not meant for this chat.
		filter.setPriority(2);
		registerReceiver(receiver, filter);
	}

	/**
	 * Two pages of emoji: 20 on the first, 15 on the second, each with a delete cell.
	 */
	private void initEmojiPager() {
		final List<View> pages = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(this);
		// 20 + 15 = 35, which is the length of EMOJI_RES. Each count builds one page, so changing
		// the pages means keeping this sum in step with the array.
		int[] counts = {20, 15};
		for (int count : counts) {
			View page = inflater.inflate(R.layout.messagecenter_chat_emoji_gridview, null);
			GridView gvEmoji = (GridView) page.findViewById(R.id.gv_emoji);
			gvEmoji.setAdapter(new EmojiGridAdapter(this, EMOJI_RES, count));
			gvEmoji.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The index comes from the cell's tag set by EmojiGridAdapter, not from the
					// grid position, so second-page cells can still give indexes past 19. A tag of
					// -1 marks the delete cell.
					onEmojiClick((Integer) view.getTag());
				}
			});
			pages.add(page);
		}
		vpEmoji.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages are built once and reused. destroyItem removes the same view so it can be
				// added again when the pager returns to it, and isViewFromObject compares identity
				// because the page itself is the key.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/**
	 * Tag -1 is the delete cell: it removes a whole emoji or one character before the cursor.
	 */
	private void onEmojiClick(int index) {
		Editable text = etInputText.getText();
		// Edits happen at the cursor. With no selection the end is negative, so the end of the
		// text is used instead.
		int end = etInputText.getSelectionEnd();
		if (end < 0) {
			end = text.length();
		}
		if (index == -1) {
			if (end > 0) {
				int start = end - 1;
				// Only the text before the cursor is scanned. If an emoji token ends exactly at
				// the cursor, the whole token is removed; otherwise only one character is.
				// Example: in "ab[ee_3]" with the cursor at 8, a match spans 2 to 8 and "[ee_3]"
				// is deleted. With the cursor at 7, nothing ends there and only "3" is deleted.
				Matcher matcher = EMOJI_PATTERN.matcher(text.subSequence(0, end));
				while (matcher.find()) {
					if (matcher.end() == end) {
						start = matcher.start();
					}
				}
				text.delete(start, end);
			}
		} else {
			// Index 0 inserts "[ee_1]" and index 34 inserts "[ee_35]". The token goes in already
			// spanned, so it shows as a picture at once.
			text.insert(end, getSmiledText(this, "[ee_" + (index + 1) + "]"));
		}
	}

	/**
	 * Shows each "[ee_N]" of a text as its emoji picture.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		// The characters stay "[ee_N]" under the image spans, so sending or copying still yields
		// the plain token.
		Spannable spannable = new SpannableString(text);
		Matcher matcher = EMOJI_PATTERN.matcher(text);
		while (matcher.find()) {
			int index = Integer.parseInt(matcher.group(1)) - 1;
			// Out-of-range numbers stay as plain text: "[ee_0]" gives index -1 and "[ee_36]" gives
			// 35, and both are skipped.
			if (index >= 0 && index < EMOJI_RES.length) {
				spannable.setSpan(new ImageSpan(context, EMOJI_RES[index]), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		case R.id.tv_group:
			Intent intent = new Intent(this, GroupDetailActivity.class);
			intent.putExtra("groupId", toChatUsername);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
			break;
		case R.id.iv_emoji:
			llMore.setVisibility(View.GONE);
			// The emoji pager and the more panel are never shown together: opening either one
			// hides the other, and a second tap on the same icon closes it.
			vpEmoji.setVisibility(vpEmoji.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.iv_more:
			vpEmoji.setVisibility(View.GONE);
			llMore.setVisibility(llMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.btn_send:
			String content = etInputText.getText().toString();
			// The text is trimmed only to reject blank input. The sent text keeps its spaces as
			// typed, and blank input is left in the field.
			if (TextUtils.isEmpty(content.trim())) {
				Tip.showToast(this, "不能发送空消息");
			} else {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
				message.addBody(new TextMessageBody(content));
				sendMessage(message);
				etInputText.setText("");
			}
			break;
		case R.id.ll_location:
			llMore.setVisibility(View.GONE);
			// The chosen place comes back in onActivityResult under REQUEST_CODE_LOCATION.
			startActivityForResult(new Intent(this, AMapActivity.class), REQUEST_CODE_LOCATION);
			overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_LOCATION && resultCode == RESULT_OK && data != null) {
			double latitude = data.getDoubleExtra("latitude", 0);
			double longitude = data.getDoubleExtra("longitude", 0);
			String address = data.getStringExtra("address");
			DD.d(TAG, "onActivityResult() -> " + latitude + ", " + longitude + ", " + address);
			// Both coordinates default to 0 when the extras are missing, so 0,0 is treated as no
			// location and not sent.
			if (latitude == 0 && longitude == 0) {
				Tip.showToast(this, "无法获取到您的位置信息");
			} else {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
				message.addBody(new LocationMessageBody(address, latitude, longitude));
				sendMessage(message);
			}
		}
	}

	/**
	 * The message is added to the conversation and the list refreshed before the SDK send, so it
	 * shows at once. The callbacks then only refresh or report a failure.
	 */
	private void sendMessage(EMMessage message) {
		if (chatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.setReceipt(toChatUsername);
		conversation.addMessage(message);
		adapter.notifyDataSetChanged();
		lvContent.setSelection(adapter.getCount() - 1);
		// The callbacks go through runOnUiThread because they can arrive off the main thread and
		// both touch views. On error the message stays in the list.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				DD.d(TAG, "sendMessage -> onSuccess()");
				refreshOnUiThread();
			}

			@Override
			public void onError(int code, String error) {
				DD.d(TAG, "sendMessage -> onError(): " + code + " " + error);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Tip.showToast(ChatActivity.this, "发送失败");
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	private void refreshOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				lvContent.setSelection(adapter.getCount() - 1);
			}
		});
	}

	/**
	 * Clears the unread count of this conversation, in the chat service and on the recent list.
	 */
	private void markAsRead() {
		// Resets the SDK's count for this conversation first, then the matching recent-list
		// entries, both in memory and in the database.
		conversation.resetUnreadMsgCount();
		int type = chatType == CHATTYPE_GROUP ? ConversationMessageEntity.CHAT_TYPE_GROUP : ConversationMessageEntity.CHAT_TYPE_SINGLE;
		for (ConversationMessageEntity msg : MyApplication.listConversationMessages) {
			// Entries match on chat type and on from equalling the peer or group id. Entries
			// already at zero are skipped, so they cause no database write.
			if (msg.chatType == type && toChatUsername.equals(msg.from) && msg.msgCount > 0) {
				msg.msgCount = 0;
				DBHelper.getInstance(this).getConversationMessageDao().setMsgCnt(msg.id, 0);
			}
		}
	}

	/**
	 * New messages of this conversation; the others were already taken by MainActivity.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			// The intent carries only ids, so the message is fetched from the chat SDK. An unknown
			// id makes the receiver return without aborting.
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			DD.d(TAG, "NewMessageBroadcastReceiver -> from: " + from + ", msgid: " + msgId);
			if (message == null) {
				return;
			}
			// A group message belongs to the group named in its to field; a single message belongs
			// to its sender.
			String peer = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : from;
			if (!toChatUsername.equals(peer)) {
				return;
			}
			// Stops the ordered broadcast so lower-priority receivers do not count this message as
			// unread.
			abortBroadcast();
			markAsRead();
			adapter.notifyDataSetChanged();
			lvContent.setSelection(adapter.getCount() - 1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DD.d(TAG, "onDestroy()");
		// unregisterReceiver throws when the receiver is not registered. That exception is ignored
		// so that instance is still cleared.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * 消息列表适配器: sent and received rows of text and location messages.
	 */
	private class MessageAdapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * These four constants are both the view types and the indexes into rowLayouts, so their
		 * order must match that array.
		 */
		private static final int ROW_SENT_TEXT = 0;
		private static final int ROW_RECEIVED_TEXT = 1;
		private static final int ROW_SENT_LOCATION = 2;
		private static final int ROW_RECEIVED_LOCATION = 3;

		private final int[] rowLayouts = {R.layout.row_sent_message, R.layout.row_received_message,
				R.layout.row_sent_location, R.layout.row_received_location};

		/**
		 * The messages are read afresh on each call rather than copied, so messages added to the
		 * conversation appear on the next notifyDataSetChanged.
		 */
		private List<EMMessage> messages() {
			return conversation.getAllMessages();
		}

		@Override
		public int getCount() {
			return messages().size();
		}

		@Override
		public Object getItem(int position) {
			return messages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return rowLayouts.length;
		}

		@Override
		public int getItemViewType(int position) {
			EMMessage message = messages().get(position);
			boolean sent = message.direct == EMMessage.Direct.SEND;
			if (message.getType() == EMMessage.Type.LOCATION) {
				return sent ? ROW_SENT_LOCATION : ROW_RECEIVED_LOCATION;
			}
			return sent ? ROW_SENT_TEXT : ROW_RECEIVED_TEXT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EMMessage message = messages().get(position);
			int rowType = getItemViewType(position);
			if (convertView == null) {
				// There are four view types, one per layout, and ListView reuses views only within
				// a type. So an existing convertView already has this row's layout.
				convertView = LayoutInflater.from(ChatActivity.this).inflate(rowLayouts[rowType], null);
			}
			TextView tvTime = (TextView) convertView.findViewById(R.id.timestamp);
			tvTime.setText(TimeUtils.getStringTime(message.getMsgTime(), "MM-dd HH:mm"));
			TextView tvUserId = (TextView) convertView.findViewById(R.id.tv_userid);
			// Only the layouts that contain tv_userid show the sender; for the others the lookup
			// returns null.
			if (tvUserId != null) {
				tvUserId.setText(message.getFrom());
			}
			if (rowType == ROW_SENT_LOCATION || rowType == ROW_RECEIVED_LOCATION) {
				LocationMessageBody body = (LocationMessageBody) message.getBody();
				TextView tvLocation = (TextView) convertView.findViewById(R.id.tv_location);
				tvLocation.setText(body.getAddress());
				// The body is stored as the view's tag so the adapter's shared onClick can open
				// the map at that place.
				tvLocation.setTag(body);
				tvLocation.setOnClickListener(this);
			} else {
				TextView tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				// Every message that is not a location is drawn as text, with its emoji tokens
				// turned into pictures.
				tvContent.setText(getSmiledText(ChatActivity.this, ((TextMessageBody) message.getBody()).getMessage()),
						TextView.BufferType.SPANNABLE);
			}
			return convertView;
		}

		/**
		 * A location row opens the map at that place.
		 */
		@Override
		public void onClick(View v) {
			LocationMessageBody body = (LocationMessageBody) v.getTag();
			Intent intent = new Intent(ChatActivity.this, AMapActivity.class);
			// Uses the same extra names that onActivityResult reads from AMapActivity's result.
			intent.putExtra("latitude", body.getLatitude());
			intent.putExtra("longitude", body.getLongitude());
			intent.putExtra("address", body.getAddress());
			startActivity(intent);
			overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
		}
	}
}
