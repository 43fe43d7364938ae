/*
 * Second step of publishing a teaching course. It takes the seven step-one values passed in the
 * "value" string array, then collects a begin and end time, the content and, for offline courses
 * only, an address picked on a map. Tapping the address row or field launches the map picker,
 * whose result fills the address and coordinates. The begin and end fields open a date-time
 * dialog. publish builds the request on the UI thread and sends it on a worker thread, which
 * reports back through the UI-thread handler; on success that handler reloads the matching course
 * list and returns to MainActivity.
 */
package cn.fenretor.funcourse.screen.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.TimeUtils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;

/**
 * 发布教课课程第二步：地点（线下）、时间、内容，然后发布
 */
public class AddTCourseNextActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AddTCourseNextActivity";
    private static final int REQUEST_PICK_LOCATION = 1;
    private static final int PUBLISH_SUCCESS = 1;
    private static final int PUBLISH_FAIL = 2;
    private static final int NETWORK_ERROR = 3;

    private ImageView ivBack;
    private ImageView ivOk;
    private LinearLayout llAddress;
    private EditText etAddress;
    private LinearLayout llAddressRemark;
    private EditText etAddressRemark;
    private EditText etBegin;
    private EditText etEnd;
    private EditText etContent;

    /** 第一步的7个输入项 **/
    private String[] value;
    /**
     * Derived once in onCreate from value[4]. It decides which fields are shown, required and
     * sent, and which endpoint and course list are used.
     */
    private boolean isOnline;
    /**
     * Set only when the map picker returns a result. Until then both stay 0, and they are sent as
     * t_x and t_y for offline courses.
     */
    private double latitude;
    private double longitude;

    /**
     * Created on the main thread, so messages sent by the publish worker are handled on the UI
     * thread, where toasts and navigation can run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PUBLISH_SUCCESS:
                    Toast.makeText(getApplicationContext(), "发布课程成功", Toast.LENGTH_LONG).show();
                    if (isOnline) {
                        // Reload the list the new course belongs to, so MainActivity shows it when
                        // it comes back to the front.
                        MyApplication.refreshTCourseOnData(10, 0L);
                    } else {
                        MyApplication.refreshTCourseOffData(10, 0L);
                    }
                    // MainActivity is singleTask: bringing it back closes both steps.
                    Intent intent = new Intent(AddTCourseNextActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
                    break;
                case PUBLISH_FAIL:
                    Toast.makeText(getApplicationContext(), "发布课程失败", Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(getApplicationContext(), "网络连接失败", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_add_t_course_next);
        // Indexes 0–6 follow the step-one form. Index 4 holds the online/offline label; it is only
        // compared with the online string and is never sent.
        value = getIntent().getStringArrayExtra("value");
        isOnline = getString(R.string.mainscreen_online).equals(value[4]);
        init();
    }

    private void init() {
        ivBack = (ImageView) findViewById(R.id.iv_Mainscreen_add_t_back_next);
        ivOk = (ImageView) findViewById(R.id.iv_Mainscreen_add_t_ok);
        llAddress = (LinearLayout) findViewById(R.id.ll_Mainscreen_add_t_address);
        etAddress = (EditText) findViewById(R.id.et_Mainscreen_add_t_address);
        llAddressRemark = (LinearLayout) findViewById(R.id.ll_Mainscreen_add_t_address_remark);
        etAddressRemark = (EditText) findViewById(R.id.et_Mainscreen_add_t_address_remark);
        etBegin = (EditText) findViewById(R.id.et_Mainscreen_add_t_begin);
        etEnd = (EditText) findViewById(R.id.et_Mainscreen_add_t_end);
        etContent = (EditText) findViewById(R.id.et_Mainscreen_add_t_content);
        // 线上课程没有地点
        if (isOnline) {
            llAddress.setVisibility(View.GONE);
            llAddressRemark.setVisibility(View.GONE);
        }
        ivBack.setOnClickListener(this);
        ivOk.setOnClickListener(this);
        // Both the row and the field open the picker, so tapping either one chooses the address.
        llAddress.setOnClickListener(this);
        etAddress.setOnClickListener(this);
        etBegin.setOnClickListener(this);
        etEnd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Mainscreen_add_t_back_next:
                finish();
                overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
                break;
            case R.id.ll_Mainscreen_add_t_address:
            case R.id.et_Mainscreen_add_t_address:
                startActivityForResult(new Intent(this, PickLocationAMapActivity.class), REQUEST_PICK_LOCATION);
                overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                break;
            case R.id.et_Mainscreen_add_t_begin:
            case R.id.et_Mainscreen_add_t_end:
                // The tapped view itself is passed in, so the dialog writes back into whichever of
                // begin or end was clicked.
                showDateTimeDialog((EditText) v);
                break;
            case R.id.iv_Mainscreen_add_t_ok:
                if (isComplete()) {
                    publish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PickLocationAMapActivity answers with result code 1
        if (requestCode == REQUEST_PICK_LOCATION && resultCode == 1 && data != null) {
            etAddress.setText(data.getStringExtra("address"));
            // Missing extras default to 0.
            latitude = data.getDoubleExtra("latitude", 0);
            longitude = data.getDoubleExtra("longitude", 0);
        }
    }

    /** 选择日期和时间，写成"yyyy年M月d日 HH:mm:ss" **/
    private void showDateTimeDialog(final EditText et) {
        View view = getLayoutInflater().inflate(R.layout.util_common_datetime, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.util_datepicker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.util_timepicker);
        timePicker.setIs24HourView(true);
        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.course_select_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months are zero-based, hence the +1. Hour and minute are
                        // zero-padded and seconds are fixed at 00, so month index 2 at 9:05 gives
                        // "3月" and "09:05:00".
                        et.setText(String.format("%d年%d月%d日 %02d:%02d:00", datePicker.getYear(),
                                datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private boolean isComplete() {
        // Begin, end and content are always required. The address is required only for offline
        // courses, and the address remark is never required.
        if (TextUtils.isEmpty(etBegin.getText()) || TextUtils.isEmpty(etEnd.getText())
                || TextUtils.isEmpty(etContent.getText())
                || (!isOnline && TextUtils.isEmpty(etAddress.getText()))) {
            Toast.makeText(getApplicationContext(), "请填写完整信息", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void publish() {
        // The parameters are read from the views here on the UI thread; the worker only sends the
        // node that is already built.
        final ObjectNode params = HttpUtils.generateObjectNode();
        params.put("sessionid", MyApplication.sessionId);
        // value[4] is skipped because online versus offline is expressed by the choice of endpoint
        // instead.
        params.put("t_course_type", value[0]);
        params.put("t_tag", value[1]);
        params.put("t_title", value[2]);
        params.put("t_per_limit", value[3]);
        params.put("t_cost_type", value[5]);
        params.put("t_price", value[6]);
        // Begin and end text, in the dialog's format, goes through TimeUtils.getTime before it is
        // sent.
        params.put("t_begin_time", TimeUtils.getTime(etBegin.getText().toString()));
        params.put("t_end_time", TimeUtils.getTime(etEnd.getText().toString()));
        params.put("t_content", etContent.getText().toString().trim());
        if (!isOnline) {
            params.put("t_address", etAddress.getText().toString().trim());
            params.put("t_remark", etAddressRemark.getText().toString().trim());
            // Latitude is sent as t_x and longitude as t_y.
            params.put("t_x", String.valueOf(latitude));
            params.put("t_y", String.valueOf(longitude));
        }
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
                    URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT,
                            isOnline ? Constant.PATH_ADDTON : Constant.PATH_ADDTOFF);
                    ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, HttpUtils.METHOD_POST);
                    DD.d(TAG, "publish() -> result: " + result);
                    // Success needs both a t_course_id in the reply and status 0. With Jackson a
                    // missing status also reads as 0, so the id check is what rejects replies that
                    // lack one.
                    if (!result.path("t_course_id").isMissingNode() && result.path("status").asInt() == 0) {
                        handler.sendEmptyMessage(PUBLISH_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(PUBLISH_FAIL);
                    }
                } else {
                    handler.sendEmptyMessage(NETWORK_ERROR);
                }
            }
        });
    }
}
