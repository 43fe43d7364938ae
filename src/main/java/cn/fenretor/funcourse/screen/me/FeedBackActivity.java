/*
 * Collects a feedback message, a contact and a type chosen from a spinner, then posts them with
 * the session id to a feedback endpoint. Submitting first checks both text fields. A background
 * thread then checks the network, sends the request and reports back through a static Handler. The
 * worker stores the response's status field in a static variable before sending its message, and
 * the handler reads that variable to choose between finishing the screen and showing a failure
 * toast. The handler reaches the screen through a static context set in init, so init must run
 * before any message arrives.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;

/**
 * I我模块-反馈界面
 *
 */
public class FeedBackActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "FeedBackActivity";
	private ImageView ivBack;
	private TextView tvSubmit;
	private EditText etContent;
	private EditText etContact;
	
	private Spinner spType;
	/**
	 * Type codes run from 1 to 4, one above the spinner position; the default of 1 matches the
	 * first item.
	 */
	int feedType = 1;
	
	//网络连接状态码
	private static final int RESPONSE_CODE_SUCCESS = 0;
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;
	private static final int RESPONSE_CODE_DATA_ERROR = 5;
	/**
	 * Set in init and used by the static handler to show toasts and to finish this activity.
	 */
	private static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_feed_back);
		init();
		getData();
	}
	
	private void getData()
	{
		String[] typeItems = getResources().getStringArray(R.array.sp_feedback);
		ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item,
				typeItems);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spType.setAdapter(adapterType);
	}
	
	private void init()
	{
		context = this;
		spType = (Spinner) findViewById(R.id.sp_feed_back_type);
		tvSubmit = (TextView) findViewById(R.id.tv_submit);
		etContent = (EditText) findViewById(R.id.et_content);
		etContact = (EditText) findViewById(R.id.et_contact);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvSubmit.setOnClickListener(this);
		ivBack.setOnClickListener(this);

		spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Each position maps to position plus one, for example position 2 gives 3; a
				// position above 3 leaves the previous value.
				switch(position)
				{
				case 0:
					feedType = 1;
					break;
				case 1:
					feedType = 2;
					break;
				case 2:
					feedType = 3;
					break;
				case 3:
					feedType = 4;
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Matches the selected item's text against the four labels in the order of codes 1
				// to 4; text that matches none of them leaves feedType unchanged.
				if(spType.getSelectedItem().toString().equals("公众活动发布资格申请"))
					feedType = 1;
				else if(spType.getSelectedItem().toString().equals("BUG提交"))
					feedType = 2;
				else if(spType.getSelectedItem().toString().equals("功能建议"))
					feedType = 3;
				else if(spType.getSelectedItem().toString().equals("其他"))
					feedType = 4;
			}
		
		});
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.iv_back:
			finish();
			overridePendingTransition(
					R.anim.activity_come_from_left, 
					R.anim.activity_exit_to_right);
			break;
		case R.id.tv_submit:
			if(isComplete())
				feedToCorner();
			break;
		}
	}

	/**
	 * 判断是否完整输入
	 */
	private boolean isComplete()
	{
		// The contact is checked before the content, so with both fields empty only the contact
		// toast appears; any failed check falls through to return false.
		if(TextUtils.isEmpty(etContact.getText().toString()))
			Tip.showToast(this, "请填写联系方式");
		else
		{
			if(TextUtils.isEmpty(etContent.getText().toString()))
				Tip.showToast(this, "请填写反馈的内容");
			else
				return true;
		}
		return false;
	}
	/**
	 * 反馈到官网api
	 */
	private void feedToCorner()
	{
		DD.d(TAG, "updateToCorner");
		ThreadUtils.execute(new Runnable()
		{

			@Override
			public void run()
			{
				if(CommonUtils.isNetWorkConnected(MyApplication.context))
				{
					DD.d(TAG, "is network connected");
					ObjectNode params = HttpUtils.generateObjectNode();
					{
						params.put("sessionid", MyApplication.sessionId);
						params.put("fb_content", etContent.getText().toString().trim());
						params.put("fb_contact", etContact.getText().toString().trim());
						// The type is sent as text, for example 3 becomes "3".
						params.put("fb_type", feedType+"");
						
					}
					URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, "api.vendor.example", Constant.PORT, Constant.PATH_FEEDBACK);
					String method = "POST";
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, method);
					DD.d(TAG, "result: " + result);
					// status is only overwritten for a non-empty response, so an empty one keeps
					// whatever value an earlier submission left.
					if(!"".equals(result.toString()) )
					{
						// A missing status field yields Constant.STATE_NONE.
						status = result.path("status").asInt(Constant.STATE_NONE);
					}
					if(result.toString().equals(""))
					{
						handlerData.sendEmptyMessage(Constant.RESULT_CODE_FAIL);
					}
					else
					{
						// This message only signals that a response arrived; whether the feedback
						// was accepted is decided from status in the handler.
						handlerData.sendEmptyMessage(RESPONSE_CODE_SUCCESS);
					}
				}
				else
				{
					DD.d(TAG, "is not network connected");
					handlerData.sendEmptyMessage(Constant.RESULT_CODE_NETWORK_ERROR);
				}
		
			}
			
		});			
	}
	
	//通讯结束反馈
	private static int status = Constant.STATE_NONE;
	private static Handler handlerData = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			DD.d(TAG, "msg.what: " + msg.what);
			switch(msg.what)
			{
			case RESPONSE_CODE_SUCCESS:
				switch(status)
				{
				// The value 0 serves both as the message code for a received response and as the
				// status meaning success. Only that status closes the screen and shows the success
				// toast.
				case RESPONSE_CODE_SUCCESS:
					((FeedBackActivity)context).finish();
					((FeedBackActivity)context).overridePendingTransition(
							R.anim.activity_come_from_left, 
							R.anim.activity_exit_to_right);
					Tip.showToast(context, "反馈成功，我们会尽快处理。");
					break;
				case RESPONSE_CODE_DATA_ERROR:	
					Tip.showToast(context, "反馈失败，请重试。");
					break;			
				case RESPONSE_CODE_AUTH_FAIL:	
					Tip.showToast(context, "反馈失败，请重试。");
					break;
				default:
					Tip.showToast(context, "反馈失败，请重试。");
				}
				break;
			case Constant.RESULT_CODE_FAIL:
				Tip.showToast(context, "反馈失败，请重试。");
				break;
			case Constant.RESULT_CODE_NETWORK_ERROR:
				Tip.showToast(context, "网络连接有问题，请检查网络！");
				break;
			default:			
			}
		}
	};
}
