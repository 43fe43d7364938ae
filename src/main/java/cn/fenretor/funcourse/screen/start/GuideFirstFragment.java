/*
 * First registration step: collects the phone number and asks the SMS SDK to send a verification
 * code. It writes the area code and phone into the User object owned by the hosting
 * RegistrationActivity. That activity's SMS event handler moves on to the next step once the code
 * has been sent.
 */
package cn.fenretor.funcourse.screen.start;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.DD;
import cn.smssdk.SMSSDK;

public class GuideFirstFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "GuideFirstFragment";

	private View vPage;
	private ImageView ivFirstBack;
	private ImageView ivFirstNext;
	private TextView tvFirstCode;
	private EditText etFirstPhone;

	private RegistrationActivity.User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DD.d(TAG, "onCreateView()");
		vPage = inflater.inflate(R.layout.activity_registration_first, container, false);
		// The cast ties this fragment to RegistrationActivity. The User object is shared with the
		// other steps through that activity's field.
		user = ((RegistrationActivity)getActivity()).user;
		init();
		return vPage;
	}

	private void init() {
		ivFirstBack = (ImageView) vPage.findViewById(R.id.iv_reg_first_back);
		ivFirstNext = (ImageView) vPage.findViewById(R.id.iv_reg_first_next);
		tvFirstCode = (TextView) vPage.findViewById(R.id.tv_reg_first_code);
		etFirstPhone = (EditText) vPage.findViewById(R.id.et_reg_first_phone);

		// Refills a number entered earlier when this step's view is rebuilt.
		if (user.phone != null) {
			etFirstPhone.setText(user.phone);
		}

		ivFirstBack.setOnClickListener(this);
		ivFirstNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_reg_first_back:
			// Back ends the whole registration activity, not just this step.
			getActivity().finish();
			break;
		case R.id.iv_reg_first_next:
			String phone = etFirstPhone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(getActivity(), "请填写手机号", Toast.LENGTH_LONG).show();
				break;
			}
			// The label's '+' is dropped, so "+86" is stored as "86", the form User.areaCode
			// expects.
			user.areaCode = tvFirstCode.getText().toString().replace("+", "").trim();
			user.phone = phone;
			DD.d(TAG, user.areaCode + " " + user.phone);
			SMSSDK.getVerificationCode(user.areaCode, user.phone);
			break;
		}
	}
}
