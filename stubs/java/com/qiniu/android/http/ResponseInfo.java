// Stand-in for the Qiniu upload SDK's ResponseInfo: the upload's HTTP status (negative for local failures) and error text.
package com.qiniu.android.http;

public class ResponseInfo {
	public static final int CANCELLED = -2;
	public static final int NETWORK_ERROR = -1;
	public static final int FILE_ERROR = -4;

	public final int statusCode;
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}
}
