/*
 * Shows either the signed-in user's profile card or a login prompt, and sends taps on its rows to
 * other screens. onCreateView inflates the layout, and init binds the views, sets visibility from
 * MyApplication.isLogined and registers this fragment as the click and pull-to-refresh listener.
 * Each onStart calls loadDataFromServer. When MainActivity.isFetchedMeData is set, it redraws at
 * once from MyApplication.userEntity; otherwise, if logged in and online, it shows the rlLoading
 * overlay and calls MyApplication.loadPersonalData. refreshUI reads only static shared state, so
 * any holder of this fragment can call it to redraw once data has arrived.
 */
package cn.fenretor.funcourse.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.screen.me.FeedBackActivity;
import cn.fenretor.funcourse.screen.me.MyCourseActivity;
import cn.fenretor.funcourse.screen.me.MyFavouriteActivity;
import cn.fenretor.funcourse.screen.me.PersonalInfoActivity;
import cn.fenretor.funcourse.screen.me.SettingActivity;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.third.CustomShareBoard;
import cn.fenretor.funcourse.util.CommonUtils;
import cn.fenretor.funcourse.util.CustomImageView;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.RefreshLoadLayout;
import cn.fenretor.funcourse.util.Tip;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Field;

import org.apache.http.util.TextUtils;

public class MeScreenFragment extends Fragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "MeScreenFragment";
	/** Picasso holds a Target weakly, so the screen keeps its head portrait's own. */
	private Target faceTarget;

	private View view;

	/**
	 * 下拉刷新容器
	 */
	private RefreshLoadLayout refreshLoadLayout;

	/**
	 * 个人信息界面
	 */
	private RelativeLayout rlPersonalCard;
	/**
	 * Holds the login button and is shown only while logged out; it is always the opposite of
	 * rlPersonalCard.
	 */
	private RelativeLayout rlPersonalLogin;
	private RelativeLayout rlPersonalMyCourse;
	private RelativeLayout rlPersonalMyFavourite;
	private RelativeLayout rlPersonalAppShare;
	private RelativeLayout rlPersonalFeedBack;
	private RelativeLayout rlPersonalSetting;

	/**
	 * Static, so code outside this instance can show or hide the overlay. init reassigns it, so it
	 * points at the view created most recently.
	 */
	public static RelativeLayout rlLoading;
	private Button btnLogin;

	private TextView tvPersonalAge;
	private TextView tvPersonalConstellation;
	private TextView tvPersonalName;
	private TextView tvPersonalSignature;
	private ImageView ivPersonalSex;
	private CustomImageView cvPersonalPic;
	
	// 下拉刷新颜色
	private static final int REFRESH_COLOR_1 = android.R.color.holo_blue_bright;
	private static final int REFRESH_COLOR_2 = android.R.color.holo_green_light;
	private static final int REFRESH_COLOR_3 = android.R.color.holo_orange_light;
	private static final int REFRESH_COLOR_4 = android.R.color.holo_red_light;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout_ attributes in screen_me are not applied
		// against container.
		view = inflater.inflate(R.layout.screen_me, null);
		// init looks up children in view, so view must be assigned first.
		init();
		return view;
	}

	private void init() {
		refreshLoadLayout = (RefreshLoadLayout) view.findViewById(R.id.refresh_load_layout);
		btnLogin = (Button) view.findViewById(R.id.btn_personal_login);
		cvPersonalPic = (CustomImageView) view
				.findViewById(R.id.cv_personal_face_pic);
		tvPersonalAge = (TextView) view.findViewById(R.id.tv_personal_age);
		tvPersonalConstellation = (TextView) view
				.findViewById(R.id.tv_personal_constellation);
		tvPersonalName = (TextView) view.findViewById(R.id.tv_personal_name);
		tvPersonalSignature = (TextView) view
				.findViewById(R.id.tv_personal_signature);
		ivPersonalSex = (ImageView) view.findViewById(R.id.iv_personal_sex);
		rlPersonalMyCourse = (RelativeLayout) view.findViewById(R.id.rl_personal_MyCourse);
		rlPersonalMyFavourite = (RelativeLayout) view.findViewById(R.id.rl_personal_MyFavourites);
		rlPersonalAppShare = (RelativeLayout) view.findViewById(R.id.rl_personal_Share);
		rlPersonalFeedBack = (RelativeLayout) view.findViewById(R.id.rl_personal_Feedback);
		rlPersonalSetting = (RelativeLayout) view.findViewById(R.id.rl_personal_Setting);
		rlPersonalCard = (RelativeLayout) view.findViewById(R.id.rl_personal_card_info);
		rlPersonalLogin = (RelativeLayout) view.findViewById(R.id.rl_personal_login);
		rlLoading = (RelativeLayout) view.findViewById(R.id.rl_loading);
		// Returning true consumes every touch, so while the overlay is visible the rows beneath it
		// get no taps.
		rlLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//拦截事件
				v.performClick();
				return true;
			}
		});
		// 登陆状态控制
		if (!MyApplication.isLogined) {
			rlPersonalCard.setVisibility(View.GONE);
			rlPersonalLogin.setVisibility(View.VISIBLE);
			ivPersonalSex.setVisibility(View.INVISIBLE);
		} else {
			rlPersonalCard.setVisibility(View.VISIBLE);
			rlPersonalLogin.setVisibility(View.GONE);
			rlPersonalCard.setOnClickListener(this);
		}
		// set refreshing color
		refreshLoadLayout.setColorScheme(REFRESH_COLOR_1, REFRESH_COLOR_2, REFRESH_COLOR_3, REFRESH_COLOR_4);
		refreshLoadLayout.setOnRefreshListener(this);
		
		// Every row and the login button route to onClick, which checks the login state before
		// looking at the id.
		btnLogin.setOnClickListener(this);
		rlPersonalAppShare.setOnClickListener(this);
		rlPersonalFeedBack.setOnClickListener(this);
		rlPersonalMyCourse.setOnClickListener(this);
		rlPersonalMyFavourite.setOnClickListener(this);
		rlPersonalSetting.setOnClickListener(this);
	}

	// 从网络加载个人信息数据
	private void loadDataFromServer() {
		DD.d(TAG, "loadDataFromServer()");
		DD.d(TAG, "MainActivity.doFetchMeData: " + MainActivity.isFetchingMeData +", -> MainActivity.isFetchedMeData: " + MainActivity.isFetchedMeData);
		//加载数据
		if (MainActivity.isFetchedMeData) {
			DD.d(TAG, "loadDataFromServer(): return");
			refreshUI();
			return;
		}
		//加载数据
		if(MyApplication.isLogined && CommonUtils.isNetWorkConnected(getActivity())) {
			//显示progress
			rlLoading.setVisibility(View.VISIBLE);
			MyApplication.loadPersonalData();			
		}
	}

	// 刷新界面
	public void refreshUI() {
		DD.d(TAG, "refreshUI()");
		//控件状态
		if (!MyApplication.isLogined) {
			rlPersonalCard.setVisibility(View.GONE);
			rlPersonalLogin.setVisibility(View.VISIBLE);
			ivPersonalSex.setVisibility(View.INVISIBLE);
		} else {
			rlPersonalCard.setVisibility(View.VISIBLE);
			rlPersonalLogin.setVisibility(View.GONE);
			rlPersonalCard.setOnClickListener(this);
		}
		//下拉刷新菊花
		refreshLoadLayout.setRefreshing(false);
		//设置用户头像
		if(!TextUtils.isEmpty(MyApplication.userEntity.facepic)) {
			// The assignment inside the call keeps the new Target in the field, and each call
			// replaces the previous one. On failure the picture is left unchanged.
			Picasso.with(getActivity()).load(MyApplication.userEntity.facepic).into(faceTarget = new Target() {
				
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}
				
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					cvPersonalPic.setImageBitmap(bitmap);
				}
				
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
				}
			});
		}
		tvPersonalName.setText(MyApplication.userEntity.nickname);
		// The icon is made visible first, then hidden again unless sex matches one of the two
		// strings. For example, a null sex ends INVISIBLE.
		ivPersonalSex.setVisibility(View.VISIBLE);
		if("男".equals(MyApplication.userEntity.sex)) {
			ivPersonalSex.setImageResource(R.drawable.sex_man);
		} else if ("女".equals(MyApplication.userEntity.sex)) {
			ivPersonalSex.setImageResource(R.drawable.sex_woman);
		} else {
			ivPersonalSex.setVisibility(View.INVISIBLE);
		}
		tvPersonalConstellation.setText(MyApplication.userEntity.constellation);
		DD.d(TAG, "refreshUI() -> MyApplication.userEntity.age: " + MyApplication.userEntity.age);
		// A born value of 0 counts as unset, so the age text is not overwritten and keeps whatever
		// it showed before.
		if(MyApplication.userEntity.born != 0) {
			tvPersonalAge.setText(String.valueOf(MyApplication.userEntity.age));
		}
		tvPersonalSignature.setText(MyApplication.userEntity.signature);
	}
	

	@Override
	public void onClick(View v) {
		// The same Intent object is reused by every branch. The share row never uses it.
		Intent intent = new Intent();
		// While logged out, any tapped view leads to LoginActivity, and the id switch runs only
		// when logged in.
		if (!MyApplication.isLogined) {
			intent.setClass(getActivity(), LoginActivity.class);
			startActivity(intent);
			// The transition override takes effect only when it follows startActivity.
			getActivity().overridePendingTransition(R.anim.activity_come_from_right,
					R.anim.activity_exit_to_left);
		} else {
			switch (v.getId()) {
			// 个人信息卡
			case R.id.rl_personal_card_info:
				intent.setClass(getActivity(), PersonalInfoActivity.class);
				// "type" is passed as a string and "visitorType" as an int. The receiver must read
				// them with matching types.
				intent.putExtra("type", Constant.TYPE_USER_SELF);
				intent.putExtra("visitorType", Constant.VISITOR_TYPE_MYSELF);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_come_from_right,
						R.anim.activity_exit_to_left);
				break;
			// 我的课程
			case R.id.rl_personal_MyCourse:
				intent.setClass(getActivity(), MyCourseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_come_from_right,
						R.anim.activity_exit_to_left);
				break;
			// 我的收藏
			case R.id.rl_personal_MyFavourites:
				intent.setClass(getActivity(), MyFavouriteActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_come_from_right,
						R.anim.activity_exit_to_left);
				break;
			// 应用推荐
			case R.id.rl_personal_Share:
				// Sharing opens a popup on top of this screen instead of starting an activity.
				postShare();
				break;
			// 反馈与帮助
			case R.id.rl_personal_Feedback:
				intent.setClass(getActivity(), FeedBackActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_come_from_right,
						R.anim.activity_exit_to_left);
				break;
			// 设置
			case R.id.rl_personal_Setting:
				intent.setClass(getActivity(), SettingActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_come_from_right,
						R.anim.activity_exit_to_left);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 分享
	 */
	private void postShare() {
		// Depends on MainActivity.instance being set and holding its controller.
		CustomShareBoard shareBoard = new CustomShareBoard(getActivity(),
				MainActivity.instance.controller);
		// Anchored to the window's decor view at the bottom with zero offsets, so it covers the
		// full width of the screen's base.
		shareBoard.showAtLocation(getActivity().getWindow().getDecorView(),
				Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onRefresh() {
		DD.d(TAG, "onRefresh()");
		if (MyApplication.isLogined) {
			MyApplication.loadPersonalData();
		} else {
			Tip.showToast(getActivity(), "未登录");
			refreshLoadLayout.setRefreshing(false);
		}
	}

	/**
	 * Except for onStart and onDetach, the lifecycle overrides in this class only log.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		DD.d(TAG, "onAttach()");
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
		// Runs on every start, including the return from a child activity, so the screen is
		// redrawn each time it becomes visible.
		loadDataFromServer();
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DD.d(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DD.d(TAG, "onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		DD.d(TAG, "onDetach()");
		// 通过反射清空子FragmentManager
	    try {
	        // Clearing the support Fragment's private child manager makes the next
	        // getChildFragmentManager call build a new one instead of reusing the one bound to the
	        // old activity. If no field has this name, detaching throws a RuntimeException.
	        Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
	        field.setAccessible(true);
	        field.set(this, null);
	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DD.d(TAG, "onDestroyView()");
	}

}
