/*
 * Settings screen that shows the chat SDK's notification, sound and vibration options as open or
 * closed icons, flips them on tap and writes each change back through EMChatManager. It also opens
 * the password and about screens, clears the external cache and logs out. Its update flow works in
 * steps. The check row passes the static handler to MyApplication.checkVersion, whose reply is a
 * JSON node. A newer version leads to a dialog, then a download on a ThreadUtils worker that
 * reports progress through the same handler and finally opens the system installer. The handler
 * reaches the screen through the static instance field.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.DataCleanManager;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.TextUtils;

public class SettingActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "SettingActivity";
	private LinearLayout llSettingAboutUs;
	private LinearLayout llSettingPassword;
	private RelativeLayout rlSettingClean;
	private RelativeLayout rlSettingCheck;
	private TextView tvSettingCache;
	private TextView tvSettingVersion;
	private ImageView ivSettingNotifition;
	private LinearLayout llSettingSV;
	private ImageView ivSettingSound;
	private ImageView ivSettingVibrate;
	private Button btnSettingLogout;
	private ImageView ivSettingBack;
	private EMChatOptions options;
	/**
	 * Each holds "open" or "close" to match its icon. init sets it from the SDK options and
	 * onClick flips it.
	 */
	private String sound = "open";
	private String vibrate = "open";
	
	/**
	 * The two check codes are public because they are passed to MyApplication.checkVersion, which
	 * posts them back to the handler. The download codes are only sent by the worker thread in
	 * this class.
	 */
	public static final int GET_DETECT_VERSION_RESULT_SUCCESS = 1;
	public static final int GET_DETECT_VERSION_RESULT_FAIL = 2;
	private static final int APK_DOWNLOAD_UPDATE = 3;
	private static final int APK_DOWNLOAD_COMPLETE = 4;
	/**
	 * The worker sets this true when it starts and the cancel button sets it false. The read loop
	 * tests it before every chunk, so a cancel stops the download at the next chunk.
	 */
	private boolean downloading;
	/**
	 * Percentage from 0 to 100, written by the worker and read on APK_DOWNLOAD_UPDATE.
	 */
	private int downloadProgress;
	private ProgressDialog pdDownload;
	/**
	 * Set in init, so handler messages act on the screen created most recently.
	 */
	private static SettingActivity instance;
	/**
	 * Set by the worker before it writes the file, and read when APK_DOWNLOAD_COMPLETE is handled.
	 */
	private String apkFullPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_setting);
		init();
	}
	private void init() {
		// Set first, so a handler message that arrives after this point has a screen to act on.
		instance = this;
		
		options = EMChatManager.getInstance().getChatOptions();
		
		llSettingAboutUs = (LinearLayout) findViewById(R.id.ll_setting_about_us);
		llSettingPassword = (LinearLayout) findViewById(R.id.ll_setting_password);
		
		rlSettingClean = (RelativeLayout) findViewById(R.id.rl_setting_clean);
		rlSettingCheck = (RelativeLayout) findViewById(R.id.rl_setting_check);
		tvSettingCache = (TextView) findViewById(R.id.tv_setting_cache);
		tvSettingVersion = (TextView) findViewById(R.id.tv_setting_version);
		
		ivSettingNotifition = (ImageView) findViewById(R.id.iv_setting_notification);
		ivSettingSound = (ImageView) findViewById(R.id.iv_setting_sound);
		ivSettingVibrate = (ImageView) findViewById(R.id.iv_setting_vibrate);
		
		btnSettingLogout = (Button) findViewById(R.id.btn_setting_logout);
		
		ivSettingBack = (ImageView) findViewById(R.id.iv_setting_back);
		
		llSettingSV = (LinearLayout) findViewById(R.id.ll_setting_sound_vibrate);
		
		// With notifications off the sound and vibration row is hidden. onClick later treats this
		// row's visibility as the notification on/off state.
		if (options.getNotificationEnable()) {
			ivSettingNotifition.setImageResource(R.drawable.open_icon);
		}
		else {
			ivSettingNotifition.setImageResource(R.drawable.close_icon);
			llSettingSV.setVisibility(View.GONE);
		}
		if (options.getNoticedBySound()) {
			ivSettingSound.setImageResource(R.drawable.open_icon);
		}
		else {
			ivSettingSound.setImageResource(R.drawable.close_icon);
			sound = "close";
		}
		if (options.getNoticedByVibrate()) {
			ivSettingVibrate.setImageResource(R.drawable.open_icon);
		}
		else {
			ivSettingVibrate.setImageResource(R.drawable.close_icon);
			vibrate = "close";
		}
		
		ivSettingNotifition.setOnClickListener(this);
		ivSettingSound.setOnClickListener(this);
		ivSettingVibrate.setOnClickListener(this);
		llSettingPassword.setOnClickListener(this);
		rlSettingCheck.setOnClickListener(this);
		rlSettingClean.setOnClickListener(this);
		llSettingAboutUs.setOnClickListener(this);
		btnSettingLogout.setOnClickListener(this);
		ivSettingBack.setOnClickListener(this);
	}
	
	// Results of the version check and download progress, delivered to the current instance
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DETECT_VERSION_RESULT_SUCCESS:
				ObjectNode objectNode = (ObjectNode) msg.obj;
				instance.onGetDetectVersionResultSuccess(objectNode);
				break;
			case GET_DETECT_VERSION_RESULT_FAIL:
				Tip.showToast(instance, "检测版本失败");
				break;
			// Sent once per chunk read, so the bar follows the worker's latest percentage.
			case APK_DOWNLOAD_UPDATE:
				instance.pdDownload.setProgress(instance.downloadProgress);
				break;
			case APK_DOWNLOAD_COMPLETE:
				// Reads the path the worker stored. installApk checks that it is non-empty and
				// that the file exists.
				instance.installApk(instance.apkFullPath);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Jackson's path().asText() gives an empty string for a missing field, so the three values are
	 * never null and only need empty checks.
	 */
	private void onGetDetectVersionResultSuccess(ObjectNode objectNode) {
		DD.d(TAG, "onGetDetectVersionResultSuccess");
		if (objectNode == null) return;
		if (TextUtils.isEmpty(objectNode.toString())) return;
		final String versionName = objectNode.path("version").asText();
		final String text = objectNode.path("text").asText();
		final String downloadUrl = objectNode.path("downloadUrl").asText();
		DD.d(TAG, "onGetDetectVersionResultSuccess() -> versionName: " + versionName);
		DD.d(TAG, "onGetDetectVersionResultSuccess() -> text: " + text);
		DD.d(TAG, "onGetDetectVersionResultSuccess() -> downloadUrl: " + downloadUrl);
		// The server's text field picks the branch. A new version needs all three fields; the
		// up-to-date text only changes the label; any other text shows the failure toast.
		if ("检查到新版本".equals(text)) {
			// For example, a reply with no downloadUrl gives "" here and returns silently, so the
			// label and dialog stay untouched.
			if (TextUtils.isEmpty(versionName) || TextUtils.isEmpty(text) || TextUtils.isEmpty(downloadUrl)) return;
			tvSettingVersion.setText("发现新版本");
			showUpdateVersionDialog(versionName, downloadUrl);
		}
		else if ("当前为最新版本".equals(text)) {
			tvSettingVersion.setText("当前为最新版本");
		}
		else {
			Tip.showToast(this, "检测版本失败");
		}
	}
	private void showUpdateVersionDialog(final String versionName, final String downloadUrl) {
		DD.d(TAG, "showUpdateVersionDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("版本更新");
		// Shows the server's version next to the installed one from
		// PreferenceUtils.getVersionName().
		builder.setMessage("发现新版本\t：v" + versionName + "\n当前版本\t\t\t：v" + PreferenceUtils.getVersionName());
		
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDownloadProgressDialog(versionName, downloadUrl);
			}
		});
			
		builder.setNegativeButton("下次更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining only sets this application-wide flag; nothing in this class reads it.
				MyApplication.isNextTimeUpdate = true;
			}
		});
		
		AlertDialog aldUpdateVersion = builder.create();
		aldUpdateVersion.show();
	}
	private void showDownloadProgressDialog(final String versionName, final String downloadUrl) {
		DD.d(TAG, "showDownloadProgressDialog()");
		// The dialog is built before the download starts, so the worker's finally block always has
		// a dialog to dismiss.
		pdDownload = new ProgressDialog(this);
		pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdDownload.setTitle("下载进度");
		pdDownload.setMessage("随堂 v" + versionName + " 正在下载中...");
		pdDownload.setIcon(R.drawable.logo);
		pdDownload.setIndeterminate(false);
		// Only the button below clears downloading. Dismissing the dialog another way leaves the
		// worker running.
		pdDownload.setCancelable(true);
		pdDownload.setButton("取消下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloading = false;
			}
		});
		pdDownload.show();
		downloadNewVersion(versionName, downloadUrl);
	}
	private void downloadNewVersion(final String versionName, final String downloadUrl) {
		DD.d(TAG, "downloadNewVersion()");
		DD.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath());
		// Downloads only when external storage is mounted. Otherwise the progress dialog is closed
		// and a no-SD-card toast is shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The APK goes under Android/data/<package name> on external storage, and the folder
			// is created if it is missing.
			final String dirPath = path + "/Android/data/" + PreferenceUtils.getPackageName();
			DD.d(TAG, "path: " + dirPath);
			File dir = new File(dirPath);
			if (!dir.exists()) dir.mkdirs();
			// For example, version " 2.1 " becomes SuiTang_v2.1.apk, since the version is trimmed
			// first.
			final String apkFilename = "SuiTang_v" + versionName.trim() + ".apk";
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					// Runs on the worker thread. The UI is only touched through handler messages
					// and the dialog dismiss in finally.
					downloading = true;
					try {
						URL url = new URL(downloadUrl);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						con.connect();
						int length = con.getContentLength();
						InputStream is = con.getInputStream();
						File apkFile = new File(dirPath, apkFilename);
						apkFullPath = apkFile.getAbsolutePath();
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						byte[] buff = new byte[1024];
						while (downloading) {
							int numread = is.read(buff);
							count += numread;
							// For example, 512000 bytes read of a 1024000-byte content length
							// gives 50.
							downloadProgress = (int) (((float) count / length) * 100);
							// The progress message is sent before the end-of-stream test, so the
							// last count is also reported.
							handler.sendEmptyMessage(APK_DOWNLOAD_UPDATE);
							// InputStream.read returns -1 at end of stream. Completion is posted
							// and the loop exits before anything more is written.
							if (numread <= 0) {
								handler.sendEmptyMessage(APK_DOWNLOAD_COMPLETE);
								break;
							}
							fos.write(buff, 0, numread);
						}
						fos.close();
						is.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Runs on success, cancel or I/O failure alike. Dialog.dismiss posts to
						// the dialog's own thread when called from another thread.
						pdDownload.dismiss();
					}
				 }
			});
		}
		else {
			pdDownload.dismiss();
			Tip.showToast(this, "无SD卡");
		}
	}
	private void installApk(String filePathName) {
		DD.d(TAG, "installApk()");
		if (TextUtils.isEmpty(filePathName)) {
			Tip.showToast(this, "Apk文件路径错误");
			return;
		}
		File file = new File(filePathName);
		if (!file.exists()) {
			Tip.showToast(this, "Apk文件路径错误");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		// Listeners are set in init for each of the nine views handled here; any other id is
		// ignored.
		switch (v.getId()) {
		case R.id.iv_setting_back:
			finish();
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		case R.id.iv_setting_notification:
			// The visible row means notifications are on, so this tap turns them off and hides the
			// row; otherwise it turns them on and shows it.
			if (llSettingSV.getVisibility() == View.VISIBLE) {
				ivSettingNotifition.setImageResource(R.drawable.close_icon);
				llSettingSV.setVisibility(View.GONE);
				options.setNotificationEnable(false);
				EMChatManager.getInstance().setChatOptions(options);
				options.setNotifyBySoundAndVibrate(false);
			}
			else {
				ivSettingNotifition.setImageResource(R.drawable.open_icon);
				llSettingSV.setVisibility(View.VISIBLE);
				options.setNotificationEnable(true);
				EMChatManager.getInstance().setChatOptions(options);
				options.setNotifyBySoundAndVibrate(true);
			}
			break;
		case R.id.iv_setting_sound:
			// Each toggle changes the icon, updates the shared options object, pushes it to
			// EMChatManager and then flips the string flag.
			if (sound.equals("open")) {
				ivSettingSound.setImageResource(R.drawable.close_icon);
				options.setNoticeBySound(false);
				EMChatManager.getInstance().setChatOptions(options);
				options.setNoticeBySound(false);
				sound = "close";
			} else {
				ivSettingSound.setImageResource(R.drawable.open_icon);
				options.setNoticeBySound(true);
				EMChatManager.getInstance().setChatOptions(options);
				options.setNoticeBySound(true);
				sound = "open";
			}
			break;
		case R.id.iv_setting_vibrate:
			if (vibrate.equals("open")) {
				ivSettingVibrate.setImageResource(R.drawable.close_icon);
				options.setNoticedByVibrate(false);
				EMChatManager.getInstance().setChatOptions(options);
				options.setNoticedByVibrate(false);
				vibrate = "close";
			} else {
				options.setNoticedByVibrate(true);
				EMChatManager.getInstance().setChatOptions(options);
				options.setNoticedByVibrate(true);
				ivSettingVibrate.setImageResource(R.drawable.open_icon);
				vibrate = "open";
			}
			break;
		case R.id.ll_setting_password:
			DD.d(TAG, "onClick() -> R.id.ll_setting_password -> MyApplication.userEntity.phone: " + MyApplication.userEntity.phone);
			// Password change is offered only when the last login name is numeric. Any other name
			// gets a toast saying third-party logins cannot change their password.
			if (CommonUtils.isNumeric(MyApplication.lastLoginedUsername)) {
				Intent intent = new Intent();
				intent.setClass(this, UpdatePasswordActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
			}
			else {
				Tip.showToast(this, "第三方登录不可改密码");
			}
			break;
		case R.id.rl_setting_clean:
			// Clears the external cache and confirms with a toast. The cache size label is not
			// refreshed here.
			DataCleanManager.cleanExternalCache(this);
			Tip.showToast(this, "缓存已清理", 1);
			break;
		case R.id.rl_setting_check:
			// The result comes back later as a handler message with one of the two codes, and is
			// handled in onGetDetectVersionResultSuccess or as a failure toast.
			MyApplication.checkVersion(handler, GET_DETECT_VERSION_RESULT_SUCCESS, GET_DETECT_VERSION_RESULT_FAIL);
			break;
		case R.id.ll_setting_about_us:
			Intent intent = new Intent();
			intent.setClass(this, AboutUsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
			break;
		case R.id.btn_setting_logout:
			// Logs out through MyApplication, then closes this screen.
			MyApplication.logout(this);
			finish();
			break;
		default:
			break;
		}
	}
}
