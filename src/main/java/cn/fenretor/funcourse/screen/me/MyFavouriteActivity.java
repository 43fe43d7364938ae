/*
 * Shows the user's favourite courses in a list and opens a course's detail when a row is tapped.
 * onCreate binds the list to an adapter over listCourse, then calls
 * MyCourseActivity.loadCourseList with the favourites path, this screen's handler and the
 * LOAD_SUCCESS code to reply with. The handler refills the list on success and shows a message on
 * failure, and the back image closes the screen.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.CourseListAdapter;
import cn.fenretor.funcourse.data.entity.CourseEntity;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.Tip;

import java.util.ArrayList;

/**
 * 我的收藏界面
 */
public class MyFavouriteActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "MyFavouriteActivity";

	/**
	 * The handler's switch also holds MyCourseActivity's NETWORK_ERROR and LOAD_FAIL, so this
	 * value must stay different from both.
	 */
	private static final int LOAD_SUCCESS = 2;

	private ImageView ivBack;
	private ListView lvContent;
	/**
	 * This must stay the same list object the adapter was given, because the handler refills it in
	 * place instead of replacing it.
	 */
	private ArrayList<CourseEntity> listCourse = new ArrayList<CourseEntity>();
	private CourseListAdapter adapter;

	/**
	 * It is built with no Looper argument, so it binds to the thread that creates the activity,
	 * the main thread, and its list updates run there.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case MyCourseActivity.NETWORK_ERROR:
				Tip.showToast(MyFavouriteActivity.this, "网络连接有问题，请检查网络！");
				break;
			case MyCourseActivity.LOAD_FAIL:
				Tip.showToast(MyFavouriteActivity.this, "获取数据失败");
				break;
			case LOAD_SUCCESS:
				// Clearing and then adding keeps the adapter's list reference, so a second reply
				// replaces the rows instead of appending to them.
				listCourse.clear();
				listCourse.addAll((ArrayList<CourseEntity>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_my_favourite);
		ivBack = (ImageView) findViewById(R.id.iv_my_favourite_back);
		lvContent = (ListView) findViewById(R.id.lv_content);
		adapter = new CourseListAdapter(this, listCourse);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(this);
		ivBack.setOnClickListener(this);
		MyCourseActivity.loadCourseList(Constant.PATH_MYFAVOURITE, "MyFavouriteList", handler, LOAD_SUCCESS);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The entity comes from the list at the tapped position, and the course id comes from the
		// row's ViewHolder tag set by CourseListAdapter.
		MyCourseActivity.openCourseDetail(this, listCourse.get(position),
				((CourseListAdapter.ViewHolder) view.getTag()).id);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_my_favourite_back) {
			finish();
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
		}
	}
}
