/*
 * Hosts a two-page ViewPager, with notifications at index 0 and the friend list at index 1. Each
 * page has a tab button and an underline view. Tapping a button and swiping both drive the same
 * underline colors: main_green for the selected tab and white for the other. onCreateView runs in
 * a fixed order: init binds the views, setListener registers clicks, then initViewPager builds the
 * two child fragments and the adapter. The add icon opens AddFriendActivity, or LoginActivity
 * while logged out.
 */
package cn.fenretor.funcourse.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.adapter.MyFragmentPagerAdapter;
import cn.fenretor.funcourse.screen.message.AddFriendActivity;
import cn.fenretor.funcourse.screen.message.FriendListScreenFragment;
import cn.fenretor.funcourse.screen.message.NotificationScreenFragment;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.DD;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MessageScreenFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "MessageScreenFragment";

	private View view;

	// 消息中心界面
	public ViewPager vpMessageCenterScreenContent;
	private ImageView ivMessageCenterScreenAdd;
	private Button btnMessageCenterScreennotification;
	private Button btnMessageCenterScreenfriend;
	private View vMessageCenterScreennotification;
	private View vMessageCenterScreenfriend;
	/**
	 * A separate static field from the one in MeScreenFragment. init reassigns it on every
	 * onCreateView.
	 */
	public static RelativeLayout rlLoading;
	public ArrayList<Fragment> fragmentList;
	public Fragment notificationScreen;
	public Fragment friendListScreen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		// Inflated without a parent, so the root's layout_ attributes are not applied against
		// container.
		view = inflater.inflate(R.layout.screen_message, null);
		// init must run before setListener and initViewPager, because both use the views it binds.
		init();
		setListener();
		initViewPager(view);
		return view;
	}

	private void initViewPager(View view) {
		fragmentList = new ArrayList<Fragment>();
		// New page fragments are created on every onCreateView. They are nested through
		// getChildFragmentManager, so they belong to this fragment and not to the activity.
		notificationScreen = new NotificationScreenFragment();
		friendListScreen = new FriendListScreenFragment();
		fragmentList.add(notificationScreen);
		fragmentList.add(friendListScreen);
		vpMessageCenterScreenContent.setAdapter(new MyFragmentPagerAdapter(
				getChildFragmentManager(), fragmentList));
		// The page listener is attached after this call, so selecting page 0 here fires no
		// onPageSelected. The initial underline colors therefore come from the layout.
		vpMessageCenterScreenContent.setCurrentItem(0);
		vpMessageCenterScreenContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// For example, a swipe to 1 turns the notification line white and the friend line
				// main_green. Other positions change nothing.
				switch (position) {
				case 0:
					vMessageCenterScreenfriend.setBackgroundColor(Color.WHITE);
					vMessageCenterScreennotification
							.setBackgroundColor(getResources().getColor(
									R.color.main_green));
					break;
				case 1:
					vMessageCenterScreennotification
							.setBackgroundColor(Color.WHITE);
					vMessageCenterScreenfriend
							.setBackgroundColor(getResources().getColor(
									R.color.main_green));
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

	private void setListener() {
		btnMessageCenterScreennotification.setOnClickListener(this);
		btnMessageCenterScreenfriend.setOnClickListener(this);
		ivMessageCenterScreenAdd.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 添加
		case R.id.iv_MessageCenterScreen_add:
			// Built only for the add icon. The tab cases switch pages instead of starting
			// activities.
			Intent intent = new Intent();
			// 未登录
			if (!MyApplication.isLogined) {
				intent.setClass(getActivity(), LoginActivity.class);
			} else {
				intent.setClass(getActivity(), AddFriendActivity.class);
			}
			startActivity(intent);
			getActivity().overridePendingTransition(
					R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
			break;
		// 通知
		case R.id.btn_MessageCenterScreen_Notification:
			// 变更下方选中条
			vMessageCenterScreennotification.setBackgroundColor(getResources()
					.getColor(R.color.main_green));
			vMessageCenterScreenfriend.setBackgroundColor(Color.WHITE);
			// 加载内容
			vpMessageCenterScreenContent.setCurrentItem(0);
			break;
		// 好友
		case R.id.btn_MessageCenterScreen_Friend:
			// 变更下方选中条
			vMessageCenterScreennotification.setBackgroundColor(Color.WHITE);
			vMessageCenterScreenfriend.setBackgroundColor(getResources()
					.getColor(R.color.main_green));
			// 加载内容
			vpMessageCenterScreenContent.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	private void init() {
		// 消息中心界面
		ivMessageCenterScreenAdd = (ImageView) view
				.findViewById(R.id.iv_MessageCenterScreen_add);
		btnMessageCenterScreennotification = (Button) view
				.findViewById(R.id.btn_MessageCenterScreen_Notification);
		btnMessageCenterScreenfriend = (Button) view
				.findViewById(R.id.btn_MessageCenterScreen_Friend);
		vMessageCenterScreennotification = view
				.findViewById(R.id.v_MessageCenterScreen_Notification_line);
		vMessageCenterScreenfriend = view
				.findViewById(R.id.v_MessageCenterScreen_friend_line);
		vpMessageCenterScreenContent = (ViewPager) view.findViewById(R.id.vp_messagecenter_content);
		rlLoading = (RelativeLayout) view.findViewById(R.id.rl_loading);
		// Consumes every touch, so while the overlay is visible the pager and tabs beneath it get
		// no input.
		rlLoading.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return true;
			}
		});
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DD.d(TAG, "onDetach()");
		// 通过反射清空子FragmentManager
		try {
			// Sets the support Fragment's private child manager to null so that the next
			// getChildFragmentManager call builds a new one. If no field has this name, detaching
			// throws.
			Field field = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			field.setAccessible(true);
			field.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * These remaining lifecycle overrides only log.
	 */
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
}
