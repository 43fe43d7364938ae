/*
 * Searches for a user by phone number or nickname and sends a friend request to a chosen result. A
 * search strips spaces from the input, classifies it with a phone-number pattern, clears the
 * result list and queries the server on a worker thread. A nickname hit is followed by a second
 * lookup by the phone number it returns. The worker threads touch no views: they post codes and
 * the found user to a static handler, which reaches the activity through the static context set in
 * init and then refreshes the list or shows a toast. Tapping a result's add button sends a contact
 * request for its account on another worker thread.
 */
package cn.fenretor.funcourse.screen.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.AddContactAdapter;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddFriendActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AddFriendActivity";

	/**
	 * Message codes the worker threads post to handler, and handleMessage switches on these
	 * values.
	 */
	private static final int NETWORK_ERROR = 0;
	private static final int GET_USER_INFO_SUCCESS = 1;
	private static final int GET_USER_INFO_FAIL = 2;
	private static final int GET_USER_INFO_FAIL_NO_PHONE = 3;
	private static final int ADD_CONTACT_SUCCESS = 4;
	private static final int ADD_CONTACT_FAIL = 5;

	/**
	 * Values getSearchContentType returns. They are kept in flagSearchType so the worker thread
	 * can pick the endpoint and the parameter name; the field is 0 before the first search.
	 */
	private static final int SEARCH_CONTENT_TYPE_PHONE = 1;
	private static final int SEARCH_CONTENT_TYPE_NICKNAME = 2;

	private int flagSearchType = 0;

	/**
	 * Set in init to the current instance. The static handler casts it back to AddFriendActivity,
	 * so it must be set before any message arrives.
	 */
	private static Context context;

	private ImageView ivBack;
	private EditText etSearchContent;
	private Button btnSearch;
	private ListView lvContent;

	/**
	 * Backing list shared with AddContactAdapter. It changes only on the main thread: each search
	 * clears it and handler appends the found user.
	 */
	private ArrayList<UserInfo> listUserInfo = new ArrayList<AddFriendActivity.UserInfo>();

	private AddContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagecenter_add_friend);
		init();
	}

	private void init() {
		context = this;

		ivBack = (ImageView) findViewById(R.id.iv_back);
		etSearchContent = (EditText) findViewById(R.id.et_search_content);
		btnSearch = (Button) findViewById(R.id.btn_search);
		lvContent = (ListView) findViewById(R.id.lv_content);

		ivBack.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		case R.id.btn_search:
			searchContact();
			break;
		default:
			// clicks from the add buttons in the result list carry the account in their view holder
			AddContactAdapter.ViewHolder holder = (AddContactAdapter.ViewHolder) v.getTag();
			String account = holder.account;
			DD.d(TAG, "case AddContactAdapter -> account: " + account);
			addContact(account);
			break;
		}
	}

	/**
	 * Bound to the looper of the thread that initializes the class, which is the main thread that
	 * creates the activity, so list changes and toasts happen there.
	 */
	private static final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case NETWORK_ERROR:
				Tip.showToast(context, "网络连接有问题");
				break;
			case GET_USER_INFO_SUCCESS:
				// The found user joins the adapter's list here, on the main thread.
				((AddFriendActivity) context).listUserInfo.add((UserInfo) msg.obj);
				((AddFriendActivity) context).onQueryUserInfoComplete(GET_USER_INFO_SUCCESS);
				break;
			case GET_USER_INFO_FAIL:
				((AddFriendActivity) context).onQueryUserInfoComplete(GET_USER_INFO_FAIL);
				break;
			case GET_USER_INFO_FAIL_NO_PHONE:
				((AddFriendActivity) context).onQueryUserInfoComplete(GET_USER_INFO_FAIL_NO_PHONE);
				break;
			case ADD_CONTACT_SUCCESS:
				Tip.showToast(context, "正在请求添加好友");
				break;
			case ADD_CONTACT_FAIL:
				Tip.showToast(context, "添加好友失败");
				break;
			}
		};
	};

	/**
	 * The adapter is created on the first completed query and only notified afterwards, because it
	 * holds listUserInfo itself. A failed query still refreshes the list, so the list cleared in
	 * queryUserInfoFromServer is redrawn before the toast names the failure.
	 */
	private void onQueryUserInfoComplete(int querystate) {
		DD.d(TAG, "onQueryUserInfoComplete() -> listUserInfo.size(): " + listUserInfo.size());
		if (adapter == null) {
			adapter = new AddContactAdapter(context, listUserInfo, this);
			lvContent.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		if (querystate == GET_USER_INFO_SUCCESS) {
		} else if (querystate == GET_USER_INFO_FAIL) {
			Tip.showToast(context, "查询不到该用户");
		} else if (querystate == GET_USER_INFO_FAIL_NO_PHONE) {
			Tip.showToast(context, "查询不到该用户的手机号");
		}
	}

	private void searchContact() {
		DD.d(TAG, "searchContact()");

		String content = etSearchContent.getText().toString();
		if (TextUtils.isEmpty(content)) {
			Tip.showToast(context, "手机号或昵称不能为空");
		} else {
			// Every space is removed, so "138 1234 5678" becomes "13812345678" and can match the
			// phone pattern. Input made only of spaces passes the empty check and is searched as
			// an empty nickname.
			String finalcontent = content.replaceAll(" ", "");
			queryUserInfoFromServer(finalcontent);
		}
	}

	private void queryUserInfoFromServer(String content) {
		DD.d(TAG, "getUserInfoFromServer()");
		// Kept in a field rather than passed in, and the runnable below reads that field to choose
		// the endpoint.
		flagSearchType = getSearchContentType(content);
		DD.d(TAG, "queryUserInfoFromServer() -> flagSearchType: " + flagSearchType);

		// Cleared on the calling thread, with the adapter told, before the result is added to it,
		// so each search shows at most the one user it finds.
		listUserInfo.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					DD.d(TAG, "is network connected");
					String path = null;
					// Only one of the two parameters goes into the query, and flagSearchType
					// chooses which.
					ObjectNode params = HttpUtils.generateObjectNode();
					if (flagSearchType == SEARCH_CONTENT_TYPE_PHONE) {
						path = Constant.PATH_ADD_CONTACT_BY_PHONE;
						params.put("u_phone", content);
					} else if (flagSearchType == SEARCH_CONTENT_TYPE_NICKNAME) {
						path = Constant.PATH_ADD_CONTACT_BY_NICKNAME;
						params.put("u_nickname", content);
					}
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.course-service.example", Constant.PORT, path, params);
					String method = "GET";
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, method);
					DD.d(TAG, "result: " + result);
					// Status 1 means not found, and so does a missing field (a failed request). Any
					// other status is read as a hit.
					if (result.path("status").asInt(1) == 1) {
						handler.sendEmptyMessage(GET_USER_INFO_FAIL);
					} else {
						// A phone search already returns the full profile, read from the nested
						// "nikename" object. The account is set to the phone number, the value
						// addContact later receives.
						if (flagSearchType == SEARCH_CONTENT_TYPE_PHONE) {
							UserInfo userInfo = new UserInfo();
							userInfo.nickname = result.path("nikename").path("u_nickname").asText();
							userInfo.signature = result.path("nikename").path("u_signature").asText();
							userInfo.headportrait = result.path("nikename").path("u_face_pic").asText();
							userInfo.account = result.path("nikename").path("u_phone").asText();
							handler.obtainMessage(GET_USER_INFO_SUCCESS, userInfo).sendToTarget();
						} else {
							// a nickname search only yields the phone, so look the user up again by phone
							String phone = result.path("nikename").path("u_phone").asText();
							// The second request uses the phone endpoint. If it fails, the
							// nickname matched but no profile was found for its phone, so a
							// separate failure code is sent.
							path = Constant.PATH_ADD_CONTACT_BY_PHONE;
							params = HttpUtils.generateObjectNode();
							params.put("u_phone", phone);
							url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.course-service.example", Constant.PORT, path, params);
							result = HttpUtils.sendHttpRequest(url, null, null, "GET");
							if (result.path("status").asInt(1) == 1) {
								handler.sendEmptyMessage(GET_USER_INFO_FAIL_NO_PHONE);
							} else {
								UserInfo userInfo = new UserInfo();
								userInfo.nickname = result.path("nikename").path("u_nickname").asText();
								userInfo.signature = result.path("nikename").path("u_signature").asText();
								userInfo.headportrait = result.path("nikename").path("u_face_pic").asText();
								userInfo.account = result.path("nikename").path("u_phone").asText();
								handler.obtainMessage(GET_USER_INFO_SUCCESS, userInfo).sendToTarget();
							}
						}
					}
				} else {
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * The pattern matches exactly 11 digits: a leading 1, one of the listed two-digit prefixes,
	 * then 8 digits. For "13812345678", "38" fits 3[4-9] and the phone type is returned.
	 * "13012345678" fails on "30" and is treated as a nickname, as is any text containing
	 * non-digits.
	 */
	private int getSearchContentType(String content) {
		DD.d(TAG, "getSearchContentType()");

		Pattern pattern = Pattern.compile("^1(3[4-9]|47|5[012789]|8[78]|82)\\d{8}$");
		Matcher matcher = pattern.matcher(content);
		if (matcher.matches())
			return SEARCH_CONTENT_TYPE_PHONE;
		return SEARCH_CONTENT_TYPE_NICKNAME;
	}

	/**
	 * Null or empty accounts are ignored. ADD_CONTACT_SUCCESS is posted once addContact returns
	 * without throwing, so it reports a request that was sent, not one that was accepted.
	 */
	private void addContact(String account) {
		DD.d(TAG, "addContact() -> account: " + account);
		if (account != null && !account.equals("")) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					if (CommonUtils.isNetWorkConnected(context)) {
						try {
							EMContactManager.getInstance().addContact(account, "加个好友呗");
							handler.sendEmptyMessage(ADD_CONTACT_SUCCESS);
						} catch (EaseMobException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(ADD_CONTACT_FAIL);
						}
					} else {
						handler.sendEmptyMessage(NETWORK_ERROR);
					}
				}
			});
		}
	}

	/**
	 * Row data for AddContactAdapter, filled from the server's profile fields. The account field
	 * holds the phone number.
	 */
	public class UserInfo {
		public String nickname;
		public String headportrait;
		public String signature;
		public String account;
	}
}
