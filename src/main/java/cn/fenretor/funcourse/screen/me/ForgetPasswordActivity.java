/*
 * Resets the password for the logged-in user's phone number after SMS verification. onCreate reads
 * the area code and phone from MyApplication.userEntity, registers an SMSSDK event handler,
 * requests a code at once and starts a 60-second countdown that locks the resend button.
 * Confirming submits the entered code, and the SDK's callback is forwarded to the UI-thread
 * handler. Only a completed submit event triggers resetToCorner, whose worker thread sends the
 * phone and new password to the server and posts the status back. On success the screen opens
 * LoginActivity and closes itself.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;

/**
 * 忘记密码界面：短信验证后重设密码
 */
public class ForgetPasswordActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ForgetPasswordActivity";

	//返回结果
	private static final int RESPONSE_CODE_SUCCESS = 0;
	/**
	 * Server status values handled under MSG_RESET_RESULT; any other status shows the generic
	 * failure toast.
	 */
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;
	//消息
	private static final int MSG_SMS_EVENT = 0;
	private static final int MSG_RESET_RESULT = 1;
	private static final int MSG_NETWORK_ERROR = 2;

	//短信验证服务的应用key（本项目没有）
	private static final String SMS_APP_KEY = "";
	private static final String SMS_APP_SECRET = "";

	//控件
	private ImageView ivForgetBack;//返回
	private ImageView ivForgetOk;//确定
	private EditText etForgetCode;//验证码
	private EditText etForgetPassword;//新密码
	private Button btnForgetAgain;//重新发送
	private TextView tvForgetPhone;//手机号

	private String areaCode;
	private String phone;
	/**
	 * Captured on confirm and read later by the reset worker, so it holds the password as it was
	 * typed when the code was submitted.
	 */
	private String password;

	/**
	 * Runs 60 s in total with 1 s ticks; it is cancelled in onDestroy.
	 */
	private MyCount myCount = new MyCount(60000, 1000);

	//短信验证结果（在后台线程回调）
	private EventHandler eventHandler = new EventHandler() {
		@Override
		public void afterEvent(int event, int result, Object data) {
			DD.d(TAG, "afterEvent(), event: " + event + " result: " + result);
			// arg1 carries the event, arg2 the result and obj the SDK data; this moves the
			// callback onto the UI thread before any toast is shown.
			handlerData.obtainMessage(MSG_SMS_EVENT, event, result, data).sendToTarget();
		}
	};

	//请求返回数据处理
	private Handler handlerData = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case MSG_SMS_EVENT:
				// Any failed submit is reported as a wrong code, and failures of other events as
				// failing to get a code. Successful events other than submit, such as a code being
				// sent, need no action.
				if (msg.arg2 != SMSSDK.RESULT_COMPLETE) {
					if (msg.arg1 == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						Tip.showToast(ForgetPasswordActivity.this, "验证码错误，请重新输入！");
					} else {
						Tip.showToast(ForgetPasswordActivity.this, "获取验证码失败，请稍后重试！");
					}
				} else if (msg.arg1 == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					resetToCorner();
				}
				break;
			case MSG_RESET_RESULT:
				switch (msg.arg1) {
				case RESPONSE_CODE_SUCCESS:
					// The user must log in again with the new password, so this screen closes
					// after opening the login screen.
					startActivity(new Intent(ForgetPasswordActivity.this, LoginActivity.class));
					Tip.showToast(ForgetPasswordActivity.this, "重设密码成功！请重新登录。");
					finish();
					break;
				case RESPONSE_CODE_AUTH_FAIL:
					Tip.showToast(ForgetPasswordActivity.this, "该手机号尚未注册！");
					break;
				default:
					Tip.showToast(ForgetPasswordActivity.this, "修改密码失败，请重新获取验证码！");
					break;
				}
				break;
			case MSG_NETWORK_ERROR:
				Tip.showToast(ForgetPasswordActivity.this, "网络连接有问题，请检查网络！");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_setting_update_pwd_forget);

		init();

		// The event handler is registered before the first code request so that request's result
		// reaches this activity.
		SMSSDK.initSDK(this, SMS_APP_KEY, SMS_APP_SECRET);
		SMSSDK.registerEventHandler(eventHandler);
		//进入即发送验证码
		SMSSDK.getVerificationCode(areaCode, phone);
		myCount.start();
	}

	private void init() {
		areaCode = MyApplication.userEntity.areaCode;
		phone = MyApplication.userEntity.phone;

		ivForgetBack = (ImageView) findViewById(R.id.iv_personal_forget_back);
		ivForgetOk = (ImageView) findViewById(R.id.iv_personal_forget_ok);
		etForgetCode = (EditText) findViewById(R.id.et_personal_forget_code);
		etForgetPassword = (EditText) findViewById(R.id.et_personal_forget_password);
		btnForgetAgain = (Button) findViewById(R.id.btn_personal_forget_again);
		tvForgetPhone = (TextView) findViewById(R.id.tv_personal_forget_phone);

		tvForgetPhone.setText("+" + areaCode + " " + phone);

		ivForgetBack.setOnClickListener(this);
		ivForgetOk.setOnClickListener(this);
		btnForgetAgain.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myCount.cancel();
		// Unregistering stops SDK callbacks reaching this destroyed activity, and cancelling the
		// timer stops ticks from touching its views.
		SMSSDK.unregisterEventHandler(eventHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_personal_forget_back:
			finish();
			break;
		case R.id.btn_personal_forget_again:
			// The button is unclickable while the countdown ticks, so a resend is only possible
			// once onFinish re-enables it.
			SMSSDK.getVerificationCode(areaCode, phone);
			myCount.start();
			break;
		case R.id.iv_personal_forget_ok:
			String verCode = etForgetCode.getText().toString().trim();
			password = etForgetPassword.getText().toString().trim();
			// The code must be non-empty and the trimmed password at least 6 characters. Only then
			// is the code submitted, and the reset itself waits for the SDK to confirm it.
			if (TextUtils.isEmpty(verCode)) {
				Tip.showToast(this, "请填写验证码");
			} else if (password.length() < 6) {
				Tip.showToast(this, "密码长度不足6位");
			} else {
				SMSSDK.submitVerificationCode(areaCode, phone, verCode);
			}
			break;
		}
	}

	/**
	 * 联网重设密码
	 */
	private void resetToCorner() {
		DD.d(TAG, "resetToCorner()");
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("u_phone", phone);
					params.put("newpassword", password);
					// Phone and new password are sent as URL query parameters of a GET request,
					// with no session id.
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT,
							Constant.PATH_UPDATE_PWD_SMS, params);
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, HttpUtils.METHOD_GET);
					DD.d(TAG, "result: " + result);
					// A missing status falls back to Constant.STATE_NONE and then goes through the
					// handler's switch.
					int status = result.path("status").asInt(Constant.STATE_NONE);
					handlerData.obtainMessage(MSG_RESET_RESULT, status, 0).sendToTarget();
				} else {
					DD.d(TAG, "is not network connected");
					handlerData.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			}
		});
	}

	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btnForgetAgain.setBackgroundResource(R.drawable.btn_enable);
			btnForgetAgain.setClickable(true);
			btnForgetAgain.setText("重新发送验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btnForgetAgain.setBackgroundResource(R.drawable.btn_disenable);
			btnForgetAgain.setClickable(false);
			// Shows whole seconds left, truncated: 45,300 ms shows 45.
			btnForgetAgain.setText("重新发送验证码(" + millisUntilFinished / 1000 + "秒)...");
		}
	}
}
