package cn.fenretor.funcourse.util;

import android.util.Log;

import cn.fenretor.funcourse.MyApplication;

/**
 * Debug Utils
 * 
 * 在进行 Debug 的时候 需要先设置 setDebug(true);
 */
public class DD {
	/**
	 * Off by default, so d() and printMsgCnt() log nothing until setDebug(true) is called.
	 */
	private static boolean isDebug = false;
	/**
	 * Set Debug flag
	 * 
	 * @param debug
	 */
	public static void setDebug(boolean debug) {
		isDebug = debug;
	}
	
	/**
	 * Is debug enabled.
	 * 
	 * @return true : debug mode enabled
	 *         <p/>
	 *         false : debug mode not enabled
	 */
	private static boolean isDebugMode() {
		return isDebug;
	}
	
	/**
	 * Log.d()
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
		if(isDebugMode()) {
			Log.d(tag, msg);
		}
	}
	
	/**
	 * Log.d() for long type param msg.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, long msg) {
		// The long and boolean overloads become strings and pass through the same debug check.
		d(tag, String.valueOf(msg));
	}
	
	/**
	 * Log.d() for boolean type param msg.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, boolean msg) {
		d(tag, String.valueOf(msg));
	}
	
	/**
	 * print all received Message count
	 * 
	 * @param tag
	 */
	public static void printMsgCnt(String tag) {
		// This outer check skips the six size() calls entirely when debugging is off.
		if(isDebugMode()) {
			d(tag, "MyApplication.listRecentMessages.size():" + MyApplication.listRecentMessages.size());
			d(tag, "MyApplication.listSystemMessages.size(): " + MyApplication.listSystemMessages.size());
			d(tag, "MyApplication.listContactMessages.size(): " + MyApplication.listContactMessages.size());
			d(tag, "MyApplication.listCourseMessages.size(): " + MyApplication.listCourseMessages.size());
			d(tag, "MyApplication.listEvaluateMessages.size(): " + MyApplication.listEvaluateMessages.size());
			d(tag, "MyApplication.listConversation.size(): " + MyApplication.listConversationMessages.size());
		}
	}
	
}
