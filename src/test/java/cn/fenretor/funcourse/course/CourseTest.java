/*
 * Drives the course tab end to end under Robolectric against the running backend. Each test
 * creates users and courses directly over HTTPS, as another install would, then starts
 * MainActivity and taps, drags and types through lists, detail pages, dialogs and publishing
 * screens. It checks what shows on screen and, where needed, what the backend stored. Every wait
 * runs through WorkerAwareLooper, so the app's worker threads settle before the main looper runs.
 * Screens the app starts are built from the next started intent, and each controller is kept for
 * teardown.
 */
package cn.fenretor.funcourse.course;

import cn.fenretor.funcourse.WorkerAwareLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.entity.UserEntity;
import cn.fenretor.funcourse.screen.CourseScreenFragment;
import cn.fenretor.funcourse.screen.course.AddLCourseActivity;
import cn.fenretor.funcourse.screen.course.AddTCourseFirstActivity;
import cn.fenretor.funcourse.screen.course.AddTCourseNextActivity;
import cn.fenretor.funcourse.screen.course.LCourseDetail;
import cn.fenretor.funcourse.screen.course.PickLocationAMapActivity;
import cn.fenretor.funcourse.screen.course.TCourseDetail;
import cn.fenretor.funcourse.screen.me.PersonalInfoActivity;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.TimeUtils;
import com.amap.api.services.core.GeoService;
import stub.backend.BackendServer;

/** The course tab from the app's start: lists, filter, details and their actions, publishing. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {
	/**
	 * One day is 86,400,000 ms; the courses begin one day from now.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * Every activity the test builds, so tearDown can destroy them newest first.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * A per-test marker: "c" plus nanoTime mod 100,000,000 in base 36. It goes into course titles,
	 * so a test finds its own rows among the courses other tests left on the backend.
	 */
	private final String tag = "c" + Long.toString(System.nanoTime() % 100000000L, 36);
	/**
	 * Saved because one test changes the default zone; tearDown restores it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private MainActivity main;

	@Before
	public void setUp() {
		BackendServer.ensureRunning();
		// a fresh install (the prefs and lists are static, so they outlive an earlier test): logged out,
		// nothing fetched, no filter, no position yet
		PreferenceUtils.setIsLogined(false);
		MyApplication.isLogined = false;
		MainActivity.isFetchedCourseTOnData = MainActivity.isFetchedCourseTOffData = false;
		MainActivity.isFetchedCourseLOnData = MainActivity.isFetchedCourseLOffData = false;
		CourseScreenFragment.COURSE_TYPE = CourseScreenFragment.COURSE_TYPE_ALL;
		MyApplication.listTOnEntity.clear();
		MyApplication.listTOffEntity.clear();
		MyApplication.listLOnEntity.clear();
		MyApplication.listLOffEntity.clear();
		MyApplication.userEntity = new UserEntity();
		// the device's position, as the host gives it: the app asked for one at its start
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// Latitude 30, longitude 120 is the point from which the expected distances are measured.
		here.setLatitude(30);
		here.setLongitude(120);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// Runs the queued location delivery on the main looper before any test steps.
		WorkerAwareLooper.idle();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// Newest first, so a later screen is stopped before the one it covered.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already destroyed
			}
		}
	}

	@Test
	public void teachLists_freeOrPaid_distance_pullToRefresh_andOlderPage() throws Exception {
		String pub = newUser("Tom")[1];
		for (int i = 0; i < 12; i++) {
			// i == 11 ? 12.5 : 0 makes only the newest online course paid, so both price texts get
			// checked.
			addCourse(pub, true, true, 1, tag + "-on" + i, i == 11 ? 12.5 : 0, 0, 0);
		}
		// 0.001 degree of latitude north of the device is about 111 m, and 0.02 degree is about
		// 2.2 km, which matches the texts asserted below.
		addCourse(pub, true, false, 2, tag + "-near", 0, 30.001, 120);
		addCourse(pub, true, false, 2, tag + "-far", 8, 30.02, 120);
		startMain();

		assertEquals("￥12.5", text(waitRow(R.id.lv_main_t_online, tag + "-on11"), R.id.tv_card_t_online_money));
		assertEquals("Free", text(waitRow(R.id.lv_main_t_online, tag + "-on10"), R.id.tv_card_t_online_money));
		// Index 0 is the oldest, so it is not on the first page.
		assertNull(row(R.id.lv_main_t_online, tag + "-on0"));
		waitRow(R.id.lv_main_t_offline, tag + "-far"); // both lists are in: no rebuild comes in between
		// at the end of the list, pull up: the next older page is added
		ListView list = (ListView) main.findViewById(R.id.lv_main_t_online);
		// Moving to the last row leaves the content unable to scroll further down, which
		// RefreshLoadLayout checks before it loads.
		list.setSelection(list.getCount() - 1);
		WorkerAwareLooper.idle();
		// An upward drag from the bottom passes the touch slop within the first moves and triggers
		// one load.
		drag(R.id.lv_main_t_online, false);
		waitRow(R.id.lv_main_t_online, tag + "-on0");
		// a course published meanwhile shows after a pull down at the top
		addCourse(pub, true, true, 3, tag + "-new", 0, 0, 0);
		((ListView) main.findViewById(R.id.lv_main_t_online)).setSelection(0);
		WorkerAwareLooper.idle();
		// The pull must start at the top, hence the selection of row 0 above.
		drag(R.id.lv_main_t_online, true);
		assertEquals("摄影美工", text(waitRow(R.id.lv_main_t_online, tag + "-new"), R.id.tv_card_t_online_type));

		main.findViewById(R.id.btn_MainScreen_Offline).performClick();
		View near = waitRow(R.id.lv_main_t_offline, tag + "-near");
		View far = waitRow(R.id.lv_main_t_offline, tag + "-far");
		assertEquals("111m", text(near, R.id.tv_card_t_offline_distance));
		assertEquals("2.2km", text(far, R.id.tv_card_t_offline_distance));
		assertEquals("place " + tag + "-far", text(far, R.id.tv_card_t_offline_address));
		assertEquals("Free", text(near, R.id.tv_card_t_offline_money));
		assertEquals("￥8.0", text(far, R.id.tv_card_t_offline_money));
		// 0 joined out of the per-person limit of 8 that addCourse sends.
		assertEquals("0/8", text(far, R.id.tv_card_t_offline_per_limit));
	}

	@Test
	public void learnTab_loadsLearnCourses_onlineAndOffline() throws Exception {
		String pub = newUser("Ann")[1];
		// One paid online course and one free offline course, 0.004 degree (about 445 m) from the
		// device.
		addCourse(pub, false, true, 2, tag + "-lon", 20, 0, 0);
		addCourse(pub, false, false, 4, tag + "-loff", 0, 30.004, 120);
		startMain();
		// A null title waits for any row, so the teach page has loaded before the learn list is
		// checked for still being empty.
		waitRow(R.id.lv_main_t_online, null);
		assertTrue(MyApplication.listLOnEntity.isEmpty()); // only the Learn tab loads them

		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		View online = waitRow(R.id.lv_main_l_online, tag + "-lon");
		assertEquals("音乐器乐", text(online, R.id.tv_card_l_online_type));
		assertEquals("￥20.0", text(online, R.id.tv_card_l_online_money));
		main.findViewById(R.id.btn_MainScreen_Offline).performClick();
		View offline = waitRow(R.id.lv_main_l_offline, tag + "-loff");
		assertEquals("445m", text(offline, R.id.tv_card_l_offline_distance));
		assertEquals("place " + tag + "-loff", text(offline, R.id.tv_card_l_offline_address));

		// with no network a pull down says so, and the pull ends
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		drag(R.id.lv_main_l_offline, true);
		// The refresh spinner shows first; the toast follows and the spinner stops.
		assertTrue(((SwipeRefreshLayout) main.findViewById(R.id.lv_main_l_offline).getParent()).isRefreshing());
		waitToast("网络连接有问题");
		assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.lv_main_l_offline).getParent()).isRefreshing());
	}

	@Test
	public void arcMenu_filtersAllFourListsByType_thenAll() throws Exception {
		String pub = newUser("Kim")[1];
		for (boolean teach : new boolean[] {true, false}) {
			for (boolean online : new boolean[] {true, false}) {
				// Titles are tag + teach + online + type, for example tag + "truefalse5" for an
				// offline teach course of type 5.
				addCourse(pub, teach, online, 1, tag + teach + online + 1, 0, 30, 120);
				addCourse(pub, teach, online, 5, tag + teach + online + 5, 0, 30, 120);
			}
		}
		startMain();
		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		// All four lists must hold their rows before filtering starts.
		waitRow(R.id.lv_main_l_online, tag + false + true + 5);
		waitRow(R.id.lv_main_l_offline, tag + false + false + 5);
		waitRow(R.id.lv_main_t_offline, tag + true + false + 5);

		ViewGroup items = (ViewGroup) main.findViewById(R.id.item_layout);
		// Six menu items; item 0 filters to type 1, item 4 to type 5, and item 5 brings all types
		// back.
		assertEquals(6, items.getChildCount());
		// The control is tapped before each item, because tapping an item collapses the menu
		// again.
		main.findViewById(R.id.control_layout).performClick();
		assertEquals(R.drawable.course, shadowOf(((ImageView) items.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.other, shadowOf(((ImageView) items.getChildAt(4)).getDrawable()).getCreatedFromResId());
		items.getChildAt(0).performClick();
		assertOnlyType(1);
		main.findViewById(R.id.control_layout).performClick();
		items.getChildAt(4).performClick();
		assertOnlyType(5);
		main.findViewById(R.id.control_layout).performClick();
		items.getChildAt(5).performClick();
		// After the reset, each list holds both types again.
		waitRow(R.id.lv_main_t_online, tag + true + true + 1);
		waitRow(R.id.lv_main_l_offline, tag + false + false + 1);
		waitRow(R.id.lv_main_l_offline, tag + false + false + 5);
	}

	@Test
	public void rowOpensDetail_teachAndLearn_loggedOutOpensLogin() throws Exception {
		String[] pub = newUser("Lee");
		// An offline teach course 0.001 degree away priced 15, and an online learn course.
		int t = addCourse(pub[1], true, false, 4, tag + "-t", 15, 30.001, 120);
		int l = addCourse(pub[1], false, true, 2, tag + "-l", 0, 0, 0);
		startMain();
		main.findViewById(R.id.btn_MainScreen_Offline).performClick();
		click(R.id.lv_main_t_offline, tag + "-t");
		// A logged-out tap opens the login screen instead of the detail page.
		logIn(next(LoginActivity.class), newUser("Vic")[0]);

		click(R.id.lv_main_t_offline, tag + "-t");
		Intent intent = nextIntent();
		// The intent carries "line" as "1" for this offline row, along with the course id the
		// backend returned.
		assertEquals("1", intent.getStringExtra("line"));
		assertEquals(t, intent.getIntExtra("courseId", -1));
		Activity detail = start(TCourseDetail.class, intent);
		waitText(detail, R.id.tv_detail_t_title, tag + "-t");
		assertEquals("运动养生", text(detail, R.id.tv_detail_t_type));
		// Address and remark are joined with a space; the detail price has no currency sign.
		assertEquals("place " + tag + "-t room 2", text(detail, R.id.tv_detail_t_address));
		assertEquals("15.0", text(detail, R.id.tv_detail_t_money));
		assertEquals("0/8", text(detail, R.id.tv_detail_t_per_limit));
		assertEquals("Lee", text(detail, R.id.tv_detail_t_card_name));

		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		click(R.id.lv_main_l_online, tag + "-l");
		Activity ldetail = next(LCourseDetail.class);
		waitText(ldetail, R.id.tv_detail_l_title, tag + "-l");
		// An online learn course has no address row.
		assertEquals(View.GONE, ldetail.findViewById(R.id.ll_detail_l_address).getVisibility());
		assertEquals(l, ldetail.getIntent().getIntExtra("courseId", -1));
	}

	@Test
	public void favourite_secondTimeSaysAlready() throws Exception {
		int id = addCourse(newUser("Pat")[1], true, true, 1, tag, 0, 0, 0);
		String session = logInFromMain();
		Activity detail = openDetail(R.id.lv_main_t_online, TCourseDetail.class);
		detail.findViewById(R.id.ll_detail_t_favourate).performClick();
		waitToast("收藏课程成功");
		detail.findViewById(R.id.ll_detail_t_favourate).performClick();
		waitToast("您已经收藏了此课程");
		// The first entry in the stored favourites is this course.
		assertEquals(id, call("LoadMyFavouriteListCard", session).path("MyFavouriteList").get(0).path("t_course_id").asInt());
	}

	@Test
	public void favouriteLearnCourse_secondTimeSaysAlready() throws Exception {
		addCourse(newUser("Ada")[1], false, true, 1, tag, 0, 0, 0);
		String session = logInFromMain();
		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		Activity detail = openDetail(R.id.lv_main_l_online, LCourseDetail.class);
		detail.findViewById(R.id.ll_detail_l_favourate).performClick();
		waitToast("成功");
		detail.findViewById(R.id.ll_detail_l_favourate).performClick();
		waitToast("此课程已经存在于你的收藏列表中");
		// Only one favourite is stored despite two taps.
		assertEquals(1, call("LoadMyFavouriteListCard", session).path("MyFavouriteList").size());
	}

	@Test
	public void report_firstReasonAsShown_orAChosenOne() throws Exception {
		String pub = newUser("Sam")[1];
		int t = addCourse(pub, true, true, 1, tag, 0, 0, 0);
		int l = addCourse(pub, false, true, 1, tag, 0, 0, 0);
		String session = logInFromMain();
		Activity detail = openDetail(R.id.lv_main_t_online, TCourseDetail.class);
		detail.findViewById(R.id.tv_detail_t_card_report).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The report dialog opens with reason 0 already checked.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the first reason, as pre-selected
		waitToast("举报课程成功，我们会尽快处理");
		// The backend view is polled until its reported flag turns 1.
		waitFor("reported", () -> detail(session, true, t).path("TCourseInfo").path("t_isReported").asInt() == 1);

		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		Activity ldetail = openDetail(R.id.lv_main_l_online, LCourseDetail.class);
		ldetail.findViewById(R.id.tv_detail_l_card_report).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// clickOnItem(2) checks the third reason before confirming.
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("成功");
		// Read once, right after the toast, with no polling.
		assertEquals(1, detail(session, false, l).path("LCourseInfo").path("t_isReported").asInt());
	}

	@Test
	public void apply_secondTimeSaysAlreadyApplied() throws Exception {
		String pub = newUser("Joe")[1];
		int id = addCourse(pub, true, true, 2, tag, 0, 0, 0);
		logInFromMain();
		Activity detail = openDetail(R.id.lv_main_t_online, TCourseDetail.class);
		detail.findViewById(R.id.ll_detail_t_join).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("报名课程中");
		// The second tap shows the refusal toast without any dialog being confirmed.
		detail.findViewById(R.id.ll_detail_t_join).performClick();
		waitToast("您已经报名了此课程，不能重复报名");
		// The publisher's pending requests hold exactly one entry, for this course.
		JsonNode waiting = call("AcceptRequestListData", pub).path("needHandleList");
		assertEquals(1, waiting.size());
		assertEquals(id, waiting.get(0).path("t_course_id").asInt());
	}

	@Test
	public void apply_toOwnCourse_isRefused_andMayBeTriedAgain() throws Exception {
		// The same user publishes both courses and then logs in, so each application is to that
		// user's own course.
		String[] me = newUser("Kim");
		addCourse(me[1], true, true, 2, tag, 0, 0, 0);
		addCourse(me[1], false, true, 2, tag, 0, 0, 0);
		startMain();
		main.findViewById(R.id.iv_MainActivity_personalscreen).performClick();
		WorkerAwareLooper.idle();
		main.findViewById(R.id.btn_personal_login).performClick();
		logIn(next(LoginActivity.class), me[0]);
		main.findViewById(R.id.iv_MainActivity_mainscreen).performClick();
		Activity detail = openDetail(R.id.lv_main_t_online, TCourseDetail.class);
		for (int i = 0; i < 2; i++) { // refused, so the second tap asks again
			detail.findViewById(R.id.ll_detail_t_join).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitToast("报名课程失败");
		}
		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		Activity ldetail = openDetail(R.id.lv_main_l_online, LCourseDetail.class);
		ldetail.findViewById(R.id.ll_detail_l_join).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("申请课程失败");
	}

	@Test
	public void comment_emptyIsRefused_textShowsOnTop() throws Exception {
		int id = addCourse(newUser("Eve")[1], false, true, 3, tag, 0, 0, 0);
		String session = logInFromMain();
		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		Activity detail = openDetail(R.id.lv_main_l_online, LCourseDetail.class);
		// a zone where it is now 15:xx, which a 12-hour clock would show as 03:xx
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (24 - System.currentTimeMillis() / 3600000 % 24) % 24 - 9)));
		comment(detail, "");
		waitToast("内容不能为空");
		comment(detail, "好课 " + tag);
		waitToast("评论成功");
		// The comment count text becomes 1.
		assertEquals("1", text(detail, R.id.tv_detail_l_comment));
		// Row 0 is the newest comment, built fresh from the adapter.
		View top = ((ListView) detail.findViewById(R.id.lv_detail_l_comment)).getAdapter().getView(0, null, null);
		assertEquals("我", text(top, R.id.tv_card_comment_name));
		assertEquals("好课 " + tag, text(top, R.id.tv_card_comment_content));
		// %tF and %tM format the current time in the zone just set, so the expected text uses the
		// same day and minute.
		assertEquals(String.format("%tF 15:%<tM", System.currentTimeMillis()), text(top, R.id.tv_card_comment_time));
		assertEquals("好课 " + tag, detail(session, false, id).path("CourseCommentList").get(0).path("c_comment").asText());
	}

	@Test
	public void share_throughTheShareBoard() throws Exception {
		addCourse(newUser("Roy")[1], true, true, 1, tag, 0, 0, 0);
		logInFromMain();
		Activity detail = openDetail(R.id.lv_main_t_online, TCourseDetail.class);
		detail.findViewById(R.id.iv_detail_t_card_share).performClick();
		// The share board is found as the last PopupWindow the application showed.
		PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(board.isShowing());
		View qq = board.getContentView().findViewById(R.id.qq);
		assertEquals("QQ", text(qq, R.id.platform_name));
		qq.performClick();
		// CustomShareBoard shows this toast only for result code 200 and dismisses itself right
		// after starting the share.
		waitToast("分享成功");
		assertFalse(board.isShowing());
	}

	@Test
	public void publishTeachCourse_twoSteps_placePickedOnMap() throws Exception {
		logInFromMain();
		main.findViewById(R.id.iv_MainScreen_add).performClick();
		AddTCourseFirstActivity first = next(AddTCourseFirstActivity.class);
		type(first, R.id.et_Mainscreen_add_t_tag, "吉他");
		type(first, R.id.et_Mainscreen_add_t_title, tag + "-pub");
		type(first, R.id.et_Mainscreen_add_t_per_limit, "6");
		// Offline publishing, so the second step asks for an address.
		first.findViewById(R.id.rb_Mainscreen_add_t_offline).performClick();
		((Spinner) first.findViewById(R.id.sp_Mainscreen_add_t_type)).setSelection(1);
		((Spinner) first.findViewById(R.id.sp_Mainscreen_add_t_cost_type)).setSelection(1);
		// Spinner selections are delivered through the main looper, so it runs before the money
		// field is filled.
		WorkerAwareLooper.idle();
		type(first, R.id.et_Mainscreen_add_t_money, "30");
		first.findViewById(R.id.iv_Mainscreen_add_t_next).performClick();
		AddTCourseNextActivity step2 = next(AddTCourseNextActivity.class);

		// Submitting before the address and times are set is refused.
		step2.findViewById(R.id.iv_Mainscreen_add_t_ok).performClick();
		waitToast("请填写完整信息");
		step2.findViewById(R.id.et_Mainscreen_add_t_address).performClick();
		Intent pick = nextIntent();
		LocationManager device = (LocationManager) step2.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(device).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null); // the map waits for a fix
		PickLocationAMapActivity map = start(PickLocationAMapActivity.class, pick);
		Address place = new Address(Locale.CHINA);
		place.setFeatureName("图书馆 " + tag);
		place.setAddressLine(0, "校园路1号 图书馆 " + tag);
		place.setLatitude(30.01);
		place.setLongitude(120);
		// The geocoder answers the search text with a single place, which becomes the only
		// suggestion.
		shadowOf(GeoService.geocoder(map)).setFromLocation(Collections.singletonList(place));
		AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.actv_content);
		search.setText("图书馆");
		waitFor("suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
		shadowOf(GeoService.geocoder(map)).setFromLocation(Collections.emptyList()); // the pick finds no place
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitToast("无结果！");
		map.findViewById(R.id.tv_ok).performClick();
		// OK without a picked place is refused.
		waitToast("请从地点列表中选取一个地点！");
		shadowOf(GeoService.geocoder(map)).setFromLocation(Collections.singletonList(place));
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		WorkerAwareLooper.idle();
		Location late = new Location(LocationManager.NETWORK_PROVIDER); // the device's fix comes after the pick
		late.setLatitude(31);
		late.setLongitude(121);
		shadowOf(device).simulateLocation(late);
		WorkerAwareLooper.idle();
		map.findViewById(R.id.tv_ok).performClick();
		// The result keeps the picked place's latitude 30.01, not the later device fix at 31.
		assertTrue(map.isFinishing());
		assertEquals(30.01, shadowOf(map).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
		// The map's result is handed to step two by hand, because the map activity was built
		// directly from the intent.
		shadowOf(step2).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals("校园路1号 图书馆 " + tag, text(step2, R.id.et_Mainscreen_add_t_address));
		type(step2, R.id.et_Mainscreen_add_t_address_remark, "三楼");
		// Begin at hour 9 and end at hour 11, both at minute 30, two hours apart.
		pickTime(step2, R.id.et_Mainscreen_add_t_begin, 2030, 9);
		pickTime(step2, R.id.et_Mainscreen_add_t_end, 2030, 11);
		assertEquals("2030年6月15日 09:30:00", text(step2, R.id.et_Mainscreen_add_t_begin));
		type(step2, R.id.et_Mainscreen_add_t_content, "从和弦学起");
		step2.findViewById(R.id.iv_Mainscreen_add_t_ok).performClick();
		waitToast("发布课程成功");
		assertTrue(step2.isFinishing());
		// After publishing, the app starts the main screen again.
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());

		main.findViewById(R.id.btn_MainScreen_Offline).performClick();
		View row = waitRow(R.id.lv_main_t_offline, tag + "-pub");
		assertEquals("音乐器乐", text(row, R.id.tv_card_t_offline_type));
		assertEquals("￥30.0", text(row, R.id.tv_card_t_offline_money));
		// 0.01 degree of latitude from the device at 30 is about 1.1 km; the limit is the 6 typed
		// in step one.
		assertEquals("1.1km", text(row, R.id.tv_card_t_offline_distance));
		assertEquals("0/6", text(row, R.id.tv_card_t_offline_per_limit));
		// The expected text is computed with praseTime from the two typed times, so it follows the
		// default zone as the list does.
		assertEquals(CourseScreenFragment.praseTime(Long.parseLong(TimeUtils.getTime("2030年6月15日 09:30:00")),
				Long.parseLong(TimeUtils.getTime("2030年6月15日 11:30:00"))), text(row, R.id.tv_card_t_offline_time));
	}

	@Test
	public void publishLearnCourse_showsInLearnList() throws Exception {
		logInFromMain();
		main.findViewById(R.id.btn_MainScreen_learn).performClick();
		main.findViewById(R.id.iv_MainScreen_add).performClick();
		AddLCourseActivity add = next(AddLCourseActivity.class);
		((Spinner) add.findViewById(R.id.sp_Mainscreen_add_l_type)).setSelection(4);
		((Spinner) add.findViewById(R.id.sp_Mainscreen_add_l_cost)).setSelection(1);
		WorkerAwareLooper.idle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.ll_Mainscreen_add_l_money).getVisibility());
		type(add, R.id.et_Mainscreen_add_l_tag, "桌游");
		type(add, R.id.et_Mainscreen_add_l_title, tag + "-learn");
		type(add, R.id.et_Mainscreen_add_l_content, "想学狼人杀");
		add.findViewById(R.id.iv_Mainscreen_add_l_ok).performClick();
		waitToast("请填写完整信息"); // paid needs a price
		type(add, R.id.et_Mainscreen_add_l_money, "50");
		add.findViewById(R.id.iv_Mainscreen_add_l_ok).performClick();
		waitToast("发布课程成功");
		assertTrue(add.isFinishing());
		View row = waitRow(R.id.lv_main_l_online, tag + "-learn");
		assertEquals("娱乐其他", text(row, R.id.tv_card_l_online_type));
		assertEquals("￥50.0", text(row, R.id.tv_card_l_online_money));
	}

	@Test
	public void publisherProfile_opensFromDetail() throws Exception {
		String[] pub = newUser("Max");
		addCourse(pub[1], true, true, 1, tag, 0, 0, 0);
		logInFromMain();
		Activity detail = openDetail(R.id.lv_main_t_online, TCourseDetail.class);
		detail.findViewById(R.id.rl_detail_t_card_person).performClick();
		Intent intent = nextIntent();
		assertEquals(pub[0], intent.getStringExtra("account"));
		// The profile intent names the publisher's phone and visitorType 2.
		assertEquals(2, intent.getIntExtra("visitorType", 0));
		Activity profile = start(PersonalInfoActivity.class, intent);
		waitText(profile, R.id.tv_personal_info_name, "Max");
	}

	// ---------------------------------------------------------------- helpers

	private void assertOnlyType(int type) throws Exception {
		// Each of the four lists must show the wanted type's row and lack the other one (6 - type
		// turns 1 into 5 and 5 into 1), and every row's label must be the wanted type's name.
		String name = CourseScreenFragment.parseCourseType(type);
		int[][] lists = {{R.id.lv_main_t_online, R.id.tv_card_t_online_type}, {R.id.lv_main_t_offline, R.id.tv_card_t_offline_type},
				{R.id.lv_main_l_online, R.id.tv_card_l_online_type}, {R.id.lv_main_l_offline, R.id.tv_card_l_offline_type}};
		// Suffixes in the same teach-then-online order as lists, matching the titles the filter
		// test built.
		String[] mine = {"truetrue", "truefalse", "falsetrue", "falsefalse"};
		for (int i = 0; i < 4; i++) {
			waitRow(lists[i][0], tag + mine[i] + type);
			assertNull(row(lists[i][0], tag + mine[i] + (6 - type)));
			ListView list = (ListView) main.findViewById(lists[i][0]);
			for (int p = 0; p < list.getAdapter().getCount(); p++) {
				assertEquals(name, text(list.getAdapter().getView(p, null, list), lists[i][1]));
			}
		}
	}

	/** The app's start; waits for the teach lists (each answer rebuilds the pages). */
	private void startMain() throws Exception {
		// main is kept in a field, and every row helper reads its lists through it.
		main = start(MainActivity.class, null);
		waitFor("teach lists", () -> MainActivity.isFetchedCourseTOnData && MainActivity.isFetchedCourseTOffData);
	}

	/** Logs in a new user through the login screen, from the Me tab; back on the course tab. Returns the session. */
	private String logInFromMain() throws Exception {
		// A fresh phone each call, so every login goes to a new account.
		String phone = newUser("Me")[0];
		startMain();
		main.findViewById(R.id.iv_MainActivity_personalscreen).performClick();
		WorkerAwareLooper.idle();
		main.findViewById(R.id.btn_personal_login).performClick();
		logIn(next(LoginActivity.class), phone);
		// Back on the course tab before the caller looks up list ids.
		main.findViewById(R.id.iv_MainActivity_mainscreen).performClick();
		WorkerAwareLooper.idle();
		// The session the app stored at login, used for direct backend checks.
		return MyApplication.sessionId;
	}

	private void logIn(LoginActivity login, String phone) throws Exception {
		type(login, R.id.et_login_name, phone);
		// Matches the password that newUser registers.
		type(login, R.id.et_login_pwd, "pass123");
		login.findViewById(R.id.btn_login).performClick();
		// On success login finishes its activity and starts MainActivity, which is checked next.
		waitFor("login", login::isFinishing);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertTrue(MyApplication.isLogined);
	}

	/** Taps this test's course in the list and opens its detail page. */
	private <T extends Activity> T openDetail(int listId, Class<T> cls) throws Exception {
		click(listId, tag);
		T detail = next(cls);
		// The title arrives after the page starts, so it is waited for instead of read at once.
		waitText(detail, cls == TCourseDetail.class ? R.id.tv_detail_t_title : R.id.tv_detail_l_title, tag);
		return detail;
	}

	private void comment(Activity detail, String text) {
		detail.findViewById(R.id.ll_detail_l_comment).performClick();
		WorkerAwareLooper.idle();
		// The comment box is a DialogFragment, found by its tag once idling has let the
		// transaction run.
		DialogFragment dialog = (DialogFragment) detail.getFragmentManager().findFragmentByTag("CommentDialogFragment");
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		((TextView) alert.findViewById(R.id.et_content)).setText(text);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WorkerAwareLooper.idle();
	}

	private static void pickTime(Activity activity, int id, int year, int hour) {
		activity.findViewById(id).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.util_datepicker)).updateDate(year, 5, 15);
		TimePicker time = (TimePicker) dialog.findViewById(R.id.util_timepicker);
		// Hours are 0 to 23; the minute is fixed at 30.
		time.setCurrentHour(hour);
		time.setCurrentMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WorkerAwareLooper.idle();
	}

	/** A drag over the list's refresh layout: down from the top (refresh) or up at the end (load more). */
	private void drag(int listId, boolean down) {
		View layout = (View) main.findViewById(listId).getParent();
		float x = layout.getWidth() / 2f;
		int h = layout.getHeight();
		long t = SystemClock.uptimeMillis();
		// Starts 5 px inside the top or bottom edge.
		float from = down ? 5 : h - 5;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		// Moves every 20 px, stopping short of 10 px from the far edge: a 400 px layout gets 19
		// moves, then the up event at 390 or 10.
		for (int d = 20; d < h - 10; d += 20) {
			// Event time grows by 1 ms per pixel moved.
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, down ? from + d : from - d, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + h, MotionEvent.ACTION_UP, x, down ? h - 10 : 10, 0));
	}

	private void click(int listId, String title) throws Exception {
		waitRow(listId, title);
		ListView list = (ListView) main.findViewById(listId);
		// Each row is built fresh with getView and no convert view; the position doubles as the
		// item id.
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			View row = list.getAdapter().getView(p, null, list);
			if (title.equals(titleOf(row))) {
				list.performItemClick(row, p, p);
				return;
			}
		}
	}

	/** Waits until the list on screen has a row with that title (null: any row), and returns it. */
	private View waitRow(int listId, String title) throws Exception {
		View[] found = new View[1];
		// A one-element array carries the found row out of the lambda, which may only capture
		// effectively final variables.
		waitFor("row " + title, () -> (found[0] = row(listId, title)) != null);
		return found[0];
	}

	private View row(int listId, String title) {
		ListView list = (ListView) main.findViewById(listId);
		// A missing list or adapter means the page is not built yet, which waitFor treats as not
		// found.
		if (list == null || list.getAdapter() == null) {
			return null;
		}
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			View row = list.getAdapter().getView(p, null, list);
			if (title == null || title.equals(titleOf(row))) {
				return row;
			}
		}
		return null;
	}

	private static String titleOf(View row) {
		// The four card layouts use different title ids; the first one present is read.
		for (int id : new int[] {R.id.tv_card_t_online_title, R.id.tv_card_t_offline_title, R.id.tv_card_l_online_title,
				R.id.tv_card_l_offline_title}) {
			if (row.findViewById(id) != null) {
				return text(row, id);
			}
		}
		return null;
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs create, start, resume and visible; the controller is kept so tearDown can
		// end the activity.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		WorkerAwareLooper.idle();
		return controller.get();
	}

	private <T extends Activity> T next(Class<T> cls) {
		Intent intent = nextIntent();
		// Fails unless the app's next launch is the expected screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	private static Intent nextIntent() {
		// Idles first so that a start queued on the main looper gets recorded.
		WorkerAwareLooper.idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void waitText(Activity activity, int id, String text) throws Exception {
		waitFor(text, () -> text.equals(text(activity, id)));
	}

	private static void waitToast(String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Cleared after a match, so a later wait for the same text needs a new toast.
		ShadowToast.reset();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Ten-second deadline, polled every 50 ms with the looper run each round; the failure
		// message includes the last toast.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			WorkerAwareLooper.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
			}
			Thread.sleep(50);
		}
	}

	// ------------------------------------------------ the backend, as other installs of the app use it

	/** A registered user with a nickname: {phone, session}; the password is "pass123". */
	private static String[] newUser(String nickname) {
		// "1" plus ten digits from nanoTime: 123456789 pads to 0123456789, giving the 11-digit
		// phone 10123456789.
		String phone = "1" + String.format("%010d", System.nanoTime() % 10000000000L);
		ObjectNode p = HttpUtils.generateObjectNode();
		p.put("u_phone", phone);
		p.put("u_password", "pass123");
		// asInt(-1) turns a missing status into -1, so only an explicit 0 passes.
		assertEquals(0, post(Constant.PATH_REG, p).path("status").asInt(-1));
		// The login answer's sessionid authorises the profile call and every later backend call
		// for this user.
		String session = get(Constant.PATH_LOGIN, p).path("sessionid").asText();
		ObjectNode info = HttpUtils.generateObjectNode();
		info.put("sessionid", session);
		info.put("u_nickname", nickname);
		info.put("u_sex", "男");
		info.put("u_age", "20");
		info.put("u_constellation", "白羊座");
		// Completing the profile sets the nickname that the detail and profile pages show.
		assertEquals(0, post("/funcourseD/CompletePersonalInfo", info).path("status").asInt(-1));
		return new String[] {phone, session};
	}

	/** Publishes a course as its publisher's app does; offline ones at "place TITLE", remark "room 2". */
	private static int addCourse(String session, boolean teach, boolean online, int type, String title, double price,
			double lat, double lng) {
		ObjectNode p = HttpUtils.generateObjectNode();
		p.put("sessionid", session);
		p.put("t_course_type", String.valueOf(type));
		p.put("t_tag", "tag");
		p.put("t_title", title);
		// A zero price is sent as free (cost type 0) and any other as paid; String.valueOf turns
		// 12.5 into "12.5" and 8 into "8.0".
		p.put("t_cost_type", price == 0 ? "0" : "1");
		p.put("t_price", String.valueOf(price));
		p.put("t_content", "content of " + title);
		// Per-person limit 8, hence the "0/8" texts.
		p.put("t_per_limit", "8");
		// Begins one day ahead and ends 7,200,000 ms, two hours, later.
		p.put("t_begin_time", String.valueOf(System.currentTimeMillis() + DAY));
		p.put("t_end_time", String.valueOf(System.currentTimeMillis() + DAY + 7200000));
		if (!online) {
			p.put("t_address", "place " + title);
			p.put("t_remark", "room 2");
			// t_x carries the latitude and t_y the longitude.
			p.put("t_x", String.valueOf(lat));
			p.put("t_y", String.valueOf(lng));
		}
		// One of four publish paths, chosen by teach or learn and by online or offline.
		String path = teach ? (online ? Constant.PATH_ADDTON : Constant.PATH_ADDTOFF)
				: (online ? Constant.PATH_ADDLON : Constant.PATH_ADDLOFF);
		ObjectNode result = post(path, p);
		assertEquals(0, result.path("status").asInt(-1));
		// The new course's id, used to match intents and backend answers.
		return result.path("t_course_id").asInt();
	}

	private static JsonNode detail(String session, boolean teach, int id) {
		ObjectNode p = HttpUtils.generateObjectNode();
		p.put("sessionid", session);
		p.put("t_course_id", String.valueOf(id));
		// The online detail paths are used for both kinds; every course looked up here was
		// published online.
		return get(teach ? Constant.PATH_T_COURSE_ONLINE_DETAIL : Constant.PATH_L_COURSE_ONLINE_DETAIL, p);
	}

	private static JsonNode call(String name, String session) {
		ObjectNode p = HttpUtils.generateObjectNode();
		p.put("sessionid", session);
		return get("/funcourseD/" + name, p);
	}

	private static ObjectNode post(String path, ObjectNode params) {
		// POST sends the params in the body; get below puts them in the URL.
		return HttpUtils.sendHttpRequest(HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT, path),
				null, params, HttpUtils.METHOD_POST);
	}

	private static ObjectNode get(String path, ObjectNode params) {
		return HttpUtils.sendHttpRequest(HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST, Constant.PORT,
				path, params), null, null, HttpUtils.METHOD_GET);
	}
}
