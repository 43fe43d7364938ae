/*
 * Static helpers that check connectivity, external storage and digit-only strings, and that format
 * the current time.
 */
package cn.fenretor.funcourse.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * 通用工具类
 */
public class CommonUtils {

	/**
	 * 网络是否已连接
	 */
	public static boolean isNetWorkConnected(Context context) {
		if (context == null) {
			return false;
		}
		// The service is looked up through the application context; a null manager is reported as
		// no connection.
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 当前时间, 如 2015-03-01 12:30
	 */
	public static String getNowTime() {
		// A new formatter per call shares no formatter state between threads; the default locale
		// and time zone apply.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
	}

	/**
	 * SD 卡是否存在
	 */
	public static boolean isExitsSdcard() {
		// A read-only mount or any other state gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 是否全为数字
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits; a sign, space or decimal point
			// gives false.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
