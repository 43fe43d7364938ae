/*
 * Runs the third step of registration. It collects a nickname, a sex and a birth date into the
 * user object shared with RegistrationActivity, and derives an age and a zodiac sign from the
 * picked date. "Next" checks the input, saves it and moves to GuideFourthFragment; "last" goes
 * back to GuideSecondFragment. Creating the view also starts a background login with the user's
 * phone and password. The worker thread stores the returned status and session id in static fields
 * and posts a result code to a static handler.
 */
package cn.fenretor.funcourse.screen.start;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.TimeUtils;
import cn.fenretor.funcourse.util.Tip;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;
import java.util.Calendar;

public class GuideThirdFragment extends Fragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

	private static final String TAG = "GuideThirdFragment";

	/**
	 * Root of the inflated layout. init and onClick find their child views through it, so
	 * onCreateView must set it before calling init.
	 */
	private View vPage;
	private InputMethodManager inputMethodManager;
	/**
	 * Static so the static handler can show toasts; each call to init replaces it with the current
	 * activity.
	 */
	private static Context context;
	/**
	 * Shared with RegistrationActivity. The login reads phone and password from it, and this step
	 * writes nickname, sex, age, Constellation and born into it.
	 */
	private RegistrationActivity.User user;
	private RelativeLayout rlThirdAge;
	private ImageView ivThirdLast, ivThirdNext;
	private EditText etThirdNickname;
	private RadioGroup rgThirdSex;
	private DatePicker dpThirdBorn;
	private TextView tvThirdAge;
	private TextView tvThirdConstellation;
	private static final int RESPONSE_CODE_AUTH_FAIL = 1;

	/**
	 * Codes the worker thread posts to handler. The RESPONSE_ codes instead describe the server's
	 * "status" field.
	 */
	private static final int RESULT_CODE_SUCCESS = 0;
	private static final int RESULT_CODE_AUTH_FAIL = 1;
	private static final int RESULT_CODE_NETWORK_ERROR = 2;

	private static final int RESPONSE_CODE_SUCCESS = 0;
	private static final int RESPONSE_CODE_DATA_ERROR = 5;
	/**
	 * Written on the worker thread from the response and read by handler.
	 */
	private static int status = Constant.STATE_NONE;

	static String sessionId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");

		vPage = inflater.inflate(R.layout.activity_registration_third,
				container, false);

		// Must come before init and getAge, because getAge writes user.born straight away.
		user = ((RegistrationActivity) getActivity()).user;
		init();
		loginToCorner();
		getAge();
		return vPage;
	}

	private void init() {
		context = getActivity();

		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		ivThirdLast = (ImageView) vPage.findViewById(R.id.iv_reg_third_last);
		ivThirdNext = (ImageView) vPage.findViewById(R.id.iv_reg_third_next);
		etThirdNickname = (EditText) vPage
				.findViewById(R.id.et_reg_third_nickname);
		rgThirdSex = (RadioGroup) vPage.findViewById(R.id.rg_reg_third_sex);
		tvThirdAge = (TextView) vPage.findViewById(R.id.tv_reg_third_age);
		tvThirdConstellation = (TextView) vPage
				.findViewById(R.id.tv_reg_third_constellation);
		dpThirdBorn = (DatePicker) vPage.findViewById(R.id.dp_reg_third_born);
		rlThirdAge = (RelativeLayout) vPage.findViewById(R.id.rl_reg_third_age);

		rlThirdAge.setOnClickListener(this);
		ivThirdLast.setOnClickListener(this);
		ivThirdNext.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_reg_third_last:
			// switch fragment
			RegistrationActivity.fragmentManager.beginTransaction()
					.replace(R.id.rl_content, new GuideSecondFragment())
					.commit();
			break;

		case R.id.iv_reg_third_next:
			// check
			if (etThirdNickname.length() < 1) {
				Toast.makeText(getActivity(), "请填写昵称", Toast.LENGTH_LONG).show();
				break;
			} else if (tvThirdAge.getText().toString().equals("不合法年龄")) {
				Toast.makeText(getActivity(), "请填写合法年龄", Toast.LENGTH_LONG)
						.show();
				break;
			}

			// save data
			user.nickname = etThirdNickname.getText().toString().trim();
			// The sex is saved as the label text of the checked radio button.
			user.sex = ((RadioButton) vPage.findViewById(rgThirdSex
					.getCheckedRadioButtonId())).getText().toString().trim();
			// Age and sign are read back from the displayed text, so they hold whatever the date
			// listener last showed.
			user.age = tvThirdAge.getText().toString().trim();
			user.Constellation = tvThirdConstellation.getText().toString()
					.trim();

			// switch fragment
			RegistrationActivity.fragmentManager.beginTransaction()
					.replace(R.id.rl_content, new GuideFourthFragment())
					.commit();
			break;

		case R.id.rl_reg_third_age:
			hideSoftKeyboard();
			break;
		}
	}

	private void hideSoftKeyboard() {
		// hide soft-keyboard
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getActivity().getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * month is 1-based. arr[month-1] is the day a new sign starts in that month; before it the
	 * previous sign applies. For example, month 3 and day 25 gives 25 >= 21, so index 3. Month 1
	 * and day 15 gives 15 < 20, so index 0. The last entry repeats the first, so late December
	 * maps to the same sign as early January.
	 */
	private String getAstro(int month, int day) {
		String[] astro = new String[] { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座",
				"双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };
		int[] arr = new int[] { 20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22 };// 两个星座分割日
		int index = month;
		// 所查询日期在分割日之前，索引位置往前移
		if (day < arr[month - 1]) {
			index = index - 1;
		}
		// 返回索引指向的星座string
		return astro[index];
	}

	/**
	 * Starts at January 1 twenty years back, so the initial age of 20 and the first sign already
	 * match the picker.
	 */
	@SuppressWarnings("deprecation")
	private void getAge() {
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so systemmouth adds one.
		int mouth = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		final int systemyear = year;
		final int systemmouth = mouth + 1;
		final int systemday = day;

		tvThirdAge.setText(20 + "");
		user.born = TimeUtils.getTime((year - 20) + "年1月1日 00:00:00");
		tvThirdConstellation.setText("摩羯座");
		dpThirdBorn.init(year - 20, 0, 1, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Starts one year low and adds one once this year's birthday has come. For
				// example, with today in month 6 on day 10 of year Y, a birth date of Y-20, month
				// 6, day 11 stays at 19, and day 10 gives 20.
				int age = systemyear - year - 1;
				if (systemmouth - (monthOfYear + 1) > 0) {
					age += 1;
				} else if (systemmouth - (monthOfYear + 1) == 0
						&& systemday - dayOfMonth >= 0) {
					age += 1;
				}

				// Any date after today comes out negative; user.born then keeps its previous
				// value.
				if (age < 0) {
					tvThirdAge.setText("不合法年龄");
					tvThirdConstellation.setText("");
				} else {
					tvThirdAge.setText(age + "");
					user.born = TimeUtils.getTime(year + "年" + (monthOfYear + 1) + "月"
							+ dayOfMonth + "日 " + "00:00:00");
					System.out.println(user.born);
					tvThirdConstellation.setText(getAstro(monthOfYear + 1,
							dayOfMonth));
				}
			}
		});
	}

	/**
	 * The picker reports changes to the anonymous listener passed in getAge; this method only
	 * logs.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		DD.d(TAG, "onDateChanged(), year: " + year + " month: " + monthOfYear + " day: " + dayOfMonth);

	}

	private void loginToCorner() {
		// Network work runs on a ThreadUtils worker, and results go back through handler.
		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {
				boolean isNetworkConnected = CommonUtils.isNetWorkConnected(MyApplication.context);
				if (isNetworkConnected) { // 联网
					DD.d(TAG, "is network connected");
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("u_phone", user.phone);
					params.put("u_password", user.password);
					// Phone and password are sent as URL parameters of a GET request built by
					// HttpUtils.
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS,
							"api.learning-server.example", Constant.PORT,
							Constant.PATH_LOGIN, params);
					String method = "GET";
					ObjectNode result = HttpUtils.sendHttpRequest(url, null,
							null, method);
					DD.d(TAG, "result received");
					// When the response text is empty, status keeps its earlier value, which
					// starts as STATE_NONE.
					if(!"".equals(result.toString())){
						
						status = result.path("status").asInt();
					}

					// Jackson's path returns a missing node rather than null, so a missing
					// "sessionid" gives empty text.
					sessionId = result.path("sessionid").asText();
					MyApplication.sessionId = sessionId;
					DD.d(TAG, "sessionId received");
					// An empty response posts the auth-failure code; any other response posts
					// success.
					if (result.toString().equals("")) {
						handler.sendEmptyMessage(RESULT_CODE_AUTH_FAIL);
					} else {
						handler.sendEmptyMessage(RESULT_CODE_SUCCESS);
					}

				} else { // 无网络
					DD.d(TAG, "is not network connected");
					handler.sendEmptyMessage(RESULT_CODE_NETWORK_ERROR);
				}
			}

		});

	}

	/**
	 * Handles codes posted by the worker. Only the network error code leads to a visible toast.
	 */
	private static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {

			case RESULT_CODE_SUCCESS:
				switch (status) {

				default:
					break;
				
				}

				break;
			case RESULT_CODE_NETWORK_ERROR:
				// Uses the static context from the most recent init.
				Tip.showToast(context, "网络连接有问题，请检查网络！");
				break;
			default:
				break;

			}

		};
	};

}
