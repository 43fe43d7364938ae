/*
 * Shows the current user's recent and past courses as two ViewPager pages, each a ListView over
 * its own CourseListAdapter. onCreate builds the pages and starts two background loads through
 * loadCourseList. Each result reaches the UI-thread handler under its own success code; the
 * handler then replaces the matching list in place and notifies its adapter. Tapping a row opens
 * the teaching or learning course detail through openCourseDetail. The tab buttons and swipes stay
 * in sync because both end in showLine through the page change listener.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.CourseListAdapter;
import cn.fenretor.funcourse.data.entity.CourseEntity;
import cn.fenretor.funcourse.screen.course.LCourseDetail;
import cn.fenretor.funcourse.screen.course.TCourseDetail;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.ThreadUtils;
import cn.fenretor.funcourse.util.Tip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;
import java.util.ArrayList;

/**
 * 我的课程界面：最近课程、历史课程两页
 */
public class MyCourseActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MyCourseActivity";

	/**
	 * Package-visible because loadCourseList sends these codes to whatever handler it is given, so
	 * any caller's handler must read 0 as a network error and 1 as a load failure.
	 */
	static final int NETWORK_ERROR = 0;
	static final int LOAD_FAIL = 1;
	private static final int LOAD_RECENT_SUCCESS = 2;
	private static final int LOAD_HISTORY_SUCCESS = 3;

	private ImageView ivBack;
	private Button btnRecent;
	private Button btnHistory;
	private View vRecentLine;
	private View vHistoryLine;
	private ViewPager vpContent;

	/**
	 * The adapters hold these same list objects, so the lists are cleared and refilled rather than
	 * replaced.
	 */
	private ArrayList<CourseEntity> listRecent = new ArrayList<CourseEntity>();
	private ArrayList<CourseEntity> listHistory = new ArrayList<CourseEntity>();
	private CourseListAdapter adapterRecent;
	private CourseListAdapter adapterHistory;

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			DD.d(TAG, "msg.what: " + msg.what);
			switch (msg.what) {
			case NETWORK_ERROR:
				Tip.showToast(MyCourseActivity.this, "网络连接有问题，请检查网络！");
				break;
			case LOAD_FAIL:
				Tip.showToast(MyCourseActivity.this, "获取数据失败");
				break;
			case LOAD_RECENT_SUCCESS:
				listRecent.clear();
				// msg.obj is the list built by parseCourseList on the worker thread.
				listRecent.addAll((ArrayList<CourseEntity>) msg.obj);
				adapterRecent.notifyDataSetChanged();
				break;
			case LOAD_HISTORY_SUCCESS:
				listHistory.clear();
				listHistory.addAll((ArrayList<CourseEntity>) msg.obj);
				adapterHistory.notifyDataSetChanged();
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
		setContentView(R.layout.personal_my_course);
		init();
		// Both loads run in parallel. The order they finish in does not matter, because each
		// success code fills its own list.
		loadCourseList(Constant.PATH_MYRECENT, "MyRecentList", handler, LOAD_RECENT_SUCCESS);
		loadCourseList(Constant.PATH_MYHISTORY, "MyHistoryList", handler, LOAD_HISTORY_SUCCESS);
	}

	private void init() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		btnRecent = (Button) findViewById(R.id.btn_recent);
		btnHistory = (Button) findViewById(R.id.btn_history);
		vRecentLine = findViewById(R.id.v_recent_line);
		vHistoryLine = findViewById(R.id.v_history_line);
		vpContent = (ViewPager) findViewById(R.id.vp_my_course_content);

		LayoutInflater inflater = LayoutInflater.from(this);
		View pageRecent = inflater.inflate(R.layout.personal_my_recent_course, null);
		View pageHistory = inflater.inflate(R.layout.personal_my_history_course, null);
		adapterRecent = new CourseListAdapter(this, listRecent);
		adapterHistory = new CourseListAdapter(this, listHistory);
		setList((ListView) pageRecent.findViewById(R.id.lv_content), adapterRecent, listRecent);
		setList((ListView) pageHistory.findViewById(R.id.lv_content), adapterHistory, listHistory);

		final ArrayList<View> pages = new ArrayList<View>();
		pages.add(pageRecent);
		pages.add(pageHistory);
		vpContent.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The two page views are created once in init and reused; the pager adds and
				// removes them as it needs them.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vpContent.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showLine(position);
			}
		});
		// The listener is not called for the initial page, so the first underline is set here.
		showLine(0);

		ivBack.setOnClickListener(this);
		btnRecent.setOnClickListener(this);
		btnHistory.setOnClickListener(this);
	}

	private void setList(ListView listView, CourseListAdapter adapter, final ArrayList<CourseEntity> list) {
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The course id comes from the row's ViewHolder, while the online and type flags
				// come from the list entry at the same position.
				openCourseDetail(MyCourseActivity.this, list.get(position),
						((CourseListAdapter.ViewHolder) view.getTag()).id);
			}
		});
	}

	/**
	 * 选中页的下划线
	 */
	private void showLine(int position) {
		// Example: position 1 colours the history underline green and the recent one white.
		int green = getResources().getColor(R.color.main_green);
		vRecentLine.setBackgroundColor(position == 0 ? green : Color.WHITE);
		vHistoryLine.setBackgroundColor(position == 1 ? green : Color.WHITE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		case R.id.btn_recent:
			// Changing the current item fires onPageSelected, which updates the underlines.
			vpContent.setCurrentItem(0);
			break;
		case R.id.btn_history:
			vpContent.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	/**
	 * 加载当前用户的课程列表（path 为我的课程/我的收藏接口，key 为结果中列表的名字）
	 */
	static void loadCourseList(final String path, final String key, final Handler handler, final int whatSuccess) {
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				if (CommonUtils.isNetWorkConnected(MyApplication.context)) {
					ObjectNode params = HttpUtils.generateObjectNode();
					params.put("sessionid", MyApplication.sessionId);
					// The session id is sent as a query parameter of a GET request.
					URL url = HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, "api.server.example", Constant.PORT, path, params);
					ObjectNode result = HttpUtils.sendHttpRequest(url, null, null, "GET");
					DD.d(TAG, "loadCourseList() -> " + path + " -> result: " + result);
					JsonNode node = result.path(key);
					// Success needs status 0 and the named key holding a JSON array. Anything
					// else, including a missing key, sends LOAD_FAIL.
					if (result.path("status").asInt() == 0 && node.isArray()) {
						// Parsing happens on the worker thread; only the finished list is handed
						// to the handler.
						Message msg = handler.obtainMessage(whatSuccess, parseCourseList(node));
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(LOAD_FAIL);
					}
				} else {
					handler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		});
	}

	private static ArrayList<CourseEntity> parseCourseList(JsonNode node) {
		ArrayList<CourseEntity> list = new ArrayList<CourseEntity>();
		for (int i = 0; i < node.size(); i++) {
			JsonNode item = node.get(i);
			CourseEntity entity = new CourseEntity();
			// Missing fields read as 0 or as empty text through path(), so a partial item still
			// yields an entity.
			entity.courseId = item.path("t_course_id").asInt();
			entity.techType = item.path("t_tech_learn_type").asInt();
			entity.isOnline = item.path("t_is_online").asInt();
			entity.courseType = item.path("t_course_type").asInt();
			entity.title = item.path("t_title").asText();
			entity.tag = item.path("t_tag").asText();
			entity.headportrait = item.path("u_face_pic").asText();
			entity.price = item.path("t_price").asText();
			list.add(entity);
		}
		return list;
	}

	/**
	 * 根据课程类型跳转到对应的详情界面
	 */
	static void openCourseDetail(Activity activity, CourseEntity entity, int courseId) {
		Intent intent = new Intent();
		// line is "0" for online courses (isOnline 1) and "1" otherwise. techType 1 opens
		// TCourseDetail and any other value opens LCourseDetail; for example, isOnline 0 with
		// techType 2 opens LCourseDetail with line "1".
		intent.putExtra("line", entity.isOnline == 1 ? "0" : "1");
		intent.putExtra("courseId", courseId);
		intent.setClass(activity, entity.techType == 1 ? TCourseDetail.class : LCourseDetail.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.activity_come_from_right, R.anim.activity_exit_to_left);
	}
}
