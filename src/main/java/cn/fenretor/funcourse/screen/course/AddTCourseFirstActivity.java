/*
 * Collects the first page of a new course's details and passes them to AddTCourseNextActivity as a
 * seven-entry string array in the "value" extra. onCreate looks up the views and wires the
 * listeners in init, then fills both spinners in getData. The spinner and radio-button listeners
 * keep the courseType and costType fields current and show or hide the cost and money rows.
 * onClick reads those fields and the text inputs only after isComplete passes. The back button
 * finishes the screen with a slide-right animation, and next opens the following page with a
 * slide-left one.
 */
package cn.fenretor.funcourse.screen.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import cn.fenretor.funcourse.R;

public class AddTCourseFirstActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "AddTCourseFirstActivity";
    private EditText etAddTtag;
    private EditText etAddTtitle;
    private EditText etAddTperLimit;
    private EditText etAddTmoney;
    private ImageView ivAddTnext;
    private Spinner spAddTtype;
    private Spinner spAddTCosttype;
    private RadioButton rbOnline;
    private RadioButton rbOffline;
    private RadioGroup rgAddTmethods;
    private ImageView ivAddTback;
    private LinearLayout llAddTCostType;
    private LinearLayout llAddTMoney;
    /**
     * onClick fills the entries in this order: 0 course type code, 1 tag, 2 title, 3 per-person
     * limit, 4 label of the checked method button, 5 cost type code, 6 money. The same array
     * instance is reused on every next press.
     */
    String [] value= new String[7];       //7个输入项
    /**
     * "1" marks a paid course, which makes isComplete require a money value, and "0" marks a free
     * one. Only the cost-type spinner listener changes it, and the offline radio button reads it
     * to decide whether the money row shows.
     */
    String costType="1";
    /**
     * Holds a code from "1" to "5" for the chosen course type, one more than the type spinner's
     * position.
     */
    String courseType="1";
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_add_t_course_first);
        // init must run first so the spinner fields are non-null when getData attaches adapters to
        // them.
        init();
        getData();
    }
    //为spinner初始化
    private void getData() {
        // Both spinners' entries come from string-array resources. The local costType array hides
        // the costType field, so that field is not changed here.
        String[] typeItems=getResources().getStringArray(R.array.sp_t_type);
        String[] costType=getResources().getStringArray(R.array.sp_t_cost_type);

        ArrayAdapter<String> adapterType=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeItems);
        ArrayAdapter<String> adapterCostType=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, costType);

        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterCostType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spAddTtype.setAdapter(adapterType);
        spAddTCosttype.setAdapter(adapterCostType);
    }

    /**
     * Only the back and next image views are registered on this activity in init; any other id
     * falls through to default and is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_Mainscreen_add_t_back_first:
                this.finish();
                // Called right after finish so the exit uses these slide animations instead of the
                // default transition.
                overridePendingTransition(R.anim.activity_come_from_left,R.anim.activity_exit_to_right);
                break;
            case R.id.iv_Mainscreen_add_t_next:
                // When isComplete fails it has already shown a toast, so nothing else happens and
                // the screen stays open.
                if (isComplete()){
                    value[0]=courseType;
                    value[1]=etAddTtag.getText().toString().trim();
                    value[2]=etAddTtitle.getText().toString().trim();
                    value[3]=etAddTperLimit.getText().toString().trim();
                    // The method is taken from the checked button's visible text, not its id, so
                    // value[4] carries the label exactly as shown on screen.
                    String methods=((RadioButton)findViewById(rgAddTmethods.getCheckedRadioButtonId())).getText().toString();
                    value[4]=methods;
                    value[5]=costType;
                    value[6]= etAddTmoney.getText().toString().trim();
                    Intent intent=new Intent();
                    intent.setClass(AddTCourseFirstActivity.this,AddTCourseNextActivity.class);
                    // The array travels as a String[] extra, so the next screen must read it under
                    // the key "value".
                    intent.putExtra("value",value);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_come_from_right,R.anim.activity_exit_to_left);
                }
                break;
            default:
                break;
        }
    }

    //判断填写的值
    private boolean isComplete() {
        // Tag, title and per-person limit must each be non-empty, and money is required only while
        // costType is "1". For example, with all three filled and costType "0", the method returns
        // true without looking at money. With the same three filled, costType "1" and money empty,
        // it shows the toast and returns false.
        if(!TextUtils.isEmpty(etAddTtag.getText()) && !TextUtils.isEmpty(etAddTtitle.getText())
                &&!TextUtils.isEmpty(etAddTperLimit.getText())){
            if (costType.equals("1")) {
                if (TextUtils.isEmpty(etAddTmoney.getText())){
                    Toast.makeText(getApplicationContext(),"请填写完整信息",Toast.LENGTH_LONG).show();
                }else{
                    return true;
                }
            } else {
                return true;
            }
        }else {
            Toast.makeText(getApplicationContext(),"请填写完整信息",Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private void init(){
        ivAddTnext= (ImageView) findViewById(R.id.iv_Mainscreen_add_t_next);
        spAddTtype= (Spinner) findViewById(R.id.sp_Mainscreen_add_t_type);
        etAddTtag= (EditText) findViewById(R.id.et_Mainscreen_add_t_tag);
        etAddTtitle= (EditText) findViewById(R.id.et_Mainscreen_add_t_title);
        etAddTperLimit= (EditText) findViewById(R.id.et_Mainscreen_add_t_per_limit);
        rgAddTmethods= (RadioGroup) findViewById(R.id.rg_Mainscreen_add_t_methods);
        rbOnline= (RadioButton) findViewById(R.id.rb_Mainscreen_add_t_online);
        rbOffline= (RadioButton) findViewById(R.id.rb_Mainscreen_add_t_offline);
        spAddTCosttype= (Spinner) findViewById(R.id.sp_Mainscreen_add_t_cost_type);
        etAddTmoney= (EditText) findViewById(R.id.et_Mainscreen_add_t_money);
        ivAddTback= (ImageView) findViewById(R.id.iv_Mainscreen_add_t_back_first);
        llAddTCostType= (LinearLayout) findViewById(R.id.ll_MainScreen_add_t_cost_type);
        llAddTMoney= (LinearLayout) findViewById(R.id.ll_Mainscreen_add_t_money);

        ivAddTnext.setOnClickListener(this);
        ivAddTback.setOnClickListener(this);
        rbOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the cost and money rows but keeps their space in the layout.
                // costType is not changed here, so the money rule in isComplete follows whatever
                // cost type was last chosen.
                llAddTCostType.setVisibility(View.INVISIBLE);
                llAddTMoney.setVisibility(View.INVISIBLE);
            }
        });
        rbOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAddTCostType.setVisibility(View.VISIBLE);
                // Shows the money row again only for a paid cost type, matching what the cost
                // spinner last set.
                if ("1".equals(costType)){
                    llAddTMoney.setVisibility(View.VISIBLE);
                }else{
                    llAddTMoney.setVisibility(View.INVISIBLE);
                }
            }
        });
        spAddTCosttype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 counts as free: the money row is removed with GONE, costType becomes
                // "0", and the money field is set to "0" so value[6] is not empty for a free
                // course. Position 1 counts as paid and shows the row again. Other positions
                // change nothing.
                if (position==0){
                    llAddTMoney.setVisibility(View.GONE);
                    costType="0";
                    etAddTmoney.setText("0");
                }else if(position==1){
                    llAddTMoney.setVisibility(View.VISIBLE);
                    costType="1";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Decides by comparing the selected item's text with two fixed labels, with the
                // same effects as positions 0 and 1 above.
                if (spAddTCosttype.getSelectedItem().toString().equals("免费")){
                    llAddTMoney.setVisibility(View.GONE);
                    costType="0";
                    etAddTmoney.setText("0");
                } else if(spAddTCosttype.getSelectedItem().toString().equals("付费")){
                    llAddTMoney.setVisibility(View.VISIBLE);
                    costType="1";
                }

            }
        });
        spAddTtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps position to code by adding one; for example, position 2 gives "3".
                // Positions above 4 leave courseType unchanged.
                switch (position){
                    case  0:
                        courseType="1";
                        break;
                    case  1:
                        courseType="2";
                        break;
                    case  2:
                        courseType="3";
                        break;
                    case  3:
                        courseType="4";
                        break;
                    case  4:
                        courseType="5";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Uses the same mapping as onItemSelected, but decides by comparing the selected
                // text with five fixed labels. Text matching none of them leaves courseType
                // unchanged.
                if (spAddTtype.getSelectedItem().toString().equals("专业课程")){
                    courseType="1";
                } else if (spAddTtype.getSelectedItem().toString().equals("音乐器乐")) {
                    courseType="2";
                } else if (spAddTtype.getSelectedItem().toString().equals("摄影美工")) {
                    courseType="3";
                } else if (spAddTtype.getSelectedItem().toString().equals("运动养生")) {
                    courseType="4";
                } else if (spAddTtype.getSelectedItem().toString().equals("娱乐其他")) {
                    courseType="5";
                }
            }
        });
    }
}
