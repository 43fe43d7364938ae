// Stand-in for the AMap SDKs' AMapException: an error code (0 none, 27 network, 32 bad keyword) and its text.
package com.amap.api.services.core;

public class AMapException extends Exception {
	public static final int CODE_OK = 0;
	public static final int CODE_NETWORK = 27;
	public static final int CODE_KEYWORD = 32;

	private final int errorCode;

	public AMapException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
