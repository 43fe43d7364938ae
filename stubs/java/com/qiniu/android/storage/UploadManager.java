// Stand-in for the Qiniu cloud upload SDK's UploadManager: POSTs the file's bytes to the backend stand-in
// (https://upload.example:8080/qiniu/upload?key=..&token=..), which stores it under the key; results on the main thread.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {
	static final String UPLOAD_URL = "https://upload.example:8080/qiniu/upload";
	private static final int CHUNK = 16 * 1024;

	private final Handler main = new Handler(Looper.getMainLooper());

	public void put(final String filePath, final String key, final String token, final UpCompletionHandler completion,
			final UploadOptions options) {
		new Thread("qiniu-upload") {
			@Override
			public void run() {
				ResponseInfo info;
				JSONObject response = null;
				try {
					Reply reply = upload(filePath, key, token, options);
					if (reply.status == 200) {
						response = new JSONObject(reply.body);
						info = new ResponseInfo(200, null);
					} else {
						info = new ResponseInfo(reply.status, reply.body.isEmpty() ? "HTTP " + reply.status : reply.body);
					}
				} catch (Exception e) {
					info = new ResponseInfo(ResponseInfo.NETWORK_ERROR, String.valueOf(e));
				}
				final ResponseInfo result = info;
				final JSONObject body = response;
				main.post(new Runnable() {
					@Override
					public void run() {
						completion.complete(key, result, body);
					}
				});
			}
		}.start();
	}

	private static class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private Reply upload(String filePath, final String key, String token, UploadOptions options) throws Exception {
		File file = new File(filePath);
		if (!file.isFile()) {
			return new Reply(ResponseInfo.FILE_ERROR, "no such file: " + filePath);
		}
		if (cancelled(options)) {
			return new Reply(ResponseInfo.CANCELLED, "cancelled by user");
		}
		URL url = new URL(UPLOAD_URL + "?key=" + URLEncoder.encode(key, "UTF-8") + "&token="
				+ URLEncoder.encode(token, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setFixedLengthStreamingMode(file.length());
			conn.setRequestProperty("Content-Type", options != null && options.mimeType != null ? options.mimeType
					: "application/octet-stream");
			long total = Math.max(file.length(), 1), sent = 0;
			InputStream in = new FileInputStream(file);
			try {
				OutputStream out = conn.getOutputStream();
				byte[] buf = new byte[CHUNK];
				for (int n; (n = in.read(buf)) > 0;) {
					if (cancelled(options)) {
						conn.disconnect();
						return new Reply(ResponseInfo.CANCELLED, "cancelled by user");
					}
					out.write(buf, 0, n);
					sent += n;
					progress(options, key, (double) sent / total);
				}
				out.close();
			} finally {
				in.close();
			}
			int status = conn.getResponseCode();
			InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (body != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = body.read(buf)) > 0;) {
					text.write(buf, 0, n);
				}
				body.close();
			}
			return new Reply(status, text.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	private static boolean cancelled(UploadOptions options) {
		return options != null && options.cancellationSignal != null && options.cancellationSignal.isCancelled();
	}

	private void progress(UploadOptions options, final String key, final double percent) {
		if (options != null && options.progressHandler != null) {
			final UpProgressHandler handler = options.progressHandler;
			main.post(new Runnable() {
				@Override
				public void run() {
					handler.progress(key, percent);
				}
			});
		}
	}
}
