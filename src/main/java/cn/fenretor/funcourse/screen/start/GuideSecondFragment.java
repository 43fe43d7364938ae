/*
 * Runs the registration step that checks the SMS code: it shows the phone number from the shared
 * user record and starts a 60-second resend countdown as soon as its view is created. On Next it
 * validates the code and password before handing the code to SMSSDK for verification. The resend
 * button requests a new code and restarts the countdown, and MyCount's ticks disable the button
 * until its finish enables it again.
 */
package cn.fenretor.funcourse.screen.start;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.DD;
import cn.smssdk.SMSSDK;

public class GuideSecondFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "GuideSecondFragment";

	private View vPage;
	private Button btnSecondAgain;
	private ImageView ivSecondNext;
	private ImageView ivSecondLast;
	private EditText etSecondCode;
	private EditText etSecondPassword;
	private TextView tvSecondPhone;

	
	private RegistrationActivity.User user;
	
    /**
     * 60000 ms in total with a tick every 1000 ms, so the resend button stays disabled for about a
     * minute after the view appears or after each resend.
     */
    private MyCount myCount = new MyCount(60000, 1000);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DD.d(TAG, "onCreateView()");
		vPage = inflater.inflate(R.layout.activity_registration_second, container, false);
		user = ((RegistrationActivity)getActivity()).user;
		init();
		// Starting here locks the resend button from the moment the page appears.
		myCount.start();
		return vPage;
	}

	private void init() {
		
		ivSecondLast = (ImageView) vPage.findViewById(R.id.iv_reg_second_last);
		ivSecondNext = (ImageView) vPage.findViewById(R.id.iv_reg_second_next);
		etSecondCode = (EditText) vPage.findViewById(R.id.et_reg_second_code);
		etSecondPassword = (EditText) vPage.findViewById(R.id.et_reg_second_password);
		tvSecondPhone = (TextView) vPage.findViewById(R.id.tv_reg_second_phone);
		btnSecondAgain = (Button) vPage.findViewById(R.id.btn_reg_second_again);
		
		tvSecondPhone.setText("+" + user.areaCode + " " + user.phone);
		
		btnSecondAgain.setOnClickListener(this);
		ivSecondLast.setOnClickListener(this);
		ivSecondNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reg_second_again:
			// Requests a new SMS code for the same area code and phone, then restarts the
			// countdown, whose first tick disables the button again.
			SMSSDK.getVerificationCode(user.areaCode, user.phone);
			myCount.start();
			break;
		case R.id.iv_reg_second_last:
			RegistrationActivity.fragmentManager.beginTransaction().replace(R.id.rl_content, new GuideFirstFragment()).commit();
			break;
		case R.id.iv_reg_second_next:
			// Only when both checks pass are the trimmed code and password stored in the user
			// record and the code submitted.
			if(checkPassword()){
				user.verCode = etSecondCode.getText().toString().trim();
				DD.d(TAG, user.areaCode + " " + user.phone);
				SMSSDK.submitVerificationCode(user.areaCode, user.phone, user.verCode);
			}
			break;
		}
	}

	/**
	 * Checks both fields and shows a toast for each failure, so an empty code and a short password
	 * give two toasts; user.password is written only when the trimmed password has at least six
	 * characters, e.g. "abc12 " trims to five characters and is rejected.
	 */
	private boolean checkPassword() {
		boolean flag = true;
		String password = etSecondPassword.getText().toString().trim();
		String verCode = etSecondCode.getText().toString().trim();
		if(TextUtils.isEmpty(verCode)){
			flag = false;
			Toast.makeText(getActivity(), "请填写验证码", 1).show();
		}
		if(password.length() < 6){
			flag = false;
			Toast.makeText(getActivity(), "密码长度不足6位", 1).show();
		}else{
			user.password = password;
		}
		return flag;
	}

    /**
     * Drives the resend button state; in onTick, with 59800 ms left, integer division shows 59
     * seconds.
     */
    private class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
        	btnSecondAgain.setBackgroundResource(R.drawable.btn_enable);
        	btnSecondAgain.setClickable(true);
        	btnSecondAgain.setText("重新发送验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
        	btnSecondAgain.setBackgroundResource(R.drawable.btn_disenable);
        	btnSecondAgain.setClickable(false);
        	btnSecondAgain.setText("重新发送验证码(" + millisUntilFinished / 1000 + "秒)...");
        }
    }
}
