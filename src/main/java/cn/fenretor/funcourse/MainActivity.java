/*
 * Hosts the app's four tab screens in one content container and acts as the hub for chat events,
 * push payloads and app updates. A static handler receives result codes from background work, both
 * this class's worker runnables and the loaders in MyApplication, and redraws the matching
 * fragments on its looper thread. init stores the activity in the static instance and context
 * fields, which the handler and the runnables use, so onCreate must run it before any result can
 * arrive. Chat receivers and listeners change the shared lists in MyApplication and the database,
 * then call refreshMessageFrags. Push JSON goes through handlePushMsg, and a version-check result
 * can lead to an APK download and install.
 */
package cn.fenretor.funcourse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.ContactMessageEntity;
import cn.fenretor.funcourse.data.entity.ConversationMessageEntity;
import cn.fenretor.funcourse.data.entity.CourseMessageEntity;
import cn.fenretor.funcourse.data.entity.FriendEntity;
import cn.fenretor.funcourse.data.entity.GroupEntity;
import cn.fenretor.funcourse.data.entity.RecentMessageEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.screen.MeScreenFragment;
import cn.fenretor.funcourse.screen.MessageScreenFragment;
import cn.fenretor.funcourse.screen.PubEntryScreenFragment;
import cn.fenretor.funcourse.screen.message.ChatActivity;
import cn.fenretor.funcourse.screen.message.FriendListScreenFragment;
import cn.fenretor.funcourse.screen.message.NotificationScreenFragment;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.TimeUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMNotifier;
import com.easemob.chat.GroupChangeListener;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.EasyUtils;
import com.easemob.util.NetUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.igexin.sdk.PushManager;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * Implements View.OnClickListener so that all four bottom tab icons share one onClick, which maps
 * each view id to a tab index for showFragments.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener{
	private static final String TAG = "MainActivity";
	/**
	 * Both are assigned in init and read by the static handler and by runnables on worker threads.
	 * They keep pointing at the last activity that ran init.
	 */
	public static MainActivity instance;
	public static Context context;
	/**
	 * Only used in handlePushMsg to make an empty ObjectNode. That empty node is what gets
	 * dispatched when the payload fails to parse as JSON.
	 */
	private static JsonNodeFactory factory = new JsonNodeFactory(false);

	/** 通过友盟获取socialService */
	public UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.share");

	/**
	 * Codes from here to GET_DETECT_VERSION_RESULT_FAIL are msg.what values for the static
	 * handler. They are sent by the push-message builders below and by the version check started
	 * in onCreate.
	 */
	public static final int PUSH_TYPE = 9;
	public static final int APPLIED_COURSE_BE_ACCEPT_SUCCESS = 12;
	public static final int APPLIED_COURSE_BE_ACCEPT_FAIL = 13;
	public static final int COURSE_BE_REPORTED = 14;
	public static final int COURSE_BE_COMMENTED = 15;
	/**
	 * Passed with its fail partner to MyApplication.checkVersion, which reports back through the
	 * same handler. On success, msg.obj carries the ObjectNode that
	 * onGetDetectVersionResultSuccess reads.
	 */
	public static final int GET_DETECT_VERSION_RESULT_SUCCESS = 16; //检查版本请求成功
	public static final int GET_DETECT_VERSION_RESULT_FAIL = 17;

	//常量
	public static final int RESULT_CODE_SUCCESS = 0;
	/**
	 * RESULT_CODE_FAIL and RESULT_CODE_NETWORK_ERROR both redraw the two course pagers. Only the
	 * network error also hides the main loading overlay.
	 */
	public static final int RESULT_CODE_FAIL = 1;
	public static final int RESULT_CODE_NETWORK_ERROR = 2;
	public static final int LOAD_USER_DATA_SUCCESS = 3;
	public static final int LOAD_USER_DATA_FAIL = 4;
	/**
	 * The T codes mark their list as fetched and redraw the teach pager. The L codes first re-run
	 * CourseScreenFragment.screeningCourse with the current COURSE_TYPE, then redraw the learn
	 * pager.
	 */
	public static final int REQUEST_DATA_SUCCESS_T_ON = 5;
	public static final int REQUEST_DATA_SUCCESS_T_OFF = 6;
	public static final int REQUEST_DATA_SUCCESS_L_ON = 7;
	public static final int REQUEST_DATA_SUCCESS_L_OFF = 8;
	public static final int GET_BE_APPLIED_COURSE_LIST_SUCCESS = 10;
	public static final int GET_BE_APPLIED_COURSE_LIST_FAIL = 11;
	public static final int SCREENING_COURSE = 18;
	public static final int LOAD_CONTACT_DATA_SUCCESS = 19;
	public static final int LOAD_CONTACT_DATA_FAIL = 20;
	/**
	 * These two are private because only the download runnable in downloadNewVersion sends them.
	 * Every code must stay distinct because the handler dispatches on the value alone.
	 */
	private static final int APK_DOWNLOAD_UPDATE = 21; //下载更新Apk
	private static final int APK_DOWNLOAD_COMPLETE = 22;

	//标志
	private MyConnectionListener listenerMyConnection;
	private MyContactListener listenerMyContact;
	private MyGroupChangeListener listenerMyGroupChange;
	/**
	 * Set by showConflictDialog before the dialog is built. isConflict is set only after the
	 * dialog has actually been shown.
	 */
	private boolean isConflictDialogShow;
	private AlertDialog.Builder conflictBuilder;
	public boolean isConflict = false;
	/**
	 * Static so that the handler can hide it without an activity reference. The touch listener
	 * added in init swallows touches while it is visible.
	 */
	public static RelativeLayout rlLoading;
	/**
	 * Static request flags that are shared with the screens and with MyApplication's loaders. The
	 * handler sets an isFetched flag on success, and loadTCourseFromServer skips any list whose
	 * flag is already true. Because they are static, they outlive a recreated activity.
	 */
	public static boolean isFetchingCourseTOnData = false;
	public static boolean isFetchingCourseTOffData = false;
	public static boolean isFetchingCourseLOnData = false;
	public static boolean isFetchingCourseLOffData = false;
	public static boolean isFetchedCourseTOnData = false;
	public static boolean isFetchedCourseTOffData = false;
	public static boolean isFetchedCourseLOnData = false;
	public static boolean isFetchedCourseLOffData = false;
	public static boolean isFetchingMessageData = false;
	public static boolean isFetchedMessageData = false;
	public static boolean isFetchingPubData = false;
	public static boolean isFetchedPubData = false;
	public static boolean isFetchingMeData = false;
	public static boolean isFetchedMeData = false;
	public NotificationManager notificationManager;
	private NewMessageBroadcastReceiver receiverNewMessage;
	private AckMessageBroadcastReceiver receiverAckMessage;
	private CmdMessageBroadcastReceiver receiverCmdMessage;
	/**
	 * Download state shared between the UI thread and the download worker. The cancel button
	 * clears downloading, which ends the read loop. The worker writes downloadProgress and
	 * apkFullPath, and the handler reads them.
	 */
	private ProgressDialog pdDownload;
	private boolean downloading;
	private int downloadProgress;
	private String apkFullPath;

	/**
	 * Each tab fragment is created once on first selection and then kept in its field. Later
	 * switches replace the container with that same object rather than a new one.
	 */
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	public Fragment fragMainScreen;
	public Fragment fragMessageCenterScreen;
	public Fragment fragPublicEntryScreen;
	public Fragment fragPersonalScreen;

	private ImageView ivMainScreen = null;
	private ImageView ivMessageCenterScreen = null;
	private ImageView ivPublicEventScreen = null;
	private ImageView ivPersonalScreen = null;

	/**
	 * These two flags gate each other. onContactAdded runs only while isContactAddedCalled is
	 * false, then sets it true and clears the agreed flag. onContactAgreed clears it again. So a
	 * second added callback with no agreed callback in between is ignored.
	 */
	private boolean isContactAddedCalled = false;
	private boolean isContactAgreedCalled = false;

	/**
	 * A Handler made with the no-argument constructor binds to the looper of the thread that
	 * initializes this class. Messages are therefore handled there, and the cases can touch views
	 * directly.
	 */
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case RESULT_CODE_FAIL:
				Tip.showToast(MainActivity.context, "获取数据失败");
				// The course pages are made again, which also ends a pull's refresh or load.
				instance.refreshTechFrags();
				instance.refreshLearnFrags();
				break;
			case RESULT_CODE_NETWORK_ERROR:
				// Unlike RESULT_CODE_FAIL, this case also hides the main loading overlay before
				// redrawing the pagers.
				rlLoading.setVisibility(RelativeLayout.INVISIBLE);
				Tip.showToast(MainActivity.context, "网络连接有问题");
				instance.refreshTechFrags();
				instance.refreshLearnFrags();
				break;
			// The success case marks the Me data as fetched, hides that screen's overlay and
			// redraws it only if it is visible. The fail case hides the overlay but leaves the
			// flag false.
			case LOAD_USER_DATA_SUCCESS:
				DD.d(TAG, "handler -> case LOAD_USER_DATA_SUCCESS");
				isFetchedMeData = true;
				MeScreenFragment.rlLoading.setVisibility(RelativeLayout.INVISIBLE);
				instance.refreshPersonalFrag();
				break;
			case LOAD_USER_DATA_FAIL:
				DD.d(TAG, "handler -> case LOAD_USER_DATA_FAIL");
				MeScreenFragment.rlLoading.setVisibility(RelativeLayout.INVISIBLE);
				break;
			// No screening step here. The teach lists are redrawn exactly as MyApplication stored
			// them.
			case REQUEST_DATA_SUCCESS_T_ON:
				DD.d(TAG, "handler -> case REQUEST_DATA_SUCCESS_T_ON");
				isFetchedCourseTOnData = true;
				instance.refreshTechFrags();
				break;
			case REQUEST_DATA_SUCCESS_T_OFF:
				isFetchedCourseTOffData = true;
				DD.d(TAG, "handler -> case REQUEST_DATA_SUCCESS_T_OFF");
				instance.refreshTechFrags();
				break;
			// screeningCourse runs before the redraw so that the learn pager shows the filtered
			// list for the current COURSE_TYPE.
			case REQUEST_DATA_SUCCESS_L_ON:
				DD.d(TAG, "handler -> case REQUEST_DATA_SUCCESS_L_ON");
				isFetchedCourseLOnData = true;
				CourseScreenFragment.screeningCourse(CourseScreenFragment.COURSE_TYPE);
				instance.refreshLearnFrags();
				break;
			case REQUEST_DATA_SUCCESS_L_OFF:
				DD.d(TAG, "handler -> case REQUEST_DATA_SUCCESS_L_OFF");
				isFetchedCourseLOffData = true;
				CourseScreenFragment.screeningCourse(CourseScreenFragment.COURSE_TYPE);
				instance.refreshLearnFrags();
				break;
			// msg.obj is the raw push JSON string. It is handled only once init has set context.
			case PUSH_TYPE:
				DD.d(TAG, "handler -> case PUSH_TYPE");
				String json = (String)msg.obj;
				if (context != null) {
					instance.handlePushMsg(json);
				}
				break;
			// All four course-message results end the same way. The message screens are redrawn
			// and the chat SDK's notifier signals a new message.
			case GET_BE_APPLIED_COURSE_LIST_SUCCESS: {
				instance.refreshMessageAndNotify();
			} break;
			case APPLIED_COURSE_BE_ACCEPT_SUCCESS: {
				instance.refreshMessageAndNotify();
			} break;
			case COURSE_BE_REPORTED: {
				instance.refreshMessageAndNotify();
			} break;
			case COURSE_BE_COMMENTED: {
				instance.refreshMessageAndNotify();
			} break;
			// msg.obj is the version-check ObjectNode that checkVersion sent.
			case GET_DETECT_VERSION_RESULT_SUCCESS: {
				ObjectNode obj = (ObjectNode) msg.obj;
				instance.onGetDetectVersionResultSuccess(obj);
			} break;
			case SCREENING_COURSE: {
				instance.refreshTechFrags();
				instance.refreshLearnFrags();
			} break;
			// Marks the contact data as fetched and redraws the message screens. The fail case
			// hides that screen's overlay only if the overlay exists, and marks the data as not
			// fetched.
			case LOAD_CONTACT_DATA_SUCCESS: {
				DD.d(TAG, "handler -> case LOAD_CONTACT_DATA_SUCCESS");
				isFetchedMessageData = true;
				instance.refreshMessage();
			} break;
			case LOAD_CONTACT_DATA_FAIL: {
				DD.d(TAG, "handler -> case LOAD_CONTACT_DATA_FAIL");
				if (MessageScreenFragment.rlLoading != null) {
					MessageScreenFragment.rlLoading.setVisibility(RelativeLayout.INVISIBLE);
				}
				isFetchedMessageData = false;
			} break;
			// The worker sends this after every chunk it reads. The bar is set from the shared
			// downloadProgress field, not from the message.
			case APK_DOWNLOAD_UPDATE: {
				DD.d(TAG, "case APK_DOWNLOAD_UPDATE");
				instance.pdDownload.setProgress(instance.downloadProgress);
			} break;
			// Sent once the stream reports no more bytes. Install uses the path the worker stored
			// in apkFullPath.
			case APK_DOWNLOAD_COMPLETE: {
				DD.d(TAG, "case APK_DOWNLOAD_COMPLETE");
				instance.installApk(instance.apkFullPath);
			} break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DD.d(TAG, "onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// 注册个推
		PushManager.getInstance().initialize(getApplicationContext());

		init();

		// The launching intent's "from" extra picks the first tab: "notify" opens messages (1),
		// "pub" opens the public tab (2), and anything else, including no extra, opens courses
		// (0).
		if ("notify".equals(getIntent().getStringExtra("from"))) {
			showFragments(1);
		} else if ("pub".equals(getIntent().getStringExtra("from"))) {
			showFragments(2);
		} else {
			// Marks the first teach list as being fetched before the course tab is shown, so the
			// screen can treat the load as already in progress.
			MainActivity.isFetchingCourseTOnData = true;
			showFragments(0);
		}

		// Runs whichever tab was opened, so both teach lists start loading at launch.
		loadTCourseFromServer();

		// isNextTimeUpdate is set by the "下次更新" button in showUpdateVersionDialog. After that,
		// recreated main screens skip the version check.
		if (!MyApplication.isNextTimeUpdate) {
			MyApplication.checkVersion(handler, GET_DETECT_VERSION_RESULT_SUCCESS, GET_DETECT_VERSION_RESULT_FAIL);
		}
	}

	/**
	 * Requests each of the two lists only while its isFetched flag is still false. Both requests
	 * use the same arguments, and the results come back to the handler as
	 * REQUEST_DATA_SUCCESS_T_ON or T_OFF.
	 */
	private void loadTCourseFromServer() {
		DD.d(TAG, "loadTCourseFromServer()");
		if (!isFetchedCourseTOnData) {
			MyApplication.refreshTCourseOnData(10, 0L);
		}
		if (!isFetchedCourseTOffData) {
			MyApplication.refreshTCourseOffData(10, 0L);
		}
	}

	private void setListener() { //添加监听器
		ivMainScreen.setOnClickListener(this);
		ivMessageCenterScreen.setOnClickListener(this);
		ivPublicEventScreen.setOnClickListener(this);
		ivPersonalScreen.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_MainActivity_mainscreen:
			showFragments(0);
			break;
		case R.id.iv_MainActivity_messagecenterscreen:
			showFragments(1);
			break;
		case R.id.iv_MainActivity_publiceventscreen:
			showFragments(2);
			break;
		case R.id.iv_MainActivity_personalscreen:
			showFragments(3);
			break;

		default:
			break;
		}
	}

	/**
	 * clearSelection first sets all four icons to their normal image, then the switch highlights
	 * the chosen one. An index outside 0..3 commits an empty transaction and leaves every icon
	 * unselected. replace removes whatever fragment is in R.id.content, and commit applies the
	 * change asynchronously.
	 */
	private void showFragments(int index) {
		clearSelection();
		transaction = fragmentManager.beginTransaction(); //替换当前显示的page,
		switch (index) {
		case 0:
			ivMainScreen.setImageResource(R.drawable.home_on);
			if (fragMainScreen == null) {
				fragMainScreen = new CourseScreenFragment();
			}
			transaction.replace(R.id.content, fragMainScreen);
			break;
		case 1:
			ivMessageCenterScreen.setImageResource(R.drawable.msg_on);
			if (fragMessageCenterScreen == null) {
				fragMessageCenterScreen = new MessageScreenFragment();
			}
			transaction.replace(R.id.content, fragMessageCenterScreen);
			break;
		case 2:
			ivPublicEventScreen.setImageResource(R.drawable.pub_on);
			if (fragPublicEntryScreen == null) {
				fragPublicEntryScreen = new PubEntryScreenFragment();
			}
			transaction.replace(R.id.content, fragPublicEntryScreen);
			break;
		case 3:
			ivPersonalScreen.setImageResource(R.drawable.psn_on);
			if (fragPersonalScreen == null) {
				fragPersonalScreen = new MeScreenFragment();
			}
			transaction.replace(R.id.content, fragPersonalScreen);
			break;
		}

		transaction.commit();
	}

	/**
	 * Must run before a tab is highlighted, so that exactly one icon shows its selected image.
	 */
	private void clearSelection() {
		ivMainScreen.setImageResource(R.drawable.home_nm);
		ivMessageCenterScreen.setImageResource(R.drawable.msg_nm);
		ivPublicEventScreen.setImageResource(R.drawable.pub_nm);
		ivPersonalScreen.setImageResource(R.drawable.psn_nm);
	}

	/**
	 * Sets the static instance and context first, because the handler and the worker runnables use
	 * them. Then it wires the views, registers the three chat broadcast receivers and the chat
	 * listeners, and finally marks the chat SDK's app as initialised.
	 */
	private void init() { //通知方式, 注册监听, 获取图标,
		context = this;
		instance = this;

		fragmentManager = getSupportFragmentManager();  //管理碎片UI

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		ivMainScreen = (ImageView) findViewById(R.id.iv_MainActivity_mainscreen);
		ivMessageCenterScreen = (ImageView) findViewById(R.id.iv_MainActivity_messagecenterscreen);
		ivPublicEventScreen = (ImageView) findViewById(R.id.iv_MainActivity_publiceventscreen);
		ivPersonalScreen = (ImageView) findViewById(R.id.iv_MainActivity_personalscreen);

		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading); //加载进度条初始化

		// Returning true consumes every touch on the overlay, so views underneath cannot be used
		// while loading. performClick keeps the view's click behaviour consistent.
		rlLoading.setOnTouchListener(new View.OnTouchListener() { ///rlLoading空点击处理,
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;
			}
		});

		setListener();

		receiverNewMessage = new NewMessageBroadcastReceiver();
		receiverAckMessage = new AckMessageBroadcastReceiver();
		receiverCmdMessage = new CmdMessageBroadcastReceiver();
		// The action strings come from the chat SDK, so these receivers react only to its
		// new-message, ack and command broadcasts.
		IntentFilter intentFilterNewMessage = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		IntentFilter intentFilterAckMessage = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		IntentFilter intentFilterCmdMessage = new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction());
		// Priority 3 places these receivers among the ordered-broadcast receivers. When onReceive
		// calls abortBroadcast, receivers with lower priority do not get the broadcast.
		intentFilterNewMessage.setPriority(3);
		intentFilterAckMessage.setPriority(3);
		intentFilterCmdMessage.setPriority(3);
		registerReceiver(receiverNewMessage, intentFilterNewMessage);
		registerReceiver(receiverAckMessage, intentFilterAckMessage);
		registerReceiver(receiverCmdMessage, intentFilterCmdMessage);

		listenerMyContact = new MyContactListener();
		listenerMyConnection = new MyConnectionListener();
		listenerMyGroupChange = new MyGroupChangeListener();
		// setContactListener installs this listener as the SDK's contact listener. The connection
		// and group listeners are added to lists and are removed again in onDestroy.
		EMContactManager.getInstance().setContactListener(listenerMyContact);
		EMChatManager.getInstance().addConnectionListener(listenerMyConnection);
		EMGroupManager.getInstance().addGroupChangeListener(listenerMyGroupChange);

		// Called last, after every receiver and listener is in place.
		EMChat.getInstance().setAppInited();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DD.d(TAG, "onDestroy()");
		try {
			unregisterReceiver(receiverNewMessage);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(receiverAckMessage);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(receiverCmdMessage);
		} catch (Exception e) {
		}
		// The chat listeners that onCreate added go with this activity.
		EMChatManager.getInstance().removeConnectionListener(listenerMyConnection);
		EMGroupManager.getInstance().removeGroupChangeListener(listenerMyGroupChange);
	}

	/**
	 * Logs out before showing anything, so the session ends even when the activity is finishing
	 * and no dialog appears. The dialog cannot be cancelled, so only its button leaves it, and
	 * that finishes this screen and opens LoginActivity.
	 */
	private void showConflictDialog() { //账号在其他设备登录时的下线提示
		isConflictDialogShow = true;
		MyApplication.logout(context);
		if (!isFinishing()) {
			try {
				if (conflictBuilder == null) {
					conflictBuilder = new AlertDialog.Builder(this);
				}
				conflictBuilder.setTitle("下线通知");
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						conflictBuilder = null;
						finish();
						startActivity(new Intent(MainActivity.this, LoginActivity.class));
					}
				});
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
				isConflict = true;
			} catch (Exception e) {
				EMLog.e(TAG, "---------color conflictBuilder error" + e.getMessage());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DD.d(TAG, "MainActivity->onNewIntent()");
		super.onNewIntent(intent);
	}

	/**
	 * Handles the chat SDK's ordered new-message broadcast. It adds or updates the conversation
	 * entry in MyApplication.listConversationMessages, saves new entries to the database and
	 * redraws the message screens.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			DD.d(TAG, "NewMessageBroadcastMessage->onReceive()");
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			// Both extras are needed: "from" to match an open chat, and "msgid" to load the
			// message from the SDK. If either is missing the broadcast is left untouched.
			if (TextUtils.isEmpty(from) || TextUtils.isEmpty(msgId)) {
				return;
			}
			EMMessage message = EMChatManager.getInstance().getMessage(msgId); //获取消息
			if (message == null) {
				return;
			}
			// If ChatActivity is open on this conversation, the method returns before
			// abortBroadcast. The broadcast then goes on to lower-priority receivers, and the
			// conversation list is not changed. For groups the open chat is matched by the
			// message's target, which is the group id. For single chats it is matched by the
			// sender.
			if (ChatActivity.instance != null) {
				if (message.getChatType() == EMMessage.ChatType.GroupChat) {
					if (message.getTo().equals(ChatActivity.instance.toChatUsername)) { //若在群聊天界面上 return
						return;
					}
				} else {
					if (from.equals(ChatActivity.instance.toChatUsername)) { //若在聊天聊天界面上  return
						return;
					}
				}
			}

			// From here on this receiver owns the message, and lower-priority receivers do not see
			// it.
			abortBroadcast();

			// A conversation is keyed by chat type plus one id. For a group the id is
			// message.getTo(), the group id. For a single chat it is the sender. For example, a
			// message from user A into group G is keyed as (GROUP, G).
			int chatType = ConversationMessageEntity.CHAT_TYPE_SINGLE;
			String msgFrom = null;

			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				chatType = ConversationMessageEntity.CHAT_TYPE_GROUP;
				msgFrom = message.getTo();
			} else {
				msgFrom = message.getFrom();
			}

			DD.d(TAG, "msg receiver -> msgFrom: " + msgFrom);

			boolean containedConversation = false;
			// The loop does not stop at the first match. Every entry with the same key gets the
			// current unread count that the SDK holds for that conversation.
			for (int i = 0; i < MyApplication.listConversationMessages.size(); i++) {

				DD.d(TAG, "msg receiver -> for{} -> from: " + MyApplication.listConversationMessages.get(i).from);

				if ((MyApplication.listConversationMessages.get(i).chatType == chatType) &&
						(MyApplication.listConversationMessages.get(i).from.equals(msgFrom))) {
					containedConversation = true;
					MyApplication.listConversationMessages.get(i).msgCount = EMChatManager.getInstance().getConversation(msgFrom, chatType == ConversationMessageEntity.CHAT_TYPE_GROUP).getUnreadMsgCount();
					DD.d(TAG, "msg receiver -> msgCount: " + MyApplication.listConversationMessages.get(i).msgCount);
				}
			}

			// A new group conversation is built and saved straight away on this thread. A new
			// single chat is built on a worker thread, because it first looks up the sender's
			// picture over HTTP.
			if (!containedConversation) { //判断该数据是否已经存在

				final ConversationMessageEntity conversationMessageEntity = new ConversationMessageEntity();
				if (chatType == ConversationMessageEntity.CHAT_TYPE_GROUP) { //群组聊天处理
					conversationMessageEntity.from = message.getTo();
					conversationMessageEntity.groupId = message.getTo();

					conversationMessageEntity.time = CommonUtils.getNowTime();
					conversationMessageEntity.msgCount = EMChatManager.getInstance().getConversation(conversationMessageEntity.from, chatType == ConversationMessageEntity.CHAT_TYPE_GROUP).getUnreadMsgCount();
					DD.d(TAG, "msg receiver -> msgCount: " + conversationMessageEntity.msgCount);

					conversationMessageEntity.state = Constant.STATE_NONE;
					conversationMessageEntity.chatType = chatType;

					MyApplication.listConversationMessages.add(conversationMessageEntity);
					MyApplication.listRecentMessages = MyApplication.getRecentMessages();
					DBHelper.getInstance(context).getConversationMessageDao().saveConversationMessage(conversationMessageEntity);
					refreshMessageFrags();
				} else {
					//以下字段需要网络加载
					final int finalChatType = chatType;
					ThreadUtils.execute(new Runnable() {
						@Override
						public void run() {
							conversationMessageEntity.from = message.getFrom();

							conversationMessageEntity.time = CommonUtils.getNowTime();
							conversationMessageEntity.msgCount = EMChatManager.getInstance().getConversation(conversationMessageEntity.from, finalChatType == ConversationMessageEntity.CHAT_TYPE_GROUP).getUnreadMsgCount();
							DD.d(TAG, "msg receiver -> msgCount: " + conversationMessageEntity.msgCount);

							conversationMessageEntity.state = Constant.STATE_NONE;
							conversationMessageEntity.chatType = finalChatType;

							ObjectNode returnResult = null;
							URL url = null;
							String method = "GET";

							ObjectNode params = HttpUtils.generateObjectNode();
							params.put("u_phone", conversationMessageEntity.from);
							// The sender's username is sent as the u_phone query parameter to the
							// PATH_FINDPHONE endpoint with a GET request.
							url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.service.example", Constant.PORT,
									Constant.PATH_FINDPHONE, params);
							returnResult = HttpUtils.sendHttpRequest(url, null, null, method);
							DD.d(TAG, "result: " + returnResult);
							// The request counts as failed when there is no result, the result
							// text is empty, or status equals Constant.RESULT_CODE_FAIL. In that
							// case pic stays unset, but the entry is still added and saved below.
							if (returnResult == null || TextUtils.isEmpty(returnResult.toString()) ||
									returnResult.path("status").asInt() == Constant.RESULT_CODE_FAIL) {
								DD.d(TAG, "msg receiver , fail");
							} else {
								DD.d(TAG, "msg receiver , success");
								// The picture is read from the u_face_pic field nested under the
								// response's "nikename" object.
								conversationMessageEntity.pic = returnResult.path("nikename").path("u_face_pic").asText();
								DD.d(TAG, "msg receiver -> pic: " + conversationMessageEntity.pic);
							}

							// The list is changed and recent messages rebuilt before the database
							// save. refreshMessageFrags then posts the redraw to the UI thread.
							MyApplication.listConversationMessages.add(conversationMessageEntity);
							MyApplication.listRecentMessages = MyApplication.getRecentMessages();
							DBHelper.getInstance(instance).getConversationMessageDao().saveConversationMessage(conversationMessageEntity);
							refreshMessageFrags();
						}
					});
				}
			} else {
				// An existing conversation already had its count updated in the loop, so only a
				// redraw is needed.
				refreshMessageFrags();
			}

			Log.d(TAG, "NewMessageBroadcastMessage->onReceive(): unread msg count: " + getUnreadMsgCountTotal());
		}
	}

	/**
	 * Aborts every ack broadcast it receives. It marks the acked message's isAcked flag unless the
	 * message is a single chat with the user currently open in ChatActivity; in that case the flag
	 * is left alone.
	 */
	private class AckMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "AckMessageBroadcastReceiver->onReceiver()");
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			// The conversation is looked up by the "from" extra. A missing conversation or message
			// leaves nothing to mark.
			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					if (ChatActivity.instance != null) {
						if (msg.getChatType() == EMMessage.ChatType.Chat && from.equals(ChatActivity.instance.toChatUsername)) {
						} else {
							msg.isAcked = true;
						}
					} else {
						msg.isAcked = true;
					}
				}
			}
		}
	}

	/**
	 * Aborts every command broadcast it receives and shows the command's action in a toast. The
	 * message is read from the "message" parcelable extra, and its body is cast to CmdMessageBody.
	 */
	private class CmdMessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "CmdMessageBroadcastReceiver->onReceiver()");
			abortBroadcast();

			String msgId = intent.getStringExtra("msgid");
			EMMessage message = intent.getParcelableExtra("message");
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody(); //透传消息
			String action = cmdMsgBody.action; //The transport command message's action

			Toast.makeText(MainActivity.this, "收到透传：" + "action：" + action, Toast.LENGTH_SHORT).show();
		}
	}

	private class MyContactListener implements EMContactListener {

		@Override
		public void onContactAdded(List<String> usernameList) {
			DD.d(TAG, "onContactAdded(): " + usernameList.toString());
			if (!isContactAddedCalled) {
				for (String username : usernameList) {
					saveContact(username);
				}
				DD.d(TAG, "刷新UI");
				refreshMessageFrags();
				DD.d(TAG, "notify");
				EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

				isContactAddedCalled = true;
				isContactAgreedCalled = false;
			}
		}

		@Override
		public void onContactDeleted(final List<String> usernameList) {
			DD.d(TAG, "onContactDeleted(): " + usernameList.toString());
			for (String username : usernameList) {
				DD.d(TAG, "删除好友");
				for (int i = 0; i < MyApplication.listFriends.size(); i++) {
					if (username.equals(MyApplication.listFriends.get(i).name)) {
						DD.d(TAG, "从内存删除好友");
						MyApplication.listFriends.remove(i);
						DD.d(TAG, "从数据库删除好友");
						DBHelper.getInstance(context).getFriendDao().deleteFriend(username);
					}
				}

				DD.d(TAG, "删除会话");
				for (int i = 0; i < MyApplication.listConversationMessages.size(); i++) {
					DD.d(TAG, "conversation.size: " + MyApplication.listConversationMessages.size() + "  username: " + username + "  " + MyApplication.listConversationMessages.get(i).from);
					if (username.equals(MyApplication.listConversationMessages.get(i).from) && MyApplication.listConversationMessages.get(i).chatType == ConversationMessageEntity.CHAT_TYPE_SINGLE) {
						DD.d(TAG, "从内存删除会话");
						MyApplication.listConversationMessages.remove(i);
						DD.d(TAG, "数据库删除会话");
						DBHelper.getInstance(context).getConversationMessageDao().deleteUserConversation(username);
					}
				}

				DD.d(TAG, "从最近消息删除会话");
				for (int i = 0; i < MyApplication.listRecentMessages.size(); i++) {
					// The cast to ConversationMessageEntity is reached only after the type check
					// confirms the entry is a conversation.
					if (MyApplication.listRecentMessages.get(i).type == RecentMessageEntity.MSG_TYPE_CONVERSATION && MyApplication.listRecentMessages.get(i).from.equals(username) && ((ConversationMessageEntity)MyApplication.listRecentMessages.get(i)).chatType == ConversationMessageEntity.CHAT_TYPE_SINGLE) {
						MyApplication.listRecentMessages.remove(i);
					}
				}
			}
			// This block closes another activity and shows a toast, so it is posted to the UI
			// thread. If ChatActivity is open on one of the removed users, that chat is closed.
			runOnUiThread(new Runnable() { //UI刷新
				public void run() {
					if (ChatActivity.instance != null && usernameList.contains(ChatActivity.instance.toChatUsername)) {
						Tip.showToast(MainActivity.this, ChatActivity.instance.toChatUsername+ "已把你从他好友列表里移除");
						ChatActivity.instance.finish();
					}
				}
			});
			DD.d(TAG, "刷新UI");
			refreshMessageFrags();
		}

		@Override
		public void onContactInvited(String username, String reason) {
			DD.d(TAG, "onContactInvited(): " + username + " reason:" + reason);
			boolean isContained = false;
			for (int i = 0; i < MyApplication.listContactMessages.size(); i++) {
				if (username.equals(MyApplication.listContactMessages.get(i).from)) {
					isContained = true;
					break;
				}
			}
			if (!isContained) {
				ContactMessageEntity entity = new ContactMessageEntity();
				entity.pic = +R.drawable.ic_launcher + "";
				entity.from = username;
				entity.content = reason;
				entity.time = CommonUtils.getNowTime();
				entity.state = Constant.STATE_NOT_DEAL;
				MyApplication.listContactMessages.add(entity);
				MyApplication.listRecentMessages = MyApplication.getRecentMessages();
				DBHelper.getInstance(context).getContactMessageDao().saveContactMessage(entity);
				DD.d(TAG, "刷新UI");
				refreshMessageFrags();
			}
		}

		@Override
		public void onContactAgreed(String username) {
			if (!isContactAgreedCalled) {
				DD.d(TAG, "onContactAgreed(): " + username);
				isContactAgreedCalled = true;
				isContactAddedCalled = false;
			}
		}

		@Override
		public void onContactRefused(String username) {
			Log.d(TAG, username + "拒绝了你的好友请求");
			boolean isContained = false;
			for (int i = 0; i < MyApplication.listContactMessages.size(); i++) {
				if (username.equals(MyApplication.listContactMessages.get(i).from)) {
					if (MyApplication.listContactMessages.get(i).contactType == 1) {
						isContained = true;
						break;
					}
				}
			}
			if (!isContained) {
				ContactMessageEntity entity = new ContactMessageEntity();
				entity.pic = +R.drawable.ic_launcher + "";
				entity.from = username;
				entity.content = "用户" + username + "拒绝了您的好友请求。";
				entity.time = CommonUtils.getNowTime();
				entity.state = Constant.STATE_NONE;
				MyApplication.listContactMessages.add(entity);

				// When this is the first contact message, a new summary row is added carrying the
				// message count. Otherwise the existing row labelled "联系人消息" is moved to index 0
				// with the new text, time and count. For example, with three contact messages the
				// row shows 3 and is placed first.
				if (MyApplication.listContactMessages.size() == 1) { //处理recentMessages
					MyApplication.listRecentMessages.add(new RecentMessageEntity(
							2,
							+R.drawable.ic_launcher + "",
							"联系人消息",
							entity.content,
							entity.time,
							MyApplication.listContactMessages.size(),
							-1));
				} else {
					for (int i = 0; i < MyApplication.listRecentMessages.size(); i++) {
						if ("联系人消息".equals(MyApplication.listRecentMessages.get(i).from)) {
							RecentMessageEntity rm = MyApplication.listRecentMessages.get(i);
							MyApplication.listRecentMessages.remove(i);
							rm.content = entity.content;
							rm.time = entity.time;
							rm.msgCount = MyApplication.listContactMessages.size();
							MyApplication.listRecentMessages.add(0, rm);
						}
					}
				}
				DBHelper.getInstance(context).getContactMessageDao().saveContactMessage(entity);
				DD.d(TAG, "刷新UI");
				refreshMessageFrags();
			}
		}
	}

	/**
	 * Adds a friend only if no friend in listFriends has that name yet. Both name and exUsername
	 * are set to the chat username, in memory and in the friend table.
	 */
	public void saveContact(String username) { //保存到本地
		boolean isContained = false;
		for (int i = 0; i < MyApplication.listFriends.size(); i++) {
			if (MyApplication.listFriends.get(i).name.equals(username)) {
				isContained = true;
				break;
			}
		}
		if (!isContained) {
			FriendEntity entity = new FriendEntity();
			entity.name = username;
			entity.exUsername = username;
			MyApplication.listFriends.add(entity);
			DBHelper.getInstance(context).getFriendDao().saveFriend(entity);
		}
	}

	/**
	 * MyConnectionListener
	 *
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			DD.d(TAG, "MyConnection -> onConnected()");
		}

		@Override
		public void onDisconnected(final int error) {
			DD.d(TAG, "MyConnection -> onDisconnected(), error: " + error);

			if (error == -1014) {
				DD.d(TAG, "error: conflict");
				/**
				 * 账号在其他设备登录，返回登录界面
				 */
				Tip.showToast(MainActivity.context, "账号在其他设备登录");
				Intent intent = new Intent();
				intent.setClass(MainActivity.context, LoginActivity.class);
				startActivity(intent);
				finish();
			} else if (error == -1001) {
				Tip.showToast(MainActivity.context, "网络连接有问题");
			} else {
				if (MyApplication.isLogined) {
					if (NetUtils.hasNetwork(MainActivity.this)) {
						Tip.showToast(MainActivity.context, "连接不到聊天服务器");
					} else {
						Tip.showToast(MainActivity.context, "网络连接有问题");
					}
				}
			}
		}
	}

	/**
	 * MyGroupChangeListener
	 *
	 */
	private class MyGroupChangeListener implements GroupChangeListener {

		@Override
		public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
			DD.d(TAG, "onInvitationReceived()");
			DD.d(TAG, groupId + " " + groupName + " " + inviter + " " + reason);
			EMGroup group;
			try { //获取新的群组信息（创建者，群名称）
				group = EMGroupManager.getInstance().getGroupFromServer(groupId);
				DD.d(TAG, "group: " + group.getGroupId());
				DD.d(TAG, "groupName: " + group.getGroupName());
				GroupEntity entity = new GroupEntity();
				entity.name = group.getGroupName(); //群名称
				entity.content = group.getDescription(); //群描述
				entity.exOwner = group.getOwner(); //创建者
				entity.exAffiliationCount = group.getAffiliationsCount(); //群成员数
				entity.exGroupId = group.getGroupId();
				entity.exGroupName = group.getGroupName();
				MyApplication.listGroups.add(entity); //添加到内存中
				DBHelper.getInstance(instance).getGroupDao().saveGroup(entity); //添加到数据库中
				refreshMessageFrags();
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter, String reason) {
			DD.d(TAG, "onInvitationAccepted()");
			DD.d(TAG, groupId + " " + inviter + " " + reason);
		}

		@Override
		public void onInvitationDeclined(String groupId, String inviter, String reason) {
			DD.d(TAG, "onInvtationDeclined()");
			DD.d(TAG, groupId + " " + inviter + " " + reason);
		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			DD.d(TAG, "onUserRemoved()");
			DD.d(TAG, groupId + " " + groupName);

			int size = MyApplication.listGroups.size();
			for (int i = 0; i < size; i++) {
				if (groupId.equals(MyApplication.listGroups.get(i).exGroupId)) {
					MyApplication.listGroups.remove(i);
					break;
				}
			}
			DBHelper.getInstance(instance).getGroupDao().deleteGroup(groupId);
			refreshMessageFrags();
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
			// Only logs, as do the remaining group callbacks below, so destroyed groups and
			// application events do not change any list.
			DD.d(TAG, "onGroupDestroy()");
			DD.d(TAG, groupId + " " + groupName);
		}

		@Override
		public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
			DD.d(TAG, "onApplicationReceived()");
			DD.d(TAG, groupId + " " + groupName + " " + applyer + " " + reason);
		}

		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {
			DD.d(TAG, "onApplicationAccept()");
			DD.d(TAG, groupId + " " + groupName + " " + accepter);
		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
			DD.d(TAG, "onApplicationDeclined()");
			DD.d(TAG, groupId + " " + groupName + " " + decliner + " " + reason);
		}

	}

	/**
	 * Returns the SDK's unread total across all conversations, not a sum over
	 * listConversationMessages.
	 */
	public int getUnreadMsgCountTotal() {
		DD.d(TAG, "getUnreadMsgCountTotal()");
		int unreadMsgCountTotal = 0;
		unreadMsgCountTotal =  EMChatManager.getInstance().getUnreadMsgsCount();
		return unreadMsgCountTotal;
	}

	/**
	 * Does nothing while the app is not in the foreground. Otherwise it posts the redraw to the UI
	 * thread, so it may be called from worker threads such as the one in
	 * NewMessageBroadcastReceiver. Both child screens of the message tab are refreshed, and only a
	 * message tab that has never been created is skipped.
	 */
	private void refreshMessageFrags() { //刷新消息UI
		if (EasyUtils.isAppRunningForeground(context)) { //检查app是否前景运行
			DD.d(TAG, "在通知界面");
			runOnUiThread(new Runnable() {  //放入UI线程里面
				public void run() {
					DD.d(TAG, "on run()");
					MessageScreenFragment smf = (MessageScreenFragment) fragMessageCenterScreen;
					if (smf != null) {
						NotificationScreenFragment nsf = (NotificationScreenFragment) smf.notificationScreen;
						nsf.refreshUI();

						FriendListScreenFragment flsf = (FriendListScreenFragment) smf.friendListScreen;
						flsf.refreshUI();
					}
				};
			});
		} else {
			DD.d(TAG, "refreshUI(), 不在通知界面");
		}
	}

	/**
	 * Redraws only when the course fragment exists, is visible and is not being removed.
	 * notifyDataSetChanged on the teach pager's adapter makes its pages rebuild from the shared
	 * lists. refreshLearnFrags does the same for the learn pager.
	 */
	public void refreshTechFrags() {
		if (!this.isFinishing()) {
			Fragment fragMain = instance.fragMainScreen;
			if (fragMain != null && !fragMain.isRemoving() && fragMain.isVisible()) {
				((CourseScreenFragment)fragMain).vpMainScreenContentTeach.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public void refreshLearnFrags() {
		if (!this.isFinishing()) {
			Fragment fragMain = instance.fragMainScreen;
			if (fragMain != null && !fragMain.isRemoving() && fragMain.isVisible()) {
				((CourseScreenFragment)fragMain).vpMainScreenContentLearn.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Skips the redraw unless the Me fragment has been created, is visible and is not being
	 * removed. Otherwise it only logs.
	 */
	public void refreshPersonalFrag() {
		DD.d(TAG, "refreshPersonalFrag()");
		if (fragPersonalScreen != null && fragPersonalScreen.isVisible() && !fragPersonalScreen.isRemoving()) {
			((MeScreenFragment)fragPersonalScreen).refreshUI();
		} else {
			DD.d(TAG, "refreshPersonalFrag(): return");
		}
	}

	/**
	 * An empty payload is ignored. A JsonParseException, which is caught before its parent
	 * IOException, leaves the empty node from factory: its missing "type" reads as 0, and the
	 * switch runs whichever case has that value, if any. Any other IOException returns. Accept and
	 * refuse share one method, and msg.exType records which one arrived.
	 */
	public void handlePushMsg(String data) { //处理推送消息
		DD.d(TAG, "handlePushMsg() -> data: " + data);
		if (!TextUtils.isEmpty(data)) {
			ObjectNode jsonNode = factory.objectNode();
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				JsonFactory jsonFactory = objectMapper.getJsonFactory();
				JsonParser jsonParser = jsonFactory.createJsonParser(data);
				jsonNode = (ObjectNode) objectMapper.readTree(jsonParser);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			int type = jsonNode.path("type").asInt(); //推送类型
			switch (type) {
			case Constant.PUSH_MSG_TYPE_UNRECOGNIZED: //不处理
				break;
			case Constant.PUSH_MSG_TYPE_COURSE_BE_APPLIED: { //被申请的课程列表
				getCourseListByApplied(jsonNode);
			} break;
			case Constant.PUSH_MSG_TYPE_COURSE_BE_REPORTED: { //课程被举报
				courseBeReported(jsonNode);
			} break;
			case Constant.PUSH_MSG_TYPE_COURSE_APPLY_BE_ACCEPT: { //被反馈的课程申请成功
				acceptOrRefuseCourseApply(jsonNode);
			} break;
			case Constant.PUSH_MSG_TYPE_COURSE_APPLY_BE_REFUSED: { //被反馈的课程申请失败
				acceptOrRefuseCourseApply(jsonNode);
			} break;
			case Constant.PUSH_MSG_TYPE_COURSE_BE_COMMENTED: { //课程被评论
				courseBeCommented(jsonNode);
			} break;
			}
		}
	}

	/**
	 * Builds the course message on the calling thread from the push fields, with time formatted as
	 * yyyy-MM-dd. A worker then fetches the session's applied-course list and copies the applicant
	 * whose t_course_id matches. If several match, the last one wins.
	 */
	private void getCourseListByApplied(ObjectNode jsonNode) { //被申请的课程列表
		final CourseMessageEntity msg = new CourseMessageEntity();
		msg.exType = jsonNode.path("type").asInt();
		msg.exTitle = jsonNode.path("t_title").asText();
		msg.exContent = jsonNode.path("text").asText();
		msg.exCreateTime = jsonNode.path("systemtime").asLong();
		msg.exCourseId = jsonNode.path("t_course_id").asInt();
		msg.exCourseType = jsonNode.path("t_tech_learn_type").asInt();
		msg.exIsOnline = jsonNode.path("t_is_online").asInt();
		msg.owner = MyApplication.lastLoginedUsername;
		msg.createTime = CommonUtils.getNowTime();
		msg.updateTime = CommonUtils.getNowTime();
		msg.from = "课程消息";
		msg.content = jsonNode.path("text").asText();
		msg.time = TimeUtils.getStringTime(jsonNode.path("systemtime").asLong(), "yyyy-MM-dd");
		msg.state = Constant.STATE_NOT_DEAL;
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					ObjectNode returnResult = null;
					URL url = null;
					String method = "GET";

					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.service.example", Constant.PORT,
							Constant.PATH_GET_APPLIED_COURSE_LIST, params);
					returnResult = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "loadPersonalData() -> result: " + returnResult);
					// When needHandleList is present, the message is added, saved and reported as
					// GET_BE_APPLIED_COURSE_LIST_SUCCESS. Otherwise
					// GET_BE_APPLIED_COURSE_LIST_FAIL is sent, which the handler only logs.
					JsonNode dataNode = returnResult.path("needHandleList");
					if (!dataNode.toString().equals("")) {
						//解析申请人数据
						for (int i = 0; i < dataNode.size(); i++) {
							JsonNode item = dataNode.get(i);
							if (msg.exCourseId == item.path("t_course_id").asInt()) {
								msg.exHeadportrait = item.path("u_face_pic").asText();
								msg.exNickname = item.path("u_nickname").asText();
								msg.exUserId = item.path("u_user_id").asInt();
							}
						}

						MyApplication.listCourseMessages.add(msg);
						MyApplication.listRecentMessages = MyApplication.getRecentMessages();
						DBHelper.getInstance(context).getCourseMessageDao().saveCourseMessage(msg);
						handler.sendEmptyMessage(GET_BE_APPLIED_COURSE_LIST_SUCCESS);
					} else {
						handler.sendEmptyMessage(GET_BE_APPLIED_COURSE_LIST_FAIL);
					}
				} else {
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(RESULT_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * Needs no network: the text is built from the course title, and the message is stored and
	 * reported at once with state NONE.
	 */
	private void courseBeReported(ObjectNode jsonNode) {
		DD.d(TAG, "courseBeReported() -> node: " + jsonNode);
		final CourseMessageEntity msg = new CourseMessageEntity();
		msg.exType = jsonNode.path("type").asInt();
		msg.exTitle = jsonNode.path("t_title").asText();
		msg.exContent = "您的课程 "+ msg.exTitle +" 被举报。";
		msg.exCreateTime = jsonNode.path("systemtime").asLong();
		msg.exCourseId = jsonNode.path("t_course_id").asInt();
		msg.exCourseType = jsonNode.path("t_tech_learn_type").asInt();
		msg.exIsOnline = jsonNode.path("t_is_online").asInt();
		msg.owner = MyApplication.lastLoginedUsername;
		msg.createTime = CommonUtils.getNowTime();
		msg.updateTime = CommonUtils.getNowTime();
		msg.from = "课程消息";
		msg.content = msg.exContent;
		msg.time = TimeUtils.getStringTime(jsonNode.path("systemtime").asLong(), "yyyy-MM-dd");
		msg.state = Constant.STATE_NONE;

		MyApplication.listCourseMessages.add(msg);
		MyApplication.listRecentMessages = MyApplication.getRecentMessages();
		DBHelper.getInstance(context).getCourseMessageDao().saveCourseMessage(msg);
		handler.sendEmptyMessage(COURSE_BE_REPORTED);
	}

	/**
	 * The detail path comes from two flags. exCourseType 1 picks the T paths and any other value
	 * the L paths. exIsOnline 1 picks online and anything else offline. For example, type 1 with
	 * online 0 uses PATH_T_COURSE_OFFLINE_DETAIL. The course owner's picture is then read from
	 * TCourseInfo or LCourseInfo.
	 */
	private void acceptOrRefuseCourseApply(ObjectNode jsonNode) {
		DD.d(TAG, "acceptOrRefuseCourseApply() -> node: " + jsonNode);
		final CourseMessageEntity msg = new CourseMessageEntity();
		msg.exType = jsonNode.path("type").asInt();
		msg.exTitle = jsonNode.path("t_title").asText();
		msg.exContent = jsonNode.path("text").asText();
		msg.exCreateTime = jsonNode.path("systemtime").asLong();
		msg.exCourseId = jsonNode.path("t_course_id").asInt();
		msg.exCourseType = jsonNode.path("t_tech_learn_type").asInt();
		msg.exIsOnline = jsonNode.path("t_is_online").asInt();
		msg.owner = MyApplication.lastLoginedUsername;
		msg.createTime = CommonUtils.getNowTime();
		msg.updateTime = CommonUtils.getNowTime();
		msg.from = "课程消息";
		msg.content = jsonNode.path("text").asText();
		msg.time = TimeUtils.getStringTime(jsonNode.path("systemtime").asLong(), "yyyy-MM-dd");
		msg.state = Constant.STATE_NONE;

		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					ObjectNode returnResult = null;
					URL url = null;
					String method = "GET";

					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", String.valueOf(msg.exCourseId));
					String path = null;
					if (msg.exCourseType == 1) {
						if (msg.exIsOnline == 1) {
							path = Constant.PATH_T_COURSE_ONLINE_DETAIL;
						} else {
							path = Constant.PATH_T_COURSE_OFFLINE_DETAIL;
						}
					} else {
						if (msg.exIsOnline == 1) {
							path = Constant.PATH_L_COURSE_ONLINE_DETAIL;
						} else {
							path = Constant.PATH_L_COURSE_OFFLINE_DETAIL;
						}
					}
					url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.service.example", Constant.PORT,
							path, params);
					returnResult = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "acceptOrRefuseCourseApply() -> result: " + returnResult);
					if (msg.exCourseType == 1) {
						JsonNode dataNode = returnResult.path("TCourseInfo");
						msg.exHeadportrait = dataNode.path("u_face_pic").asText();
					} else {
						JsonNode dataNode = returnResult.path("LCourseInfo");
						msg.exHeadportrait = dataNode.path("u_face_pic").asText();
					}
					DD.d(TAG, "msg.exHeadportrait: " + msg.exHeadportrait);

					// Accept and refuse pushes both end here and both send
					// APPLIED_COURSE_BE_ACCEPT_SUCCESS. The state of the outcome lives only in
					// msg.exType and the text.
					MyApplication.listCourseMessages.add(msg);
					MyApplication.listRecentMessages = MyApplication.getRecentMessages();
					DBHelper.getInstance(MainActivity.context).getCourseMessageDao().saveCourseMessage(msg);
					handler.sendEmptyMessage(APPLIED_COURSE_BE_ACCEPT_SUCCESS);
				} else {
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(RESULT_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * Uses the same detail-path choice as acceptOrRefuseCourseApply. It fills the picture,
	 * nickname and user id from the course info, and stores the message only when that node is
	 * present.
	 */
	private void courseBeCommented(ObjectNode jsonNode) {
		DD.d(TAG, "courseBeCommented() -> node: " + jsonNode);
		final CourseMessageEntity msg = new CourseMessageEntity();
		msg.exType = jsonNode.path("type").asInt();
		msg.exTitle = jsonNode.path("t_title").asText();
		msg.exContent = "您的课程 "+ msg.exTitle +" 有一条新评论";
		msg.exCreateTime = jsonNode.path("systemtime").asLong();
		msg.exCourseId = jsonNode.path("t_course_id").asInt();
		msg.exCourseType = jsonNode.path("t_tech_learn_type").asInt();
		msg.exIsOnline = jsonNode.path("t_is_online").asInt();
		msg.owner = MyApplication.lastLoginedUsername;
		msg.createTime = CommonUtils.getNowTime();
		msg.updateTime = CommonUtils.getNowTime();
		msg.from = "课程消息";
		msg.content = msg.exContent;
		msg.time = TimeUtils.getStringTime(jsonNode.path("systemtime").asLong(), "yyyy-MM-dd");
		msg.state = Constant.STATE_NONE;
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					ObjectNode returnResult = null;
					URL url = null;
					String method = "GET";

					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("t_course_id", String.valueOf(msg.exCourseId));
					String path = null;
					if (msg.exCourseType == 1) {
						if (msg.exIsOnline == 1) {
							path = Constant.PATH_T_COURSE_ONLINE_DETAIL;
						} else {
							path = Constant.PATH_T_COURSE_OFFLINE_DETAIL;
						}
					} else {
						if (msg.exIsOnline == 1) {
							path = Constant.PATH_L_COURSE_ONLINE_DETAIL;
						} else {
							path = Constant.PATH_L_COURSE_OFFLINE_DETAIL;
						}
					}
					url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.service.example", Constant.PORT,
							path, params);
					returnResult = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "loadPersonalData() -> result: " + returnResult);
					String nodeKey = null;
					if (msg.exCourseType == 1) {
						nodeKey = "TCourseInfo";
					} else {
						nodeKey = "LCourseInfo";
					}
					JsonNode dataNode = returnResult.path(nodeKey);
					if (!dataNode.toString().equals("")) {
						//解析个人数据
						msg.exHeadportrait = dataNode.path("u_face_pic").asText();
						msg.exNickname = dataNode.path("u_nickname").asText();
						msg.exUserId = dataNode.path("u_user_id").asInt();
						MyApplication.listCourseMessages.add(msg);
						MyApplication.listRecentMessages = MyApplication.getRecentMessages();
						DBHelper.getInstance(MainActivity.context).getCourseMessageDao().saveCourseMessage(msg);
						// Sends COURSE_BE_REPORTED. The handler treats that code exactly like
						// COURSE_BE_COMMENTED: it redraws and notifies.
						handler.sendEmptyMessage(COURSE_BE_REPORTED);
					}
				} else {
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(RESULT_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * Used for every course-message push result: it redraws the message screens and asks the chat
	 * SDK's notifier to signal a new message.
	 */
	private void refreshMessageAndNotify() { //推送的UI刷新
		refreshMessageFrags();
		EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();
	}

	private void refreshMessage() {
		refreshMessageFrags();
	}

	/**
	 * 处理检测版本成功
	 */
	private void onGetDetectVersionResultSuccess(ObjectNode objectNode) {
		DD.d(TAG, "onGetDetectVersionResultSuccess");
		if(objectNode == null || TextUtils.isEmpty(objectNode.toString())) {
			return;
		}
		final String versionName = objectNode.path("version").asText();
		String text = objectNode.path("text").asText();
		final String downloadUrl = objectNode.path("downloadUrl").asText(); //下载地址
		DD.d(TAG, "onGetDetectVersionResultSuccess() -> versionName: " + versionName);
		DD.d(TAG, "onGetDetectVersionResultSuccess() -> text: " + text);
		DD.d(TAG, "onGetDetectVersionResultSuccess() -> downloadUrl: " + downloadUrl);
		if(!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(text) && !TextUtils.isEmpty(downloadUrl) && "检查到新版本".equals(text)) {
			showUpdateVersionDialog(versionName, downloadUrl); //显示版本更新页面
		}
	}

	/**
	 * Shows the offered version next to the current one from PreferenceUtils. "立即更新" starts the
	 * download. "下次更新" sets MyApplication.isNextTimeUpdate, which stops onCreate from checking
	 * again.
	 */
	private void showUpdateVersionDialog(final String versionName, final String downloadUrl) {
		DD.d(TAG, "showUpdateVersionDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("版本更新");
		builder.setMessage("发现新版本\t：v"+ versionName + "\n" +
				"当前版本\t\t\t：v" + PreferenceUtils.getVersionName());
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() { //立即更新
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDownloadProgressDialog(versionName, downloadUrl); //显示下载进度条
			}
		});
		builder.setNegativeButton("下次更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyApplication.isNextTimeUpdate = true;
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The progress bar is horizontal and determinate, so it follows the 0 to 100 percentage that
	 * the worker computes. The cancel button clears downloading, which ends the read loop. The
	 * dialog is shown before the download starts because the worker dismisses it in its finally
	 * block.
	 */
	private void showDownloadProgressDialog(final String versionName, final String downloadUrl) {
		DD.d(TAG, "showDownloadProgressDialog()");
		pdDownload = new ProgressDialog(this);
		pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdDownload.setTitle("下载进度");
		pdDownload.setMessage("随堂 v" + versionName + " 正在下载中...");
		pdDownload.setIcon(R.drawable.logo);
		pdDownload.setIndeterminate(false);
		pdDownload.setCancelable(true);
		pdDownload.setButton("取消下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloading = false;
			}
		});
		pdDownload.show();
		downloadNewVersion(versionName, downloadUrl); //下载更新文件
	}

	/**
	 * Saves into external storage under /Android/data/ plus the package name from PreferenceUtils,
	 * creating the folders if needed. For example, version " 1.2 " is trimmed and saved as
	 * SuiTang_v1.2.apk.
	 */
	private void downloadNewVersion(final String versionName, final String downloadUrl) { //下载并启动安装
		DD.d(TAG, "downloadNewVersion()");
		DD.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { //sdcard权限
			final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/" + PreferenceUtils.getPackageName();
			DD.d(TAG, "path: " + path);
			File file = new File(path); //创建文件夹
			if (!file.exists()) {
				file.mkdirs();
			}

			final String apkFilename = "SuiTang_v" + versionName.trim() + ".apk";//下载文件保存的名字

			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					downloading = true;
					try {
						URL url = new URL(downloadUrl);
						HttpURLConnection con = (HttpURLConnection)url.openConnection();
						con.connect();
						int length = con.getContentLength();
						InputStream is = con.getInputStream();
						File apk = new File(path, apkFilename);
						apkFullPath = apk.getAbsolutePath();
						FileOutputStream fos = new FileOutputStream(apk);
						byte[] buff = new byte[1024];
						int count = 0, read = 0;
						// Each pass reads up to 1024 bytes and sets progress to count divided by
						// the content length, times 100. For example, a 2048-byte file shows 50
						// after the first full chunk. A read of 0 or less sends
						// APK_DOWNLOAD_COMPLETE and ends the loop before writing.
						while(downloading) {
							read = is.read(buff);
							count += read;
							downloadProgress = (int)((float)count / (float)length * 100.0f);
							handler.sendEmptyMessage(APK_DOWNLOAD_UPDATE);
							if(read <= 0) {
								handler.sendEmptyMessage(APK_DOWNLOAD_COMPLETE);
								break;
							}
							fos.write(buff, 0, read);
						}
						fos.close();
						is.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The dialog is dismissed on every path out of the worker, including
						// cancel and I/O errors.
						pdDownload.dismiss();
					}
				}
			});
		} else {
			// Without mounted external storage nothing is downloaded. The progress dialog that was
			// already shown is closed, and a toast says there is no SD card.
			pdDownload.dismiss();
			Tip.showToast(this, "无SD卡");
		}
	}

	/**
	 * 安装Apk
	 */
	private void installApk(String apkPath) {
		DD.d(TAG, "installApk()");
		if(TextUtils.isEmpty(apkPath)) {
			Tip.showToast(this, "Apk文件路径错误");
		} else {
			File apkFile = new File(apkPath);
			if(!apkFile.exists()) {
				Tip.showToast(this, "Apk文件路径错误");
			} else if (!isSignedAsInstalledApp(apkFile.getAbsolutePath())) {
				apkFile.delete();
				Tip.showToast(this, "Apk文件签名不一致");
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	}

	/**
	 * 比较Apk文件与当前应用的包名和签名
	 */
	private boolean isSignedAsInstalledApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { //友盟回调
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		DD.d(TAG, "onRestart()");
	}

	@Override
	public void onStart() {
		super.onStart();
		DD.d(TAG, "onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		DD.d(TAG, "onResume()");
		EMChatManager.getInstance().activityResumed();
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

	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint.
	 */
	long exitTime = 0; //上次按退出按钮的时间

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { //接收按键事件
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) { //如果按键是back返回键
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event); //调用父类方法
		}
		return result;
    }

}
