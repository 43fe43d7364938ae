/*
 * Wraps the chat SDK setup for the app. A single lazily created helper runs init once, and only in
 * the process named cn.fenretor.funcourse: it starts the SDK with debug off, applies chat options
 * and registers a connection listener. initOptions plugs in two listeners built here. One supplies
 * notification text. The other turns a notification tap into an Intent for MainActivity, using the
 * context saved by init. Most logging goes through DD, so it prints only when DD's debug flag is
 * on.
 */
package cn.fenretor.funcourse.third;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.util.DD;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;

import java.util.Iterator;
import java.util.List;

/**
 * 环信 SDK Helper 类
 * 
 * 初始化各项配置,并能够提供连接监听和消息通知监听等设置
 */

public class MyHXSDKHelper {

	private static final String TAG = "MyHXSDKHelper";

	/**
	 * Set only after a full setup in the main process; a call from any other process leaves it
	 * false.
	 */
	private boolean isInited = false;

	private static MyHXSDKHelper instance = null;

	private Context context = null;

	/**
	 * 私有化构造方法
	 */
	private MyHXSDKHelper() {

	}

	/**
	 * Always returns true, even when setup is skipped in a non-main process; since isInited stays
	 * false there, a later call repeats the process check.
	 */
	synchronized public boolean init(Context context) {
		if (!isInited) {
			// Must come before getAppName, which reads this context to reach the ActivityManager.
			this.context = context;
			int pID = android.os.Process.myPid();
			String processAppName = getAppName(pID);
			// 只在以包名命名的主进程中初始化环信SDK，其他进程（如service进程）直接返回

			if (processAppName == null || !processAppName.equalsIgnoreCase("cn.fenretor.funcourse")) {
				Log.e(TAG, "enter the service process!");
				return true;
			}
			// 初始化环信SDK
			EMChat.getInstance().init(context);

			EMChat.getInstance().setDebugMode(false);// 关闭调试模式

			// Runs after the SDK init above, because it fetches the options object from
			// EMChatManager.
			initOptions();

			// 设置连接监听
			setConnectionListener();

			isInited = true;
		}
		
		return true;
	}

	/**
	 * Creates the helper on the first call and hands back that same object afterwards.
	 */
	public static MyHXSDKHelper getInstance() {
		if (instance == null) {
			instance = new MyHXSDKHelper();
		}
		return instance;
	}

	/**
	 * 通过进程ID来获取进程名字
	 * 
	 * @param pID
	 * @return
	 */
	private String getAppName(int pID) {
		// Scans the running processes for the given pid and returns its name; the result stays
		// null if none matches, which init treats as a non-main process.
		String processName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
			try {
				if (info.pid == pID) {
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
				DD.d(TAG, "getAppName() -> exception: " + e.getMessage());
			}
		}
		return processName;
	}

	/**
	 * 初始化环信SDK的Options
	 * */
	private void initOptions() {
		DD.d(TAG, "初始化options");
		// 获取到EMChatOptions对象
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		// 设置是否自动接受加好友邀请
		options.setAcceptInvitationAlways(false);

		// 设置是否使用通讯录
		options.setUseRoster(true);

		// 总开关，设置是否启用新消息提醒
		options.setNotificationEnable(true);
		// 设置通知时带声音和振动
		options.setNotifyBySoundAndVibrate(true);
		// 设置通知时带声音提醒
		options.setNoticeBySound(true);
		// 设置通知带震动提醒
		options.setNoticedByVibrate(true);
		// 设置扬声器开关
		options.setUseSpeaker(true);
		// 设置是否需要消息回执
		options.setRequireAck(true);
		// 设置是否需要消息送达回执
		options.setRequireDeliveryAck(true);
		// 设置在后台时是否显示通知栏消息
		options.setShowNotificationInBackgroud(true);
		// 设置消息提醒文本
		options.setNotifyText(getMessageNotifyListener());
		// 设置点击消息提醒后的打开
		options.setOnNotificationClickListener(getNotificationClickListener());
	}

	/**
	 * 返回消息提醒文本的监听器
	 * 
	 * */
	private OnMessageNotifyListener getMessageNotifyListener() {
		return new OnMessageNotifyListener() {

			@Override
			public String onSetNotificationTitle(EMMessage message) {
				DD.d(TAG, "onSetNotificationTitle()");
				// 设置通知标题
				return "随堂";
			}

			@Override
			public int onSetSmallIcon(EMMessage message) {
				DD.d(TAG, "onSetSmallIcon()");
				// 设置小图标
				return 0;
			}

			@Override
			public String onNewMessageNotify(EMMessage message) {
				DD.d(TAG, "onNewMessageNotify()");
				// 设置状态栏的消息提示
				String content = message.getBody().toString();
				return content;
			}

			@Override
			public String onLatestMessageNotify(EMMessage message,
					int fromUsersNum, int messageNum) {
				// Example: 2 senders and 5 messages give the text 2个联系人发来了5条新消息.
				DD.d(TAG, "onLatestMessageNotify()");
				// fromUsersNum：这条消息来自不同用户的个数
				// messageNum：这条消息中包含的消息条数
				return fromUsersNum + "个联系人发来了" + messageNum + "条新消息";
			}

		};
	}

	/**
	 * 返回通知栏点击事件的监听器
	 * */
	private OnNotificationClickListener getNotificationClickListener() {
		return new OnNotificationClickListener() {

			@Override
			public Intent onNotificationClick(EMMessage message) {
				// A tap opens MainActivity with the extra "from" set to "notify", using the
				// context stored by init.
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("from", "notify");
				return intent;
			}
		};
	}

	/**
	 * 设置连接监听器
	 */
	private void setConnectionListener() {
		Log.d(TAG, "set connection listener on Helper");
		// Added once per process, since init reaches this only while isInited is false; both
		// callbacks only log.
		EMChatManager.getInstance().addConnectionListener(
				new EMConnectionListener() {
					@Override
					public void onDisconnected(int error) {
						DD.d(TAG, "onDisconnected() , error: " + error);
					}

					@Override
					public void onConnected() {
						DD.d(TAG, "onConnected()");

					}
				});
	}

}
