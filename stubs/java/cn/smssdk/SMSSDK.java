// Stand-in for the SMSSDK SMS verification service (a sign-in service): issues a 4-digit code per phone, "sends" it
// by writing it to the log (tag SMSSDK), checks submitted codes and reports to the registered EventHandlers
// on a background thread: data is a HashMap {country, phone} on success, a Throwable on error.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	private static final String TAG = "SMSSDK";

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	private static Context appContext;

	/** Needs no app account. A new run of the app (another application context) drops the handlers of the last one. */
	public static synchronized void initSDK(Context context, String appKey, String appSecret) {
		Context app = context.getApplicationContext();
		if (appContext != app) {
			appContext = app;
			handlers.clear();
		}
	}

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	public static void getVerificationCode(String zone, String phone) {
		if (!valid(zone) || !valid(phone)) {
			notify(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("invalid phone: +" + zone + " " + phone));
			return;
		}
		String code = String.format("%04d", random.nextInt(10000));
		synchronized (codes) {
			codes.put(zone + " " + phone, code);
		}
		Log.i(TAG, "SMSSDK: verification code for +" + zone + " " + phone + ": " + code);
		notify(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
	}

	public static void submitVerificationCode(String zone, String phone, String code) {
		boolean ok;
		synchronized (codes) {
			ok = code != null && code.equals(codes.get(zone + " " + phone));
			if (ok) {
				codes.remove(zone + " " + phone);
			}
		}
		if (ok) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("country", zone);
			data.put("phone", phone);
			notify(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
		} else {
			notify(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("wrong verification code"));
		}
	}

	private static boolean valid(String digits) {
		return digits != null && digits.matches("[0-9]{1,15}");
	}

	private static void notify(final int event, final int result, final Object data) {
		new Thread("smssdk") {
			@Override
			public void run() {
				for (EventHandler h : handlers) {
					h.afterEvent(event, result, data);
				}
			}
		}.start();
	}
}
