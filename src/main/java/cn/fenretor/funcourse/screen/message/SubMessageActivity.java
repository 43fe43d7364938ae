/*
 * Shows one category of messages, chosen by the type extra, with a back button, a clear button and
 * row taps. onCreate rejects a missing type, then init sets the title and builds a
 * SubMessageAdapter over the matching static list in MyApplication. clear() asks for confirmation,
 * then empties that list and its database table, rebuilds the recent summaries and tells the
 * adapter to redraw. Tapping a course message opens TCourseDetail or LCourseDetail with the course
 * id and an online or offline flag.
 */
package cn.fenretor.funcourse.screen.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.SubMessageAdapter;
import cn.fenretor.funcourse.data.db.DBHelper;
import cn.fenretor.funcourse.data.entity.CourseMessageEntity;
import cn.fenretor.funcourse.data.entity.RecentMessageEntity;
import cn.fenretor.funcourse.screen.course.LCourseDetail;
import cn.fenretor.funcourse.screen.course.TCourseDetail;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.Tip;

public class SubMessageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "SubMessageActivity";
	private ImageView ivBack, ivClear;
	private TextView tvTitle;
	/**
	 * Message category from the intent; init and clear both switch on it to pick the same list and
	 * DAO, so the two switches must name the same types.
	 */
	private int type;
	private ListView lvContent;
	private SubMessageAdapter adapter;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DD.d(TAG, "onCreate()");
		// requestWindowFeature must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagecenter_sub_message);
		// A missing extra closes the activity at once, and init() is never run.
		type = getIntent().getIntExtra("type", RecentMessageEntity.MSG_TYPE_NONE);
		if (type == RecentMessageEntity.MSG_TYPE_NONE) {
			Tip.showToast(this, "操作失败");
			finish();
			// Left in and right out, the reverse of the slide used to open this screen; the back
			// button uses the same pair.
			overridePendingTransition(R.anim.activity_come_from_left,
					R.anim.activity_exit_to_right);
		} else {
			init();
		}
	}

	private void init() {
		context = this;
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		lvContent = (ListView) findViewById(R.id.lv_content);
		ivBack.setOnClickListener(this);
		ivClear.setOnClickListener(this);
		lvContent.setOnItemClickListener(this);
		// Any other type leaves the adapter null, so the list stays empty.
		switch (type) {
		case RecentMessageEntity.MSG_TYPE_SYSTEM:
			tvTitle.setText("系统消息");
			adapter = new SubMessageAdapter(this,
					MyApplication.listSystemMessages, type);
			break;
		case RecentMessageEntity.MSG_TYPE_CONTACT:
			tvTitle.setText("联系人消息");
			adapter = new SubMessageAdapter(this,
					MyApplication.listContactMessages, type);
			break;
		case RecentMessageEntity.MSG_TYPE_COURSE:
			tvTitle.setText("课程消息");
			adapter = new SubMessageAdapter(this,
					MyApplication.listCourseMessages, type);
			break;
		case RecentMessageEntity.MSG_TYPE_EVALUATE:
			tvTitle.setText("评价消息");
			adapter = new SubMessageAdapter(this,
					MyApplication.listEvaluateMessages, type);
			break;
		}
		lvContent.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.activity_come_from_left,
					R.anim.activity_exit_to_right);
			break;
		case R.id.iv_clear:
			clear();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DD.d(TAG, "onItemClick() -> position: " + position);
		// The row view's tag must be a SubMessageAdapter.ViewHolder; the type and message are read
		// from it, not looked up by position.
		SubMessageAdapter.ViewHolder holder = (SubMessageAdapter.ViewHolder) view
				.getTag();
		// Only course messages open a screen. Tapping any other type does nothing.
		switch (holder.type) {
		case RecentMessageEntity.MSG_TYPE_COURSE:
			CourseMessageEntity msg = (CourseMessageEntity) holder.msg;
			int courseId = msg.exCourseId;
			int courseType = msg.exCourseType;
			int onlineOrOffline = msg.exIsOnline;
			Intent intent = new Intent();
			// Example: exCourseType 1 with exIsOnline 0 opens TCourseDetail with line set to
			// Constant.COURSE_OFFLINE. Any other course type opens LCourseDetail, and any
			// exIsOnline other than 1 counts as offline.
			if (courseType == 1) {
				intent.setClass(this, TCourseDetail.class);
			} else {
				intent.setClass(this, LCourseDetail.class);
			}
			if (onlineOrOffline == 1) {
				intent.putExtra("line", Constant.COURSE_ONLINE);
			} else {
				intent.putExtra("line", Constant.COURSE_OFFLINE);
			}
			intent.putExtra("courseId", courseId);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
			break;
		}
	}

	/**
	 * Cancel only closes the dialog; all deletion happens in the positive button handler.
	 */
	private void clear() {
		DD.d(TAG, "clear()");
		new AlertDialog.Builder(this).setMessage("确定清空消息吗？")
				.setPositiveButton("清空", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (type) {
						case RecentMessageEntity.MSG_TYPE_SYSTEM:
							// Each branch clears the in-memory list in place, then deletes the
							// same messages from the database, the same pair the notification
							// screen's delete item runs for a category.
							MyApplication.listSystemMessages.clear();
							DBHelper.getInstance(context)
									.getSystemMessageDao().deleteAll();
							break;
						case RecentMessageEntity.MSG_TYPE_CONTACT:
							MyApplication.listContactMessages.clear();
							DBHelper.getInstance(context)
									.getContactMessageDao().deleteAll();
							break;
						case RecentMessageEntity.MSG_TYPE_COURSE:
							MyApplication.listCourseMessages.clear();
							DBHelper.getInstance(context)
									.getCourseMessageDao().deleteAll();
							break;
						case RecentMessageEntity.MSG_TYPE_EVALUATE:
							MyApplication.listEvaluateMessages.clear();
							DBHelper.getInstance(context)
									.getEvaluateMessageDao().deleteAll();
							break;
						}
						// Recomputes the summaries so the category's entry changes when the
						// notification list is next rebound; notifyDataSetChanged then redraws
						// this screen from the emptied list.
						MyApplication.listRecentMessages = MyApplication.getRecentMessages();
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", null).show();
	}
}
