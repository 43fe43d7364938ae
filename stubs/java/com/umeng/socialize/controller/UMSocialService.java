// Stand-in for the Umeng social share service (a share/sign-in service, not rebuilt): a share is recorded in the log
// (tag UMSocialService) and reported to its listener as done (200) on the main thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SnsPostListener;

public class UMSocialService {
	private static final String TAG = "UMSocialService";
	private final String descriptor;
	private final SocializeConfig config = new SocializeConfig();

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		Log.i(TAG, descriptor + ": shared to " + platform + " from " + context.getClass().getSimpleName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(platform, 200);
				}
			}
		});
	}
}
