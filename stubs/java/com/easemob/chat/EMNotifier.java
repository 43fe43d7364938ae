// Stand-in for the chat service SDK (com.easemob.chat): the new-message notification, built with the app's
// OnMessageNotifyListener/OnNotificationClickListener (EMChatOptions) and posted through Android's NotificationManager.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.easemob.util.EasyUtils;

import java.util.HashSet;
import java.util.Set;

public class EMNotifier {
	static final String CHANNEL = "chat";
	private static final int NOTIFY_ID = 341;
	private static EMNotifier instance;
	private Context context;
	private EMMessage latest;
	private final Set<String> fromUsers = new HashSet<>();
	private int messageCount;

	public static synchronized EMNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new EMNotifier();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** The notifier as the app last asked for it (its context stays), or null before EMChat.init. */
	static synchronized EMNotifier get() {
		return instance != null || ChatServer.appContext == null ? instance : getInstance(ChatServer.appContext);
	}

	/** The manager, with the chat channel that Android 8+ needs. */
	static NotificationManager manager(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
		}
		return nm;
	}

	/** A message arrived: counted for the notification, which shows at once when the app is in the background. */
	synchronized void onNewMsg(EMMessage message) {
		latest = message;
		fromUsers.add(message.getFrom());
		messageCount++;
		if (!EasyUtils.isAppRunningForeground(context)
				&& EMChatManager.getInstance().getChatOptions().isShowNotificationInBackgroud()) {
			notifyOnNewMsg();
		}
	}

	/** Shows the new-message notification, with sound and vibration as the options say. */
	public synchronized void notifyOnNewMsg() {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		if (!options.getNotificationEnable()) {
			return;
		}
		OnMessageNotifyListener texts = latest == null ? null : options.notifyListener;
		String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		String title = texts == null ? label : texts.onSetNotificationTitle(latest);
		String text = texts == null ? "您有新消息" : texts.onLatestMessageNotify(latest, fromUsers.size(), messageCount);
		int icon = texts == null ? 0 : texts.onSetSmallIcon(latest);
		Intent intent = latest == null || options.clickListener == null
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: options.clickListener.onNotificationClick(latest);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(texts == null ? text : texts.onNewMessageNotify(latest))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		if (intent != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		if (options.getNotifyBySoundAndVibrate()) {
			builder.setDefaults((options.getNoticedBySound() ? Notification.DEFAULT_SOUND : 0)
					| (options.getNoticedByVibrate() ? Notification.DEFAULT_VIBRATE : 0));
		}
		manager(context).notify(NOTIFY_ID, builder.build());
	}

	/** The user is in the app again: the counts start over and the notification goes. */
	synchronized void reset() {
		latest = null;
		fromUsers.clear();
		messageCount = 0;
		manager(context).cancel(NOTIFY_ID);
	}
}
