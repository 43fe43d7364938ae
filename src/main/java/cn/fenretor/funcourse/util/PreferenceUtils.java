/*
 * Persists login, session, account and app-version values in the private preference file "pref",
 * with one static getter and setter per key. The static block opens the file and one shared editor
 * the first time the class is used, so MyApplication.context must already be set by then. Every
 * setter writes through that editor and commits at once, and getters fall back to fixed defaults
 * when a key is absent. getPassword returns whatever setPassword stored, which is a digest rather
 * than the typed password.
 */
package cn.fenretor.funcourse.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

import cn.fenretor.funcourse.MyApplication;

/**
 * 数据持久化存储工具类
 * 首次使用此类时, static 段会创建 sharedPreferences 和 editor
 */
public class PreferenceUtils {
	
	private static final String TAG = "PreferenceUtils";
	
	/**
	 * Preference file name
	 */
	private static final String PREFERENCE_NAME = "pref";
	
	private static SharedPreferences sharedPreferences;
	
	/**
	 * Shared by every setter; each one commits right after its own put.
	 */
	private static SharedPreferences.Editor editor;
	
	private static final String IS_LOGINED = "isLogined";
	private static final String IS_NEED_GUIDE = "isNeedGuide";
	
	private static final String LAST_LOGINED_USERNAME = "lastLoginedUsername";
	private static final String SESSION_ID = "sessionId";
	private static final String PHONE = "phone";
	private static final String PASSWORD = "password";
	private static final String AREA = "area";
	private static final String CID = "cid";
	
	private static final String NEED_WELCOME = "needWelcome";
	private static final String VERSION_CODE = "versionCode";
	private static final String VERSION_NAME = "versionName";
	private static final String PACKAGE_NAME = "packageName";
	
	/**
	 * static code block.
	 */
	static {
		DD.d(TAG, "static init");
		sharedPreferences = MyApplication.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}
	
	/**
	 * Returns false until setIsLogined(true) has been committed.
	 */
	public static boolean getIsLogined() {
		return sharedPreferences.getBoolean(IS_LOGINED, false);
	}
	
	public static void setIsLogined(boolean isLogined) {
		editor.putBoolean(IS_LOGINED, isLogined);
		// commit writes to storage synchronously on the calling thread, as do the other setters.
		editor.commit();
	}
	
	/**
	 * Defaults to true, so a fresh install reports that the guide is needed.
	 */
	public static boolean getIsNeedGuide() {
		return sharedPreferences.getBoolean(IS_NEED_GUIDE, true);
	}
	
	public static void setIsNeedGuide(boolean isNeedGuide) {
		editor.putBoolean(IS_NEED_GUIDE, isNeedGuide);
		editor.commit();
	}
	
	/**
	 * An empty string when never set; every string key here uses the same default.
	 */
	public static String getLastLoginedUsername() {
		return sharedPreferences.getString(LAST_LOGINED_USERNAME, "");
	}
	
	public static void setLastLoginedUsername(String username) {
		editor.putString(LAST_LOGINED_USERNAME, username);
		editor.commit();
	}
	
	public static String getSessionId() {
		return sharedPreferences.getString(SESSION_ID, "");
	}
	
	public static void setSessionId(String sessionId) {
		editor.putString(SESSION_ID, sessionId);
		editor.commit();
	}
	
	public static String getPhone() {
		return sharedPreferences.getString(PHONE, "");
	}
	
	public static void setPhone(String phone) {
		editor.putString(PHONE, phone);
		editor.commit();
	}
	
	public static String getPassword() {
		return sharedPreferences.getString(PASSWORD, "");
	}
	
	/** Keeps only the password's SHA-256 digest (hex), never the password itself. */
	public static void setPassword(String password) {
		editor.putString(PASSWORD, digest(password));
		editor.commit();
	}

	/**
	 * Hashes the UTF-8 bytes and renders each of the 32 digest bytes as two lowercase hex digits,
	 * so the result is always 64 characters long.
	 */
	private static String digest(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))) {
				// %02x prints a negative byte as its unsigned value; for example, the byte -1
				// becomes "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Also reached for a null password, whose getBytes call throws inside the try.
			throw new IllegalStateException(e);
		}
	}
	
	public static String getArea() {
		return sharedPreferences.getString(AREA, "");
	}
	
	public static void setArea(String area) {
		editor.putString(AREA, area);
		editor.commit();
	}
	
	public static String getCid() {
		return sharedPreferences.getString(CID, "");
	}
	
	public static void setCid(String cid) {
		editor.putString(CID, cid);
		editor.commit();
	}
	
	/**
	 * Defaults to true, like the guide flag.
	 */
	public static boolean getNeedWelcome() {
		return sharedPreferences.getBoolean(NEED_WELCOME, true);
	}
	
	public static void setNeedWelcome(boolean needWelcome) {
		editor.putBoolean(NEED_WELCOME, needWelcome);
		editor.commit();
	}
	
	public static int getVersionCode() {
		// Returns 0 when no version code was ever saved.
		return sharedPreferences.getInt(VERSION_CODE, 0);
	}
	
	public static void setVersionCode(int versionCode) {
		editor.putInt(VERSION_CODE, versionCode);
		editor.commit();
	}
	
	public static String getVersionName() {
		return sharedPreferences.getString(VERSION_NAME, "");
	}
	
	public static void setVersionName(String versionName) {
		editor.putString(VERSION_NAME, versionName);
		editor.commit();
	}

	public static String getPackageName() {
		return sharedPreferences.getString(PACKAGE_NAME, "");
	}
	
	public static void setPackageName(String packageName) {
		editor.putString(PACKAGE_NAME, packageName);
		editor.commit();
	}
}
