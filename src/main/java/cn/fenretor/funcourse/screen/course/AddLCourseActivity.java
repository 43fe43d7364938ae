/*
 * Collects a new course from a form and posts it to the server by the online or offline path.
 * Spinner and radio-button listeners keep courseType, costType and isOnline in step with the form.
 * An offline course also takes an address and coordinates returned by PickLocationAMapActivity.
 * Tapping ok runs isComplete, and then publish builds the parameters on the UI thread and sends
 * them from a ThreadUtils worker. The outcome returns as a message to handler, which shows a toast
 * and, on success, refreshes the matching course list in MyApplication and closes the screen.
 */
package cn.fenretor.funcourse.screen.course;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;

/**
 * 发布学课课程
 */
public class AddLCourseActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AddLCourseActivity";
    private static final int REQUEST_PICK_LOCATION = 1;
    /**
     * Message codes sent from the worker thread to handler. They are a separate set from
     * REQUEST_PICK_LOCATION, although both start at 1.
     */
    private static final int PUBLISH_SUCCESS = 1;
    private static final int PUBLISH_FAIL = 2;
    private static final int NETWORK_ERROR = 3;

    private ImageView ivBack;
    private ImageView ivOk;
    private Spinner spType;
    private EditText etTag;
    private EditText etTitle;
    private RadioButton rbOnline;
    private RadioButton rbOffline;
    private LinearLayout llAddress;
    private TextView tvAddress;
    private Spinner spCost;
    private LinearLayout llMoney;
    private EditText etMoney;
    private EditText etContent;

    /**
     * These defaults equal what the listeners set for the first item of each spinner: type
     * position 0 gives "1", and cost position 0 gives "0" (free).
     */
    private String courseType = "1";
    private String costType = "0";
    /**
     * Stays true, meaning online, until the offline radio button is clicked. It picks the server
     * path, whether the location fields are sent, and which list is refreshed after success.
     */
    private boolean isOnline = true;
    /**
     * Set only from a location pick result, and 0 until then.
     */
    private double latitude;
    private double longitude;

    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there and
     * may show toasts and finish the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PUBLISH_SUCCESS:
                    Toast.makeText(getApplicationContext(), "发布课程成功", Toast.LENGTH_LONG).show();
                    if (isOnline) {
                        // Only the list that matches the published mode is refreshed.
                        MyApplication.refreshLCourseOnData(10, 0L);
                    } else {
                        MyApplication.refreshLCourseOffData(10, 0L);
                    }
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

    /**
     * requestWindowFeature has to be called before setContentView, or Android throws; init then
     * relies on the inflated layout for its findViewById calls.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_add_l_course);
        init();
    }

    private void init() {
        ivBack = (ImageView) findViewById(R.id.iv_Mainscreen_add_l_back);
        ivOk = (ImageView) findViewById(R.id.iv_Mainscreen_add_l_ok);
        spType = (Spinner) findViewById(R.id.sp_Mainscreen_add_l_type);
        etTag = (EditText) findViewById(R.id.et_Mainscreen_add_l_tag);
        etTitle = (EditText) findViewById(R.id.et_Mainscreen_add_l_title);
        rbOnline = (RadioButton) findViewById(R.id.rb_Mainscreen_add_l_online);
        rbOffline = (RadioButton) findViewById(R.id.rb_Mainscreen_add_l_offline);
        llAddress = (LinearLayout) findViewById(R.id.ll_Mainscreen_add_l_address);
        tvAddress = (TextView) findViewById(R.id.tv_Mainscreen_add_l_address);
        spCost = (Spinner) findViewById(R.id.sp_Mainscreen_add_l_cost);
        llMoney = (LinearLayout) findViewById(R.id.ll_Mainscreen_add_l_money);
        etMoney = (EditText) findViewById(R.id.et_Mainscreen_add_l_money);
        etContent = (EditText) findViewById(R.id.et_Mainscreen_add_l_content);

        ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.sp_t_type));
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(adapterType);
        ArrayAdapter<String> adapterCost = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.sp_l_cost));
        adapterCost.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCost.setAdapter(adapterCost);

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 位置0到4对应课程类型"1"到"5"
                courseType = String.valueOf(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spCost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 位置0免费，1付费
                costType = String.valueOf(position);
                // Position 0 (free) hides the price field. isComplete and publish also ignore
                // etMoney unless costType is "1".
                llMoney.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ivBack.setOnClickListener(this);
        ivOk.setOnClickListener(this);
        rbOnline.setOnClickListener(this);
        rbOffline.setOnClickListener(this);
        // Both the address row and its text open the picker, and both lead to the same case in
        // onClick.
        llAddress.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_Mainscreen_add_l_back:
                finish();
                overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
                break;
            case R.id.rb_Mainscreen_add_l_online:
                isOnline = true;
                llAddress.setVisibility(View.GONE);
                break;
            case R.id.rb_Mainscreen_add_l_offline:
                isOnline = false;
                llAddress.setVisibility(View.VISIBLE);
                break;
            case R.id.ll_Mainscreen_add_l_address:
            case R.id.tv_Mainscreen_add_l_address:
                // The picker's reply comes back in onActivityResult under REQUEST_PICK_LOCATION.
                startActivityForResult(new Intent(this, PickLocationAMapActivity.class), REQUEST_PICK_LOCATION);
                overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
                break;
            case R.id.iv_Mainscreen_add_l_ok:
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
        // The picker has to finish with result code 1 and data. A cancel or any other code leaves
        // the earlier address and coordinates in place, and a missing coordinate extra reads as 0.
        if (requestCode == REQUEST_PICK_LOCATION && resultCode == 1 && data != null) {
            tvAddress.setText(data.getStringExtra("address"));
            latitude = data.getDoubleExtra("latitude", 0);
            longitude = data.getDoubleExtra("longitude", 0);
        }
    }

    private boolean isComplete() {
        // The price is required only for paid courses, and the address only for offline ones. For
        // example, a free online course needs just tag, title and content.
        if (TextUtils.isEmpty(etTag.getText()) || TextUtils.isEmpty(etTitle.getText())
                || TextUtils.isEmpty(etContent.getText())
                || ("1".equals(costType) && TextUtils.isEmpty(etMoney.getText()))
                || (!isOnline && TextUtils.isEmpty(tvAddress.getText()))) {
            Toast.makeText(getApplicationContext(), "请填写完整信息", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void publish() {
        // The parameters are read from the views here on the UI thread, so the worker only sends
        // the finished ObjectNode.
        final ObjectNode params = HttpUtils.generateObjectNode();
        params.put("sessionid", MyApplication.sessionId);
        params.put("t_course_type", courseType);
        params.put("t_tag", etTag.getText().toString().trim());
        params.put("t_title", etTitle.getText().toString().trim());
        params.put("t_cost_type", costType);
        // A free course always sends price "0", whatever was typed in the hidden price field.
        params.put("t_price", "1".equals(costType) ? etMoney.getText().toString().trim() : "0");
        params.put("t_content", etContent.getText().toString().trim());
        if (!isOnline) {
            params.put("t_address", tvAddress.getText().toString());
            // latitude is sent as t_x and longitude as t_y.
            params.put("t_x", String.valueOf(latitude));
            params.put("t_y", String.valueOf(longitude));
        }
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The network check and the HTTP request run off the UI thread, and their results
                // reach the screen only through handler.
                if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
                    URL url = HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT,
                            isOnline ? Constant.PATH_ADDLON : Constant.PATH_ADDLOFF);
                    ObjectNode result = HttpUtils.sendHttpRequest(url, null, params, HttpUtils.METHOD_POST);
                    DD.d(TAG, "publish() -> result: " + result);
                    // Success needs both a t_course_id field in the reply and status 0; any other
                    // reply is reported as a failure.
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
