/*
 * Lets the signed-in user change their password or jump to password recovery. A tap on the confirm
 * button checks the three fields on the UI thread. A task handed to ThreadUtils then sends the
 * session id and the trimmed old and new passwords as a GET query. It stores the reply's status in
 * a static field and posts a code to the static handler, which turns that code and status into a
 * toast or a move to the login screen. The static context and status fields are shared between the
 * activity instance and that handler.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;

/**
 * 修改密码界面
 */
public class UpdatePasswordActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "UpdatePasswordActivity";
	
	//返回结果
	private static final int RESPONSE_CODE_SUCCESS = 0;
	/**
	 * Status values sent by the server and matched against status in the handler; 0 also serves as
	 * the message code meaning a non-empty reply arrived.
	 */
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;
	private static final int RESPONSE_CODE_DATA_ERROR = 5;

	//控件
	private EditText etUpdatePwdOld;//旧密码文本输入框
	private EditText etUpdatePwdNew;//新密码文本输入框
	private EditText etUpdatePwdConfirm;//新密码确认输入框
	private ImageView ivUpdatePwdBack;//返回
	private Button btnUpdarePwdOk;//确定
	private TextView tvUpdateForget;//忘记密码
	
	/**
	 * Set in init to the current instance; the static handler uses it for toasts, for starting the
	 * login screen and for the transition cast, so it refers to the most recently created screen.
	 */
	private static Context context;
	
	/**
	 * Holds the status from the last non-empty reply, starting as Constant.STATE_NONE; it is not
	 * reset between requests, but an empty reply posts RESULT_CODE_FAIL, so the old value is not
	 * read in that case.
	 */
	private static int status = Constant.STATE_NONE;
	
	//请求返回数据处理
	private static Handler handlerData = new Handler(){
				
		// For code 0 the outcome depends on status: 0 opens the login screen with a right-to-left
		// slide and a success toast, while 1, 5 or any other value give the same wrong-password
		// toast. An empty reply and a missing network each get their own toast, and any other code
		// is ignored.
		public void handleMessage(android.os.Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case RESPONSE_CODE_SUCCESS:
				switch (status) {
				case RESPONSE_CODE_SUCCESS:
					Intent intent = new Intent();
					//设置Intent对象要启动的Activity
					intent.setClass(context, LoginActivity.class);
					//通过Intent对象启动Activity
					context.startActivity(intent);
					//设置打开关闭动画
					((UpdatePasswordActivity)context).overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
					Tip.showToast(context, "修改密码成功！请重新登录。");
					break;
				case RESPONSE_CODE_AUTH_FAIL:
					Tip.showToast(context, "修改密码失败，请检查您输入的密码是否正确！");
					break;
				case RESPONSE_CODE_DATA_ERROR:
					Tip.showToast(context, "修改密码失败，请检查您输入的密码是否正确！");
					break;
				default:
					Tip.showToast(context, "修改密码失败，请检查您输入的密码是否正确！");
					break;
				}
				break;
			case Constant.RESULT_CODE_FAIL://返回结果为空
				Tip.showToast(context, "修改密码失败，请重新获取验证码！");
				break;
			case Constant.RESULT_CODE_NETWORK_ERROR://网络有问题，当网络出问题时返回这个
				Tip.showToast(context, "网络连接有问题，请检查网络！");
				break;
			}
		};
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_setting_update_pwd);
		
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		// Must run before any click or request, because the static handler and every toast read
		// context.
		context = UpdatePasswordActivity.this;
		//得到按控件
		etUpdatePwdOld = (EditText) findViewById(R.id.et_setting_update_pwd_old);
		etUpdatePwdNew = (EditText) findViewById(R.id.et_setting_update_pwd_new);
		etUpdatePwdConfirm = (EditText) findViewById(R.id.et_setting_update_pwd_confirm);
		ivUpdatePwdBack = (ImageView)findViewById(R.id.iv_setting_update_pwd_back);
		btnUpdarePwdOk = (Button) findViewById(R.id.btn_setting_update_pwd_ok);
		tvUpdateForget = (TextView)findViewById(R.id.tv_setting_uodate_pwd_forget);
		//设置点击事件监听
		tvUpdateForget.setOnClickListener(this);
		ivUpdatePwdBack.setOnClickListener(this);
		btnUpdarePwdOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_setting_update_pwd_back://返回
			this.finish();
			//设置打开关闭动画
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		case R.id.btn_setting_update_pwd_ok://修改密码
			//判断输入框是否有信息
			if(TextUtils.isEmpty(etUpdatePwdOld.getText())){
				Tip.showToast(context, "旧的密码不可为空");
			}
			//判断新的密码是否少于6位
			else if(etUpdatePwdNew.getText().toString().trim().length()<6){
				Tip.showToast(context, "新的密码不可以少于6位");
			}
			//判断两次密码输入是否一致
			else if(!etUpdatePwdNew.getText().toString().equals(etUpdatePwdConfirm.getText().toString())){
				Tip.showToast(context, "两次密码输入不一致");
			}
			//修改
			else {
				updatePwd();
			}
			
			break;
		case R.id.tv_setting_uodate_pwd_forget://忘记密码
			// The forget-password link does not open the recovery screen directly; it first asks
			// for confirmation.
			sendMsg();
			break;
		}
		
	}
	
	private void sendMsg(){
		// Area code and phone come from the shared user entity and are only shown in the dialog;
		// ForgetPasswordActivity is opened without extras.
		String areaCode = MyApplication.userEntity.areaCode;
		String phoneNum = MyApplication.userEntity.phone;
		//确认发送信息对话框
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("忘记密码").setMessage("您确定发送信息至您的手机号: +" + areaCode + " " + phoneNum)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 跳转到忘记密码界面
						Intent intent = new Intent();
						// 设置Intent对象要启动的Activity
						intent.setClass(getApplicationContext(), ForgetPasswordActivity.class);
						// 通过Intent对象启动Activity
						startActivity(intent);
						// 设置打开关闭动画
						overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
					}//onClick
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).create();
		// 显示对话框
		alertDialog.show();
	}

	/**
	 * 修改密码
	 */
	private void updatePwd() {
		// Only delegates to the request, since onClick has already checked the input.
		updateToCorner();
	}
	
	
	/**
	 * 联网请求
	 */
	private void updateToCorner(){
		DD.d(TAG, "updateToCorner");
		// The request runs off the UI thread; the field texts are read inside the task, so the
		// values sent are those present when it runs.
		ThreadUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				//判断网络是否可用
				if(CommonUtils.isNetWorkConnected(MyApplication.context)){
					DD.d(TAG, "is network connected");
					
					//返回结果
					ObjectNode result;
					// The server takes the session id, the new password and the old one under
					// these names, all placed in the query string of a GET over HTTPS.
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					params.put("newpassword", etUpdatePwdNew.getText().toString().trim());
					params.put("u_password", etUpdatePwdOld.getText().toString().trim());

					//请求的资源路径
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS,
							"api.server.example", Constant.PORT, Constant.PATH_UPDATE_PWD,
							params);
					String requestMethod = "GET";
					// 请求返回数据
					result = HttpUtils.sendHttpRequest(url,
							null, null, requestMethod);
					DD.d(TAG, "result: " + result);
					//解析请求数据
					if (!"".equals(result.toString())) {
						// If the reply has no status field, path and asInt fall back to
						// Constant.STATE_NONE.
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					//发送Msg
					if(result.toString().equals("")){
						handlerData.sendEmptyMessage(Constant.RESULT_CODE_FAIL);
					}else{
						handlerData.sendEmptyMessage(RESPONSE_CODE_SUCCESS);
					}
				}else {
					DD.d(TAG, "is not network connected");
					//没有网络
					handlerData.sendEmptyMessage(Constant.RESULT_CODE_NETWORK_ERROR);
				}

				
			}
		});
	}
	
	
}
