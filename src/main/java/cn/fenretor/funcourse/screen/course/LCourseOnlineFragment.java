/*
 * Shows the online course list in a pull-to-refresh list with load-more, and opens a course detail
 * screen when a row is tapped. onCreateView inflates the layout, then init wires the views and
 * listeners and sets MainActivity's shared loading view from MainActivity's fetch flags, and
 * setData binds an adapter over a list held in a static field. Refresh and load-more both call
 * MyApplication.refreshLCourseOnData with 10 and differ only in the second argument. The adapter
 * is set only in onCreateView.
 */
package cn.fenretor.funcourse.screen.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.LCourseOnlineAdapter;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.RefreshLoadLayout;

public class LCourseOnlineFragment extends Fragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		RefreshLoadLayout.OnLoadListener {

	private static final String TAG = "LCourseOnlineFragment";

	private LCourseOnlineAdapter adapter = null;
	private View view = null;

	private RefreshLoadLayout refreshLoadLayout = null;
	private RelativeLayout rlFoot = null;
	private ListView lvLOnlineCard = null;

	public LCourseOnlineFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DD.d(TAG, "onCreateView()");

		// Not attached to container here, since the framework adds the returned view. init reads
		// children through this field, so it must be assigned first.
		view = inflater.inflate(R.layout.main_l_course_online, container,
				false);
		init();
		setData();
		return view;
	}

	private void setData() {
		DD.d(TAG, "setData()");

		// COURSE_TYPE 6 selects MyApplication.listLOnEntity, and any other value selects
		// CourseScreenFragment.listLOnScreeninged. This is read only when the view is built.
		if (CourseScreenFragment.COURSE_TYPE == 6) {
			adapter = new LCourseOnlineAdapter(getActivity(),
					MyApplication.listLOnEntity);
		} else {
			adapter = new LCourseOnlineAdapter(getActivity(),
					CourseScreenFragment.listLOnScreeninged);
		}
		lvLOnlineCard.setAdapter(adapter);
	}

	private void init() {
		refreshLoadLayout = (RefreshLoadLayout) view
				.findViewById(R.id.refresh_load_layout);
		lvLOnlineCard = (ListView) view.findViewById(R.id.lv_main_l_online);
		rlFoot = (RelativeLayout) view.findViewById(R.id.rl_foot);

		lvLOnlineCard.setOnItemClickListener(this);
		refreshLoadLayout.setOnRefreshListener(this);
		refreshLoadLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		refreshLoadLayout.setOnLoadListener(this);
		refreshLoadLayout.setFoot(rlFoot);

		// The loading view is visible only while a fetch is running and none has finished yet.
		// Example: fetched=false and fetching=true gives VISIBLE, while fetched=true and
		// fetching=true gives INVISIBLE, because the fetched flag is checked first.
		if (MainActivity.isFetchedCourseLOnData) {
			MainActivity.rlLoading.setVisibility(View.INVISIBLE);
		} else if (MainActivity.isFetchingCourseLOnData) {
			MainActivity.rlLoading.setVisibility(View.VISIBLE);
		} else
			MainActivity.rlLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// A user who is not logged in is always sent to LoginActivity, and no course id is read.
		if (!MyApplication.isLogined) {
			intent.setClass(getActivity(), LoginActivity.class);
		} else {
			intent.putExtra("line", Constant.COURSE_ONLINE);
			// The cast requires the adapter to store its ViewHolder as each row's tag. holder.id,
			// not position, is passed as courseId, together with the online line constant.
			LCourseOnlineAdapter.ViewHolder holder = (LCourseOnlineAdapter.ViewHolder) view
					.getTag();
			int courseId = holder.id;
			intent.putExtra("courseId", courseId);
			DD.d(TAG, "onItemClick() -> courseId: " + courseId);
			intent.setClass(getActivity(), LCourseDetail.class);
		}
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_come_from_right,
				R.anim.activity_exit_to_left);
	}

	@Override
	public void onRefresh() {
		DD.d(TAG, "onRefresh()");
		pullLatestData();
	}

	@Override
	public void onLoad() {
		DD.d(TAG, "onLoad()");
		pullHistoryData();
	}

	private void pullLatestData() {
		// A latest pull passes 0L, where a history pull passes MyApplication.oldestLOnUpdateTime.
		MyApplication.refreshLCourseOnData(10, 0L);
	}

	private void pullHistoryData() {
		MyApplication.refreshLCourseOnData(10,
				MyApplication.oldestLOnUpdateTime);
	}
}
