/*
 * Logs a user in by phone and password, then signs into the chat service and opens MainActivity.
 * The HTTP login runs on a worker thread and posts its status and session id back to handlerData
 * on the main thread. On success, onLoginSuccess saves the session, reloads local user and message
 * data, and only then calls loginToChat. The chat callback sends MSG_CHAT_LOGIN_DONE, which opens
 * the main screen and closes this one.
 */
package cn.fenretor.funcourse.screen.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.MyGetuiReceiver;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.screen.me.ForgetPasswordActivity;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";

	//返回结果
	private static final int RESPONSE_CODE_SUCCESS = 0;
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;
	//消息
	private static final int MSG_LOGIN_RESULT = 0;
	private static final int MSG_NETWORK_ERROR = 2;
	private static final int MSG_CHAT_LOGIN_DONE = 3;

	/**
	 * A fixed area code is stored with the phone on login and on the forgotten-password path. The
	 * login request itself sends no area code.
	 */
	private static final String AREA_CODE = "86";

	//控件
	private EditText etLoginName;//手机号
	private EditText etLoginPwd;//密码
	private Button btnLogin;//登录
	private Button btnForget;//忘记密码
	private Button btnRegistration;//注册

	/**
	 * Captured from the inputs on every click. onLoginSuccess and loginToChat read these fields
	 * later.
	 */
	private String phone;
	private String password;

	//请求返回数据处理
	private Handler handlerData = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case MSG_LOGIN_RESULT:
				// arg1 carries the server status. Any value other than 0 or 1 gets the generic
				// failure message.
				switch (msg.arg1) {
				case RESPONSE_CODE_SUCCESS:
					onLoginSuccess((String) msg.obj);
					break;
				case RESPONSE_CODE_AUTH_FAIL:
					Tip.showToast(LoginActivity.this, "手机号或密码错误，请重新输入！");
					break;
				default:
					Tip.showToast(LoginActivity.this, "登录失败，请稍后重试！");
					break;
				}
				break;
			case MSG_NETWORK_ERROR:
				Tip.showToast(LoginActivity.this, "网络连接有问题，请检查网络！");
				break;
			case MSG_CHAT_LOGIN_DONE:
				//进入主界面
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		init();
	}

	private void init() {
		etLoginName = (EditText) findViewById(R.id.et_login_name);
		etLoginPwd = (EditText) findViewById(R.id.et_login_pwd);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnForget = (Button) findViewById(R.id.btn_forget);
		btnRegistration = (Button) findViewById(R.id.btn_registration);

		btnLogin.setOnClickListener(this);
		btnForget.setOnClickListener(this);
		btnRegistration.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read before the switch so that every button sees the current input.
		phone = etLoginName.getText().toString().trim();
		password = etLoginPwd.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_login:
			if (TextUtils.isEmpty(phone)) {
				Tip.showToast(this, "请输入手机号");
			} else if (TextUtils.isEmpty(password)) {
				Tip.showToast(this, "请输入密码");
			} else {
				loginToCorner(phone, password);
			}
			break;
		case R.id.btn_forget:
			if (TextUtils.isEmpty(phone)) {
				Tip.showToast(this, "请输入手机号");
			} else {
				// ForgetPasswordActivity is started with no extras, so the phone reaches it
				// through the shared user entity.
				MyApplication.userEntity.areaCode = AREA_CODE;
				MyApplication.userEntity.phone = phone;
				startActivity(new Intent(this, ForgetPasswordActivity.class));
			}
			break;
		case R.id.btn_registration:
			startActivity(new Intent(this, RegistrationActivity.class));
			break;
		}
	}

	/**
	 * 联网登录
	 */
	private void loginToCorner(final String phone, final String password) {
		DD.d(TAG, "loginToCorner()");
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("u_phone", phone);
					params.put("u_password", password);
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT,
							Constant.PATH_LOGIN, params);
					// The phone and password travel as URL query parameters of an HTTPS GET.
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, HttpUtils.METHOD_GET);
					DD.d(TAG, "result: " + result);
					// A missing status falls back to Constant.STATE_NONE, which is then handled by
					// whichever case it equals.
					int status = result.path("status").asInt(Constant.STATE_NONE);
					String sessionId = result.path("sessionid").asText();
					// This runs off the main thread, so the status rides in arg1 and the session
					// id in obj to the main-thread handler.
					handlerData.obtainMessage(MSG_LOGIN_RESULT, status, 0, sessionId).sendToTarget();
				} else {
					DD.d(TAG, "is not network connected");
					handlerData.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * 保存登录状态，登录聊天服务器，读取本地数据
	 */
	private void onLoginSuccess(String sessionId) {
		DD.d(TAG, "onLoginSuccess()");
		MyApplication.isLogined = true;
		MyApplication.sessionId = sessionId;
		MyApplication.lastLoginedUsername = phone;
		PreferenceUtils.setIsLogined(true);
		PreferenceUtils.setSessionId(sessionId);
		PreferenceUtils.setLastLoginedUsername(phone);
		PreferenceUtils.setPhone(phone);
		PreferenceUtils.setArea(AREA_CODE);
		PreferenceUtils.setPassword(password);

		//本地数据（按用户名读取）
		MyApplication.loadUserData();
		// Set after loadUserData so these values take precedence over whatever it loaded.
		MyApplication.userEntity.phone = phone;
		MyApplication.userEntity.areaCode = AREA_CODE;
		MyApplication.userEntity.password = PreferenceUtils.getPassword();

		//提交保存的个推cid
		MyGetuiReceiver.submitCidToServer(PreferenceUtils.getCid());

		//各页面重新加载新用户的数据
		MainActivity.isFetchedCourseTOnData = false;
		MainActivity.isFetchedCourseTOffData = false;
		MainActivity.isFetchedCourseLOnData = false;
		MainActivity.isFetchedCourseLOffData = false;
		MainActivity.isFetchedMessageData = false;
		MainActivity.isFetchedPubData = false;
		MainActivity.isFetchedMeData = false;

		//读完本地消息后再登录聊天服务器（用户名为手机号），登录时送达的消息才不会被读出的数据覆盖
		MyApplication.loadMessageData(new Runnable() {
			@Override
			public void run() {
				loginToChat();
			}
		});
	}

	private void loginToChat() {
		EMChatManager.getInstance().login(phone, password, new EMCallBack() {
			@Override
			public void onSuccess() {
				DD.d(TAG, "chat login -> onSuccess()");
				// Sent on both success and error, so a failed chat login still reaches the main
				// screen. The callback may run off the main thread, which is why it goes through
				// the handler.
				handlerData.sendEmptyMessage(MSG_CHAT_LOGIN_DONE);
			}

			@Override
			public void onError(int code, String message) {
				DD.d(TAG, "chat login -> onError(), code: " + code + " message: " + message);
				handlerData.sendEmptyMessage(MSG_CHAT_LOGIN_DONE);
			}

			@Override
			public void onProgress(int progress, String status) {
				DD.d(TAG, "chat login -> onProgress()");
			}
		});
	}
}
