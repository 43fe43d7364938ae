/*
 * Shows a list of online course cards inside a pull-to-refresh layout that also loads more rows at
 * the bottom. It works like the offline fragment but uses its own list, its own data call and its
 * own line extra. onCreateView runs init before setData, because setData attaches the adapter to
 * the list view that init looks up. init also sets the visibility of the shared loading overlay in
 * MainActivity from two static flags there. Refresh and load-more both call
 * MyApplication.refreshTCourseOnData with a count of 10: refresh passes 0L and load passes the
 * oldest stored update time.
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
import cn.fenretor.funcourse.data.adapter.TCourseOnlineAdapter;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.RefreshLoadLayout;

/**
 * 教师页面线上课程Fragment
 *
 */
public class TCourseOnlineFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLoadLayout.OnLoadListener
{
	private static final String TAG = "TCourseOnlineFragment";
	private TCourseOnlineAdapter adapter;
	private View view;
	private ListView lvTOnlineCard;
	/**
	 * Public, unlike the other views, so code outside this class can reach the layout through a
	 * fragment instance.
	 */
	public RefreshLoadLayout refreshLoadLayout;
	private RelativeLayout rlFoot;
	
	//timers
	public static final int REFRESH_TIME_LIMIT = 3000;
	/**
	 * Refresh codes run from 0 to 3 and load codes from 10 to 13, so the two sets never share a
	 * value.
	 */
	public static final int REFRESH_FINISH = 3;
	//result
	public static final int REFRESH_RESULT_FAIL = 2;
	public static final int REFRESH_RESULT_SUCCESS = 1;
	public static final int REFRESH_RESULT_NO_RESPONDING = 0;
	
	//timers for loading older cards
	public static final int LOAD_TIME_LIMIT = 3000;
	public static final int LOAD_FINISH = 13;
		
	//result
	public static final int LOAD_RESULT_FAIL = 12;
	public static final int LOAD_RESULT_SUCCESS = 11;
	public static final int LOAD_RESULT_NO_RESPONDING = 10;
	
	//color
	public static final int REFRESH_COLOR_1 = android.R.color.holo_blue_bright;
	public static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
	public static final int REFRESH_COLOR_3 = android.R.color.holo_orange_light;
	public static final int REFRESH_COLOR_4 = android.R.color.holo_red_light;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		DD.d(TAG, "onCreateView()");
		view = inflater.inflate(R.layout.main_t_course_online, container, false);
		init();
		setData();
		return view;
	}
	
	
	public void setData()
	{
		DD.d(TAG, "setData()");
		// A COURSE_TYPE of 6 selects MyApplication's full list; any other value selects the
		// screened list in CourseScreenFragment.
		if(CourseScreenFragment.COURSE_TYPE == 6)
			adapter = new TCourseOnlineAdapter(getActivity(), MyApplication.listTOnEntity);
		else
			adapter = new TCourseOnlineAdapter(getActivity(), CourseScreenFragment.listTOnScreeninged);
		lvTOnlineCard.setAdapter(adapter);
	}
	
	private void init()
	{
		DD.d(TAG, "init()");
		refreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
		lvTOnlineCard = (ListView) view.findViewById(R.id.lv_main_t_online);
		rlFoot = (RelativeLayout) view.findViewById(R.id.rl_foot);
		lvTOnlineCard.setOnItemClickListener(this);
		refreshLoadLayout.setColorScheme(
				android.R.color.holo_blue_bright, 
		        android.R.color.holo_green_light,
		        android.R.color.holo_orange_light, 
		        android.R.color.holo_red_light);
		refreshLoadLayout.setOnRefreshListener(this);
		refreshLoadLayout.setOnLoadListener(this);
		refreshLoadLayout.setFoot(rlFoot);	
		
		DD.d(TAG, MainActivity.isFetchingCourseTOnData);
		DD.d(TAG, MainActivity.isFetchedCourseTOnData);
		// The fetched flag takes priority over the fetching flag. The overlay is visible only
		// while fetching has started and not yet finished; otherwise, including when neither flag
		// is set, it stays hidden.
		if(MainActivity.isFetchedCourseTOnData)
		{
			MainActivity.rlLoading.setVisibility(View.INVISIBLE);
		}
		else if(MainActivity.isFetchingCourseTOnData)
		{
			MainActivity.rlLoading.setVisibility(View.VISIBLE);
		}
		else
			MainActivity.rlLoading.setVisibility(View.INVISIBLE);
			
	}
	
	/**
	 * 某个线上课程点击后的响应
	 * 判断是否登录，然后根据课程id跳转详情
	 * true:登陆成功
	 * false:登陆失败，先登录
	 */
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
			intent.putExtra("line", Constant.COURSE_ONLINE);
			// The course id is read from the ViewHolder tagged on the clicked row view, so it
			// depends on the adapter tagging each row.
			TCourseOnlineAdapter.ViewHolder holder = (TCourseOnlineAdapter.ViewHolder) view.getTag();
			int courseId = holder.id;
			intent.putExtra("courseId", courseId);
			DD.d(TAG, "onItemClick() -> courseId: " + courseId);
			intent.setClass(getActivity(), TCourseDetail.class);
		}
		// Both branches start an activity and then replace the default transition with a slide in
		// from the right.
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


	@Override
	public void onLoad()
	{
		DD.d(TAG, "onLoad()");
		pullHistoryData();
	}

	
	
	
	private void pullLatestData()
	{
		MyApplication.refreshTCourseOnData(10, 0L);
	}
	
	private void pullHistoryData()
	{
		// Uses the oldest update time held in MyApplication; this class never changes that value
		// itself.
		MyApplication.refreshTCourseOnData(10, MyApplication.oldestTOnUpdateTime);
	}
	
	/**
	 * Only defers to the superclass; the views held in fields are not cleared here.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
}
