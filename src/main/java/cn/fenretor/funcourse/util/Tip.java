/*
 * Gathers toasts and a single chat notification in one place, so callers don't build them
 * directly.
 */
package cn.fenretor.funcourse.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import com.easemob.chat.NotificationCompat;

/**
 * 将提示的功能统一，方便以后更换
 * 在需要提示等地方调用相应的函数
 */
public class Tip {
	private static final String TAG = "Tip";
	
	/**
	 * Equal to Toast.LENGTH_SHORT and Toast.LENGTH_LONG, which the three-argument showToast passes
	 * straight through.
	 */
	public static final int SHORT = 0;
	public static final int LONG = 1;
	
	public static final int notifiId = 11;
	
	/**
	 * Always uses the long duration, as does the int overload below.
	 */
	public static void showToast(Context context, String content) {
		Toast.makeText(context, content, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, int content) {
		Toast.makeText(context, content, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * show Toast
	 * 
	 * @param context
	 * @param content
	 * @param length
	 * 			number 0: short, 1: long, 
	 */
	public static void showToast(Context context, String content, int length) {
		Toast.makeText(context, content, length).show();
	}

	public static void notify(Context context, NotificationManager nm, String username) {
		DD.d(TAG, "notify()");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle("随堂")
				.setContentText("有联系人发来消息")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		
		Notification notification = builder.build();
		// The fixed id 11 makes each call replace the previous notification instead of adding
		// another.
		nm.notify(notifiId, notification);
	}

}
