// Stand-in for the Getui push SDK's PushManager (the push server can't be had): gives this install a client id and
// hands it, and each push made with push(clientId, payload), to the app's receiver for "com.igexin.sdk.action.<package>".
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
	private static final int ACTION_GET_MSG_DATA = 10001;
	private static final int ACTION_GET_CLIENTID = 10002;

	private static final PushManager INSTANCE = new PushManager();
	private static Context context;
	private static String clientId;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context ctx) {
		synchronized (PushManager.class) {
			context = ctx.getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences("igexin_push", Context.MODE_PRIVATE);
			clientId = prefs.getString("clientid", null);
			if (clientId == null) {
				clientId = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("clientid", clientId).commit();
			}
		}
		send(new Intent().putExtra("action", ACTION_GET_CLIENTID).putExtra("clientid", clientId));
	}

	/** Pushes payload to the install whose client id it is; false if that is not this install. */
	public static boolean push(String toClientId, byte[] payload) {
		synchronized (PushManager.class) {
			if (context == null || toClientId == null || !toClientId.equals(clientId)) {
				return false;
			}
		}
		send(new Intent().putExtra("action", ACTION_GET_MSG_DATA).putExtra("payload", payload));
		return true;
	}

	private static void send(final Intent intent) {
		final Context ctx = context;
		intent.setAction("com.igexin.sdk.action." + ctx.getPackageName()).setPackage(ctx.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ctx.sendBroadcast(intent);
			}
		});
	}
}
