/*
 * Shows a course screen with two ViewPagers, one for teaching and one for learning, each holding
 * an online page at index 0 and an offline page at index 1. Teach and learn buttons switch which
 * pager is visible and set num. Online and offline buttons, like page swipes, move one shared pair
 * of underline views, and linet and linel remember each pager's page so switching modes restores
 * it. The add button routes to login or to the add form that matches num. The static part is
 * separate: arc menu clicks call screeningCourse, which filters MyApplication's four course lists
 * by type into four static lists and notifies MainActivity.handler, and three static helpers
 * format course fields as text.
 */
package cn.fenretor.funcourse.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.MyFragmentPagerAdapter;
import cn.fenretor.funcourse.data.entity.LCourseOfflineEntity;
import cn.fenretor.funcourse.data.entity.LCourseOnlineEntity;
import cn.fenretor.funcourse.data.entity.TCourseOfflineEntity;
import cn.fenretor.funcourse.data.entity.TCourseOnlineEntity;
import cn.fenretor.funcourse.screen.course.AddLCourseActivity;
import cn.fenretor.funcourse.screen.course.AddTCourseFirstActivity;
import cn.fenretor.funcourse.screen.course.LCourseOfflineFragment;
import cn.fenretor.funcourse.screen.course.LCourseOnlineFragment;
import cn.fenretor.funcourse.screen.course.TCourseOfflineFragment;
import cn.fenretor.funcourse.screen.course.TCourseOnlineFragment;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.ArcMenu;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.TimeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CourseScreenFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "CourseScreenFragment";

	private View view;
	private ImageView ivMainScreenAdd;
	private Button btnMainScreenLearn, btnMainScreenTeach, btnMainScreenOnline,
			btnMainScreenOffline;
	private View vMainScreenOnline, vMainScreenOffline;
	public ViewPager vpMainScreenContentTeach, vpMainScreenContentLearn;
	private ArrayList<Fragment> fragmentsListTeach, fragmentsListLearn;
	/**
	 * The four page fragments, built in initViewPager and placed in the pagers in the order
	 * online, offline.
	 */
	public Fragment tCourseOnline, tCourseOffline, lCourseOnline, lCourseOffline;
	/**
	 * Mode flag: 1 means teaching and 2 means learning; it starts at 1, so the add button opens
	 * the teaching form until the learn button is pressed.
	 */
	private int num = 1;
	/**
	 * Last selected page of the teach pager (linet) and the learn pager (linel), 0 for online and
	 * 1 for offline, reapplied when the user switches back to that mode.
	 */
	private int linet = 0, linel = 0;

	private ArcMenu amMainScreenSelect;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's XML layout params are not resolved against
		// container.
		view = inflater.inflate(R.layout.screen_course, null);
		// init must run first, because setListener and initViewPager dereference the views it
		// looks up.
		init();
		setListener();
		initViewPager(view);
		return view;
	}

	/**
	 * 初始化ViewPager
	 **/
	private void initViewPager(View view) {
		// List order fixes the page indices, online at 0 and offline at 1; every switch on
		// position, linet or linel in this class depends on that order.
		fragmentsListTeach = new ArrayList<Fragment>();
		fragmentsListLearn = new ArrayList<Fragment>();
		tCourseOnline = new TCourseOnlineFragment();
		tCourseOffline = new TCourseOfflineFragment();
		lCourseOnline = new LCourseOnlineFragment();
		lCourseOffline = new LCourseOfflineFragment();
		fragmentsListTeach.add(tCourseOnline);
		fragmentsListTeach.add(tCourseOffline);

		fragmentsListLearn.add(lCourseOnline);
		fragmentsListLearn.add(lCourseOffline);
		vpMainScreenContentTeach.setAdapter(new MyFragmentPagerAdapter(
				getChildFragmentManager(), fragmentsListTeach));
		vpMainScreenContentLearn.setAdapter(new MyFragmentPagerAdapter(
				getChildFragmentManager(), fragmentsListLearn));

		vpMainScreenContentTeach.setCurrentItem(0);
		vpMainScreenContentLearn.setCurrentItem(0);

		// A swipe on the teach pager stores the new page in linet and recolors the underline
		// views. Those views are shared with the learn pager, so only the visible pager's listener
		// should matter.
		vpMainScreenContentTeach
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						switch (position) {
						case 0:
							linet = 0;
							vMainScreenOffline.setBackgroundColor(Color.WHITE);
							vMainScreenOnline.setBackgroundColor(getResources()
									.getColor(R.color.main_green));
							break;
						case 1:
							linet = 1;
							vMainScreenOnline.setBackgroundColor(Color.WHITE);
							vMainScreenOffline
									.setBackgroundColor(getResources()
											.getColor(R.color.main_green));
							break;

						default:
							break;
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});

		// Mirrors the teach listener but records the page in linel.
		vpMainScreenContentLearn
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						switch (position) {
						case 0:
							linel = 0;
							vMainScreenOffline.setBackgroundColor(Color.WHITE);
							vMainScreenOnline.setBackgroundColor(getResources()
									.getColor(R.color.main_green));
							break;
						case 1:
							linel = 1;
							vMainScreenOnline.setBackgroundColor(Color.WHITE);
							vMainScreenOffline
									.setBackgroundColor(getResources()
											.getColor(R.color.main_green));
							break;

						default:
							break;
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
	}

	/**
	 * 设置点击监听
	 **/
	private void setListener() {
		ivMainScreenAdd.setOnClickListener(this);
		btnMainScreenLearn.setOnClickListener(this);
		btnMainScreenTeach.setOnClickListener(this);
		btnMainScreenOnline.setOnClickListener(this);
		btnMainScreenOffline.setOnClickListener(this);
	}

	/**
	 * 按钮点击事件
	 **/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_MainScreen_add:
			Intent intent = new Intent();
			// Without a login, the button opens LoginActivity, finishes the host activity and
			// returns before either add form can start.
			if(!MyApplication.isLogined) {
				intent.setClass(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.activity_come_from_right,
						R.anim.activity_exit_to_left);
				getActivity().finish();
				return;
			}
			// The shown code only ever assigns 1 or 2 to num, so the else branch is reached only
			// if that changes.
			if (num == 1) {
				intent.setClass(getActivity(), AddTCourseFirstActivity.class);
			} else if (num == 2) {
				intent.setClass(getActivity(), AddLCourseActivity.class);
			} else {
				break;
			}
			startActivity(intent);
			getActivity().overridePendingTransition(
					R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
			break;
		// Switches to teaching mode. The underline is redrawn from linet because the shared views
		// may still show the learn pager's page.
		case R.id.btn_MainScreen_teach:
			num = 1;
			btnMainScreenTeach.setBackgroundResource(R.drawable.left_on);
			btnMainScreenTeach.setTextColor(getResources().getColor(
					R.color.main_green));
			btnMainScreenLearn.setBackgroundResource(R.drawable.right_nm);
			btnMainScreenLearn.setTextColor(Color.WHITE);
			vpMainScreenContentLearn.setVisibility(View.GONE);
			vpMainScreenContentTeach.setVisibility(View.VISIBLE);
			vpMainScreenContentTeach.setCurrentItem(linet);
			switch (linet) {
			case 0:
				vMainScreenOffline.setBackgroundColor(Color.WHITE);
				vMainScreenOnline.setBackgroundColor(getResources().getColor(
						R.color.main_green));
				break;
			case 1:
				vMainScreenOnline.setBackgroundColor(Color.WHITE);
				vMainScreenOffline.setBackgroundColor(getResources().getColor(
						R.color.main_green));
				break;
			default:
				break;
			}
			break;
		// Switches to learning mode. It first asks for learn-course data, then restores linel and
		// the underline as the teach branch does.
		case R.id.btn_MainScreen_learn:
			loadLCourseFromServer();
			num = 2;
			btnMainScreenLearn.setBackgroundResource(R.drawable.right_on);
			btnMainScreenLearn.setTextColor(getResources().getColor(
					R.color.main_green));
			btnMainScreenTeach.setBackgroundResource(R.drawable.left_nm);
			btnMainScreenTeach.setTextColor(Color.WHITE);
			vpMainScreenContentTeach.setVisibility(View.GONE);
			vpMainScreenContentLearn.setVisibility(View.VISIBLE);
			vpMainScreenContentLearn.setCurrentItem(linel);
			switch (linel) {
			case 0:
				vMainScreenOffline.setBackgroundColor(Color.WHITE);
				vMainScreenOnline.setBackgroundColor(getResources().getColor(
						R.color.main_green));
				break;
			case 1:
				vMainScreenOnline.setBackgroundColor(Color.WHITE);
				vMainScreenOffline.setBackgroundColor(getResources().getColor(
						R.color.main_green));
				break;
			default:
				break;
			}
			break;
		// Moves the underline to online and turns only the pager of the current mode to page 0,
		// keeping linet or linel in step. The other pager keeps its page.
		case R.id.btn_MainScreen_Online:
			vMainScreenOnline.setBackgroundColor(getResources().getColor(
					R.color.main_green));
			vMainScreenOffline.setBackgroundColor(Color.WHITE);
			if (num == 1) {
				vpMainScreenContentTeach.setCurrentItem(0);
				linet = 0;
			}
			if (num == 2) {
				vpMainScreenContentLearn.setCurrentItem(0);
				linel = 0;
			}

			break;
		// Offline counterpart of the branch above: page 1 for whichever mode num selects.
		case R.id.btn_MainScreen_Offline:
			vMainScreenOffline.setBackgroundColor(getResources().getColor(
					R.color.main_green));
			vMainScreenOnline.setBackgroundColor(Color.WHITE);
			if (num == 1) {
				vpMainScreenContentTeach.setCurrentItem(1);
				linet = 1;
			}
			if (num == 2) {
				vpMainScreenContentLearn.setCurrentItem(1);
				linel = 1;
			}
			break;
		default:
			break;
		}
	}

	/** 初始化 **/
	private void init() {
		// Looks up every view used elsewhere in the class and then fills the arc menu, so it must
		// run after the layout is inflated.
		ivMainScreenAdd = (ImageView) view.findViewById(R.id.iv_MainScreen_add);
		btnMainScreenLearn = (Button) view
				.findViewById(R.id.btn_MainScreen_learn);
		btnMainScreenTeach = (Button) view
				.findViewById(R.id.btn_MainScreen_teach);
		btnMainScreenOnline = (Button) view
				.findViewById(R.id.btn_MainScreen_Online);
		btnMainScreenOffline = (Button) view
				.findViewById(R.id.btn_MainScreen_Offline);
		vMainScreenOnline = view.findViewById(R.id.v_MainScreen_Online_line);
		vMainScreenOffline = view.findViewById(R.id.v_MainScreen_Offline_line);
		vpMainScreenContentTeach = (ViewPager) view
				.findViewById(R.id.vp_content_mainscreen_teach);
		vpMainScreenContentLearn = (ViewPager) view
				.findViewById(R.id.vp_content_mainscreen_learn);
		amMainScreenSelect = (ArcMenu) view
				.findViewById(R.id.am_MainActivity_Select);
		initArcMenu(amMainScreenSelect, ITEM_DRAWABLES);
	}

	/**
	 * The fetching flag is set to true on every call, even when both lists are already marked as
	 * fetched and no refresh is requested. Each list is refreshed only when its own fetched flag
	 * is false.
	 */
	private void loadLCourseFromServer() {
		DD.d(TAG, "loadLCourseFromServer()");
		MainActivity.isFetchingCourseLOnData = true;
		if (!MainActivity.isFetchedCourseLOnData) {
			MyApplication.refreshLCourseOnData(10, 0L);
		}
		if (!MainActivity.isFetchedCourseLOffData){
			MyApplication.refreshLCourseOffData(10, 0L);
		}
	}

	// *********************************************
	/** 以下是生命周期函数 **/

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		DD.d(TAG, "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DD.d(TAG, "onCreate()");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DD.d(TAG, "onActivityCreated()");
	}

	@Override
	public void onStart() {
		super.onStart();
		DD.d(TAG, "onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		DD.d(TAG, "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		DD.d(TAG, "onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
		DD.d(TAG, "onStop()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DD.d(TAG, "onDestroyView()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DD.d(TAG, "onDestroy()");
	}

	/**
	 * The reflection depends on the private field name in the support Fragment class; if the field
	 * is missing or cannot be set, the exception is rethrown unchecked and detaching fails.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		DD.d(TAG, "onDetach()");
		// Clear the child fragment manager so a re-attach does not reuse a stale one
		try {
			Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// *********************************************

	private void initArcMenu(ArcMenu menu, int[] itemDrawables) {
		// Adds one image item per drawable, rotated 90 degrees. The loop index is copied into a
		// final local so each anonymous listener keeps its own value; clicking item i calls
		// screeningCourse(i + 1).
		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {
			ImageView item = new ImageView(getActivity());
			item.setImageResource(itemDrawables[i]);
			item.setRotation(90f);

			final int position = i;
			menu.addItem(item, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DD.d(TAG, "arc menu -> onClick() -> position: " + position);
					screeningCourse(position + 1);
				}
			});
		}
	}

	/**
	 * The order must match the type constants below. Index 0 gives type 1 (profession), and index
	 * 5 gives type 6, which means all courses.
	 */
	private static final int[] ITEM_DRAWABLES = { R.drawable.course,
			R.drawable.music, R.drawable.photo, R.drawable.sport,
			R.drawable.other, R.drawable.all };

	// 1,2,3,4,5个人课程、6类别全部课程
	public static int COURSE_TYPE = 6;
	/**
	 * Type ids 1 to 5 each pair with a display name that parseCourseType returns; COURSE_TYPE_ALL
	 * has no name.
	 */
	public static final int COURSE_TYPE_PROFESSION = 1;
	public static final String COURSE_TYPE_PROFESSION_NAME = "专业课程";

	public static final int COURSE_TYPE_MUSIC = 2;
	public static final String COURSE_TYPE_MUSIC_NAME = "音乐器乐";

	public static final int COURSE_TYPE_PHOTOGRAPHY = 3;
	public static final String COURSE_TYPE_PHOTOGRAPHY_NAME = "摄影美工";

	public static final int COURSE_TYPE_SPORT = 4;
	public static final String COURSE_TYPE_SPORT_NAME = "运动养生";

	public static final int COURSE_TYPE_ENTERTAINMENT = 5;
	public static final String COURSE_TYPE_ENTERTAINMENT_NAME = "娱乐其他";

	public static final int COURSE_TYPE_ALL = 6;

	/**
	 * Synchronized on the class, so concurrent calls do not interleave clearing and filling the
	 * shared lists. For type 6 it only posts SCREENING_COURSE and leaves the four filtered lists
	 * with whatever they held before. For any other value it rebuilds them. For example, type 2
	 * over listTOnEntity with course types [1, 2, 2] keeps the second and third entries in their
	 * original order. A value outside 1 to 6 matches nothing and leaves all four lists empty.
	 */
	public static synchronized void screeningCourse(int courseType) {
		DD.d(TAG, "screeningCourse() -> courseType: " + courseType);

		COURSE_TYPE = courseType;

		if (COURSE_TYPE == COURSE_TYPE_ALL) {
			MainActivity.handler.sendEmptyMessage(MainActivity.SCREENING_COURSE);
			return;
		}

		// Clearing first stops repeated filtering from piling up duplicate entries.
		listTOnScreeninged.clear();
		listTOffScreeninged.clear();
		listLOnScreeninged.clear();
		listLOffScreeninged.clear();
		int size = MyApplication.listTOnEntity.size();
		for (int i = 0; i < size; i++) {
			if (COURSE_TYPE == MyApplication.listTOnEntity.get(i).courseType) {
				listTOnScreeninged.add(MyApplication.listTOnEntity.get(i));
			}
		}

		int sizeTOff = MyApplication.listTOffEntity.size();
		for (int i = 0; i < sizeTOff; i++) {
			if (COURSE_TYPE == MyApplication.listTOffEntity.get(i).courseType) {
				listTOffScreeninged.add(MyApplication.listTOffEntity.get(i));
			}
		}

		int sizeLOn = MyApplication.listLOnEntity.size();
		for (int i = 0; i < sizeLOn; i++) {
			if (COURSE_TYPE == MyApplication.listLOnEntity.get(i).courseType) {
				listLOnScreeninged.add(MyApplication.listLOnEntity.get(i));
			}
		}

		int sizeLOff = MyApplication.listLOffEntity.size();
		for (int i = 0; i < sizeLOff; i++) {
			if (COURSE_TYPE == MyApplication.listLOffEntity.get(i).courseType) {
				listLOffScreeninged.add(MyApplication.listLOffEntity.get(i));
			}
		}

		MainActivity.handler.sendEmptyMessage(MainActivity.SCREENING_COURSE);
	}

	/** 解析课程类型 **/
	public static String parseCourseType(int type) {
		String courseTypeName = "";
		switch (type) {
		case COURSE_TYPE_PROFESSION:
			courseTypeName = COURSE_TYPE_PROFESSION_NAME;
			break;
		case COURSE_TYPE_MUSIC:
			courseTypeName = COURSE_TYPE_MUSIC_NAME;
			break;

		case COURSE_TYPE_PHOTOGRAPHY:
			courseTypeName = COURSE_TYPE_PHOTOGRAPHY_NAME;
			break;
		case COURSE_TYPE_SPORT:
			courseTypeName = COURSE_TYPE_SPORT_NAME;
			break;
		case COURSE_TYPE_ENTERTAINMENT:
			courseTypeName = COURSE_TYPE_ENTERTAINMENT_NAME;
			break;
		default:
			break;
		}

		return courseTypeName;
	}

	/** 解析时间 **/
	public static String praseTime(long beginTime, long endTime) {
		String begin = TimeUtils.getStringTime(beginTime, "MM/dd HH:mm");
		String end = TimeUtils.getStringTime(endTime, "MM/dd HH:mm");
		String result = begin + " ~ " + end;
		return result;
	}

	/** 解析人数 **/
	public static String parsePersonCount(int appliedCount, int personLimit) {
		String result = appliedCount + "/" + personLimit;
		return result;
	}

	/**
	 * Static, so they are shared by every instance and survive the fragment's view. Only
	 * screeningCourse fills them, and they hold the same entity objects as MyApplication's lists,
	 * not copies.
	 */
	public static ArrayList<TCourseOnlineEntity> listTOnScreeninged = new ArrayList<TCourseOnlineEntity>();
	public static ArrayList<TCourseOfflineEntity> listTOffScreeninged = new ArrayList<TCourseOfflineEntity>();
	public static ArrayList<LCourseOnlineEntity> listLOnScreeninged = new ArrayList<LCourseOnlineEntity>();
	public static ArrayList<LCourseOfflineEntity> listLOffScreeninged = new ArrayList<LCourseOfflineEntity>();
}
