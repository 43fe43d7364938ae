/*
 * Shows a scrollable list of offline course cards inside a pull-to-refresh layout that can also
 * load more rows at the bottom. onCreateView inflates the layout and then runs init, which wires
 * up the list, the listeners and the footer. It then runs setData, which attaches an adapter over
 * a list held in static fields elsewhere. init must run first because setData uses the list view
 * that init looks up. Row taps open either the login screen or the detail screen with the row's
 * course id. Pulling down and loading more both call MyApplication.refreshTCourseOffData with a
 * count of 10 and differ only in the time argument.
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
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.TCourseOfflineAdapter;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.RefreshLoadLayout;

public class TCourseOfflineFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener
{
	private static final String TAG = "TCourseOfflineFragment";
	private TCourseOfflineAdapter adapter;
	private View view;
	private ListView lvTOfflineCard;
	private RefreshLoadLayout refreshLoadLayout;
	private RelativeLayout rlFoot;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		DD.d(TAG, "onCreateView()");
		view = inflater.inflate(R.layout.main_t_course_offline, container, false);
		init();
		setData();
		
		return view;
	}
	
	private void setData()
	{
		DD.d(TAG, "setData()");
		// When COURSE_TYPE equals 6, the adapter wraps MyApplication's full list; any other value
		// uses the screened list from CourseScreenFragment.
		if(CourseScreenFragment.COURSE_TYPE == 6)
			adapter = new TCourseOfflineAdapter(getActivity(), MyApplication.listTOffEntity);
		else
			adapter = new TCourseOfflineAdapter(getActivity(), CourseScreenFragment.listTOffScreeninged);
		lvTOfflineCard.setAdapter(adapter);
	}
	
	private void init()
	{
		refreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
		lvTOfflineCard = (ListView) view.findViewById(R.id.lv_main_t_offline);
		rlFoot = (RelativeLayout) view.findViewById(R.id.rl_foot);
		lvTOfflineCard.setOnItemClickListener(this);
		refreshLoadLayout.setOnRefreshListener(this);
		refreshLoadLayout.setColorScheme(
				android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light,
		        android.R.color.holo_orange_light, 
		        android.R.color.holo_red_light);
		refreshLoadLayout.setOnLoadListener(this);
		refreshLoadLayout.setFoot(rlFoot);	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent();
		//如果没有登录，跳转到登录界面
		if(!MyApplication.isLogined)
			intent.setClass(getActivity(), LoginActivity.class);
		//如果已经登录，则放入部分数据，跳转到详情界面
		else
		{
			intent.putExtra("line", Constant.COURSE_OFFLINE);
			// The course id comes from the ViewHolder stored as the clicked row view's tag, not
			// from the position, so this depends on each row carrying that tag.
			TCourseOfflineAdapter.ViewHolder holder = (TCourseOfflineAdapter.ViewHolder) view.getTag();
			int courseId = holder.id;
			DD.d(TAG, "onItemClick() -> courseId: " + courseId);
			intent.putExtra("courseId", courseId);
			intent.setClass(getActivity(), TCourseDetail.class);
		}
		startActivity(intent);
		getActivity().overridePendingTransition(
				R.anim.activity_come_from_right, 
				R.anim.activity_exit_to_left);

	}
	@Override
	public void onRefresh()
	{
		DD.d(TAG, "onRefresh()");
		pullLatestData();
		
	}
	private void pullLatestData()
	{
		// Passing 0L here, against the stored oldest update time in pullHistoryData, is the only
		// difference between refresh and load.
		MyApplication.refreshTCourseOffData(10, 0L);
	}
	@Override
	public void onLoad()
	{
		pullHistoryData();
	}
	
	private void pullHistoryData()
	{
		MyApplication.refreshTCourseOffData(10, MyApplication.oldestTOffUpdateTime);
	}
	
	
}
