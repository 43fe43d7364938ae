/*
 * Hosts the four registration steps as fragments in one container and drives the changes between
 * them. The SMS SDK reports each event on a background thread to eventHandler, which forwards it
 * to handlerData. A sent code moves the first step to the second, and an accepted code starts the
 * HTTP registration. The registration status is also posted back and either moves to the third
 * step or shows an error. The steps fill in the User object, and registration reads it.
 */
package cn.fenretor.funcourse.screen.start;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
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
 * 注册界面：四个步骤（GuideFirst ~ GuideFourthFragment）依次替换 rl_content
 */
public class RegistrationActivity extends FragmentActivity {
	private static final String TAG = "RegistrationActivity";

	//返回结果
	private static final int RESPONSE_CODE_SUCCESS = 0;
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;
	//消息
	private static final int MSG_SMS_EVENT = 0;
	private static final int MSG_REG_RESULT = 1;
	private static final int MSG_NETWORK_ERROR = 2;

	//短信验证服务的应用key（本项目没有）
	private static final String SMS_APP_KEY = "";
	private static final String SMS_APP_SECRET = "";

	/**
	 * Set in onCreate. Because it is static and public, other classes can reach it and it can
	 * outlive this instance.
	 */
	public static FragmentManager fragmentManager;

	public User user = new User();

	/**
	 * 注册过程中填写的用户信息
	 */
	public static class User {
		public String areaCode;//不带'+'
		public String phone;
		public String verCode;
		public String password;
		public String nickname;
		public String sex;
		public String age;
		public String Constellation;
		public String born;
		public String pic;
	}

	//短信验证结果（在后台线程回调）
	private EventHandler eventHandler = new EventHandler() {
		@Override
		public void afterEvent(int event, int result, Object data) {
			DD.d(TAG, "afterEvent(), event: " + event + " result: " + result);
			// The event goes in arg1, the result in arg2 and the SDK data in obj, so the decision
			// is made on the main thread.
			handlerData.obtainMessage(MSG_SMS_EVENT, event, result, data).sendToTarget();
		}
	};

	private Handler handlerData = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case MSG_SMS_EVENT:
				// Any result other than complete is a failure. A failed submit means a wrong code;
				// any other failed event is treated as a failed code request.
				if (msg.arg2 != SMSSDK.RESULT_COMPLETE) {
					if (msg.arg1 == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						Tip.showToast(RegistrationActivity.this, "验证码错误，请重新输入！");
					} else {
						Tip.showToast(RegistrationActivity.this, "获取验证码失败，请稍后重试！");
					}
				} else if (msg.arg1 == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					//验证码已发送：第一步进入第二步（第二步重新发送时留在原处）
					if (fragmentManager.findFragmentById(R.id.rl_content) instanceof GuideFirstFragment) {
						fragmentManager.beginTransaction().replace(R.id.rl_content, new GuideSecondFragment()).commit();
					}
					Tip.showToast(RegistrationActivity.this, "验证码已发送");
				} else if (msg.arg1 == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					//验证码正确：注册
					registerToCorner();
				}
				break;
			case MSG_REG_RESULT:
				switch (msg.arg1) {
				case RESPONSE_CODE_SUCCESS:
					fragmentManager.beginTransaction().replace(R.id.rl_content, new GuideThirdFragment()).commit();
					break;
				case RESPONSE_CODE_AUTH_FAIL:
					Tip.showToast(RegistrationActivity.this, "该手机号已注册，请直接登录！");
					break;
				default:
					Tip.showToast(RegistrationActivity.this, "注册失败，请重新注册！");
					break;
				}
				break;
			case MSG_NETWORK_ERROR:
				Tip.showToast(RegistrationActivity.this, "网络连接有问题，请检查网络！");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration);

		// The event handler is registered before the first step is shown, so the very first code
		// request already has a listener.
		SMSSDK.initSDK(this, SMS_APP_KEY, SMS_APP_SECRET);
		SMSSDK.registerEventHandler(eventHandler);

		fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.rl_content, new GuideFirstFragment()).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the SDK from calling back into this destroyed activity.
		SMSSDK.unregisterEventHandler(eventHandler);
	}

	/**
	 * 联网注册
	 */
	private void registerToCorner() {
		DD.d(TAG, "registerToCorner()");
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					ObjectNode params = HttpUtils.generateObjectNode();
					// The phone and password are read from user when the worker runs, so earlier
					// steps must already have set them.
					params.put("u_phone", user.phone);
					params.put("u_password", user.password);
					URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT, Constant.PATH_REG);
					// Sent as the POST body to the registration path, unlike login, which uses
					// query parameters.
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, HttpUtils.METHOD_POST);
					DD.d(TAG, "result: " + result);
					// A missing status falls back to Constant.STATE_NONE. The handler turns 0 into
					// the third step and 1 into the already-registered message.
					int status = result.path("status").asInt(Constant.STATE_NONE);
					handlerData.obtainMessage(MSG_REG_RESULT, status, 0).sendToTarget();
				} else {
					DD.d(TAG, "is not network connected");
					handlerData.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			}
		});
	}
}
