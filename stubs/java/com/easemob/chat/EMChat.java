// Stand-in for the chat service SDK (com.easemob.chat): the SDK's start: the application context and readiness.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();
	private boolean debugMode;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		ChatServer.appContext = context.getApplicationContext();
	}

	/**
	 * Stored, never read, unlike the SDK, which turns on its logging.
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/** The app has set its listeners: events waiting for the logged-in user are delivered from now on. */
	public void setAppInited() {
		ChatServer.setAppInited();
	}
}
