/*
 * Lets the user edit the profile held in MyApplication.userEntity (nickname, sex, age,
 * constellation, signature) and send it to the server. onCreate runs init to bind views and
 * listeners, then setUserInfo fills them from userEntity. Tapping the age row opens a date picker,
 * whose listener derives age, birth timestamp and constellation from the picked date. The OK
 * button validates with check, writes the fields into userEntity and calls updateToCorner, which
 * posts them from a runnable. The runnable reports back through a static handler that reaches the
 * screen through the static context field.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * @Description: 个人信息修改界面
 */
public class PersonalInfoUpdateActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AddLCourseActivity";
    private static final int DATE_DIALOG_ID = 0;
    /**
     * Set in init to the current instance; the static handler uses it for toasts and to close the
     * screen, so it must be assigned before any message arrives.
     */
    private static Context context;

    /**
     * Message codes the handler switches on; each request from updateToCorner sends exactly one of
     * them.
     */
    private static final int NETWORK_ERROR = 0;
    private static final int API_RESULT_SUCCESS = 1;
    private static final int API_RESULT_FAIL = 2;

    private ImageView ivInfoUpdateBack;
    private TextView tvInfoUpdateOk;
    private EditText etInfoUpdateName;
    private EditText etInfoUpdateSignature;
    private TextView tvInfoUpdateAge;
    private TextView tvInfoUpdateConstellation;
    private RadioGroup rgInfoUpdateSex;
    private RelativeLayout rlInfoUpdateAge;


    /**
     * Created once when the class loads, with the default constructor, so it dispatches on that
     * thread's Looper and always acts on whichever activity context last pointed to.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DD.d(TAG, "msg.what: " + msg.what);
            switch (msg.what) {
                case NETWORK_ERROR:
                    Tip.showToast(context, "网络连接有问题，请检查网络！");
                    break;

                // Hands result code 44 back to the caller and closes with the same slide animation
                // as the back button before showing the toast.
                case API_RESULT_SUCCESS:
                    ((PersonalInfoUpdateActivity)context).setResult(44);
                    ((PersonalInfoUpdateActivity)context).finish();
                    ((PersonalInfoUpdateActivity)context).overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
                    Tip.showToast(context, "修改个人资料成功");
                    break;

                case API_RESULT_FAIL:
                    Tip.showToast(context, "修改个人资料失败");
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_personal_info_update);
        // init must come first because setUserInfo writes into the views that init looks up.
        init();
        setUserInfo();
    }

    /**
     * @Description: 设置用户信息
     */
    private void setUserInfo() {
        etInfoUpdateName.setText(MyApplication.userEntity.nickname);
        // Any value other than the male label, null included, checks the female button, so one
        // button is always checked when onClick and updateToCorner look up the checked id.
        if ("男".equals(MyApplication.userEntity.sex)) {
            rgInfoUpdateSex.check(R.id.rb_personal_info_update_male);
        } else {
            rgInfoUpdateSex.check(R.id.rb_personal_info_update_female);
        }
        /** 判断年龄是否已填写 */
        if (MyApplication.userEntity.age == 0) {
            tvInfoUpdateAge.setText("0");
        } else {
            tvInfoUpdateAge.setText(String.valueOf(MyApplication.userEntity.age));
        }
        tvInfoUpdateConstellation.setText(MyApplication.userEntity.constellation);
        etInfoUpdateSignature.setText(MyApplication.userEntity.signature);
    }

    /**
     * @Description: 初始化控件，并设置监听器
     */
    private void init() {
        // Stored statically so the handler, which holds no activity reference of its own, can
        // reach this screen.
        context = this;
        etInfoUpdateName = (EditText) findViewById(R.id.et_personal_info_update_nickname);
        etInfoUpdateSignature = (EditText) findViewById(R.id.et_personal_info_update_signature);
        rgInfoUpdateSex = (RadioGroup) findViewById(R.id.rg_personal_info_update_sex);
        tvInfoUpdateAge = (TextView) findViewById(R.id.tv_personal_info_update_age);
        tvInfoUpdateConstellation = (TextView) findViewById(R.id.tv_personal_info_update_constellation);
        ivInfoUpdateBack = (ImageView) findViewById(R.id.iv_personal_info_update_back);
        tvInfoUpdateOk = (TextView) findViewById(R.id.tv_personal_info_update_ok);
        rlInfoUpdateAge = (RelativeLayout) findViewById(R.id.rl_personal_info_update_age);
        ivInfoUpdateBack.setOnClickListener(this);
        tvInfoUpdateOk.setOnClickListener(this);
        rlInfoUpdateAge.setOnClickListener(this);
    }

    /**
     * 设置点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_personal_info_update_back:
                finish();
                overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
                break;

            case R.id.tv_personal_info_update_ok:
                if (check()) {
                    MyApplication.userEntity.nickname = etInfoUpdateName.getText().toString();
                    MyApplication.userEntity.sex = ((RadioButton) findViewById(rgInfoUpdateSex.getCheckedRadioButtonId())).getText()
                            .toString();
                    // The age text comes either from setUserInfo or from onDateSet, and check has
                    // already rejected the non-numeric marker text, so it parses as digits here.
                    MyApplication.userEntity.age = Integer.parseInt(tvInfoUpdateAge.getText().toString());
                    MyApplication.userEntity.constellation = tvInfoUpdateConstellation.getText().toString();
                    // 去除签名中的空格
                    MyApplication.userEntity.signature = etInfoUpdateSignature.getText().toString().replaceAll(" ", "");
                    // userEntity is overwritten before the request, so it keeps the new values
                    // whatever the server later answers.
                    updateToCorner();
                }
                break;

            case R.id.rl_personal_info_update_age:
                // The first call makes the activity run onCreateDialog; later calls show the same
                // managed dialog again.
                showDialog(DATE_DIALOG_ID);
                break;

            default:
                break;
        }
    }

    /**
     * @Description: 检查昵称和年龄是否填写
     */
    private boolean check() {
        // Returns true only when the nickname is non-empty and the age text is not the marker that
        // onDateSet writes for a birth date in the future.
        boolean flag = false;

        if (TextUtils.isEmpty(etInfoUpdateName.getText().toString())) {
            Tip.showToast(this, "昵称必填");
        } else if ("不合法年龄".equals(tvInfoUpdateAge.getText())) {
            Tip.showToast(this, "请填写合法年龄");
        } else {
            flag = true;
        }
        return flag;
    }

    /*
     * 弹出日期选择器
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:

                // The picker opens on the current date.
                Calendar calendar = Calendar.getInstance();
                return new DatePickerDialog(this, // 上下文
                        mDateSetListener, // 监听器
                        calendar.get(Calendar.YEAR), // 获取年
                        calendar.get(Calendar.MONTH), // 获取月
                        calendar.get(Calendar.DAY_OF_MONTH) // 获取日
                );
        }
        // Any other id produces no dialog.
        return null;
    }

    // 注册 onDateSetListener 监听器
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        // Captured once, when the activity object is built, so "today" stays fixed for the
        // screen's lifetime; the month is shifted to 1-based to match monthOfYear + 1 below.
        Calendar calendar = Calendar.getInstance();
        final int systemyear = calendar.get(Calendar.YEAR);
        final int systemmouth = calendar.get(Calendar.MONTH) + 1;
        final int systemday = calendar.get(Calendar.DAY_OF_MONTH);

        @Override
        public void onDateSet(DatePicker view,
                              int year, // year,monthOfYear,dayOfMonth 就是用户选择好的时间
                              int monthOfYear, int dayOfMonth) {
            // Starts one year short and adds it back once the birthday has been reached this year:
            // picking exactly 20 years ago in the current month, one day later than today, keeps
            // 20 - 1 = 19, while the same day gives 20.
            int age = (systemyear - year) - 1;
            if (systemmouth - (monthOfYear + 1) > 0) {
                age++;
            } else if (systemmouth - (monthOfYear + 1) == 0 && systemday - dayOfMonth >= 0) {
                age++;
            }
            // A negative age means a date after today. The marker text makes check fail, the
            // constellation is cleared, and userEntity is left unchanged.
            if (age < 0) {
                tvInfoUpdateAge.setText("不合法年龄");
                tvInfoUpdateConstellation.setText("");
            } else {
                MyApplication.userEntity.age = age;
                DD.d(TAG, "year: " + year + ", month: " + monthOfYear + ", day: " + dayOfMonth);
                // DatePicker months are 0-based, hence monthOfYear + 1 for both TimeUtils and
                // getAstro.
                MyApplication.userEntity.born = TimeUtils.getTimeStamp(year, monthOfYear + 1, dayOfMonth);
                DD.d(TAG, "born: " + MyApplication.userEntity.born);
                tvInfoUpdateAge.setText(String.valueOf(age));
                tvInfoUpdateConstellation.setText(getAstro(monthOfYear + 1, dayOfMonth));
            }

        }
    };

    /**
     * 通过生日计算星座
     */
    private String getAstro(int month, int day) {
        // Thirteen entries with the first repeated at the end, so a December date on or after its
        // cutoff lands on index 12.
        String[] astro = new String[]{"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        int[] arr = new int[]{20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};
        int index = month;

        // arr holds each month's cutoff day. For month 1, day 19 is below 20, giving index 0,
        // while day 20 keeps index 1; for month 12, day 22 is not below 22, so index stays 12.
        if (day < arr[month - 1]) {
            index = index - 1;
        }
        return astro[index];
    }

    /**
     * @Description: 上传个人资料到服务器
     */
    private void updateToCorner() {
        DD.d(TAG, "updateToCorner");
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Without a connection no request is built and only NETWORK_ERROR is sent.
                if (CommonUtils.isNetWorkConnected(MyApplication.context)) {  // 如果网络连接着
                    DD.d(TAG, "is network connected");
                    ObjectNode params = HttpUtils.generateObjectNode();
                    params.put("sessionid", MyApplication.sessionId);
                    // Values are read again from the views with the same space stripping as
                    // onClick. Vocation and city go out empty, and born is whatever onDateSet last
                    // stored, or the loaded value if no date was picked.
                    params.put("u_nickname", etInfoUpdateName.getText().toString());
                    params.put("u_age", tvInfoUpdateAge.getText().toString());
                    params.put("u_constellation", tvInfoUpdateConstellation.getText().toString());
                    params.put("u_sex", ((RadioButton) findViewById(rgInfoUpdateSex.getCheckedRadioButtonId())).getText().toString());
                    params.put("u_signature", etInfoUpdateSignature.getText().toString().replaceAll(" ", ""));
                    params.put("u_vocation", "");
                    params.put("u_city", "");
                    params.put("u_born", String.valueOf(MyApplication.userEntity.born));

                    URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, "api.lessons.example", Constant.PORT, Constant.PATH_EDITUSERINFO);
                    String method = "POST";
                    ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, method);
                    DD.d(TAG, "result: " + result);
                    // A status of 0 counts as success and anything else as failure; the outcome
                    // goes through the handler instead of touching views from this runnable.
                    if (result.path("status").asInt() == 0) {
                        handler.sendEmptyMessage(API_RESULT_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(API_RESULT_FAIL);
                    }
                } else {
                    DD.d(TAG, "is not network connected");
                    handler.sendEmptyMessage(NETWORK_ERROR);
                }
            }
        });
    }
}
