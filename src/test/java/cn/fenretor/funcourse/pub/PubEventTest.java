/*
 * Drives the public-event screens end to end under Robolectric: setUp starts the main screen, then
 * openCategory clicks through to a category screen, waits for its first fetch from the running
 * backend and checks its rows, carousel, refresh, detail links, sharing and back navigation. Some
 * state is process-wide: MyApplication.listPubEvent and userEntity, the default time zone and the
 * simulated location are reset in setUp or openCategory. Each controller made by start or
 * openCategory goes into controllers, and tearDown destroys them. Waiting is done by polling:
 * waitFor runs idle() and checks a condition every 50 ms for up to 10 s.
 */
package cn.fenretor.funcourse.pub;

import cn.fenretor.funcourse.WorkerAwareLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.data.entity.UserEntity;
import cn.fenretor.funcourse.screen.pub.PubEventActivity;
import cn.fenretor.funcourse.screen.pub.PubEventActivity2;
import cn.fenretor.funcourse.screen.pub.PubEventActivity3;
import cn.fenretor.funcourse.screen.pub.PubEventDetailActivity;
import cn.fenretor.funcourse.util.RefreshLoadLayout;
import cn.fenretor.funcourse.util.ThreadUtils;
import stub.backend.BackendServer;

/** Public events from the app's start, on the backend stand-in's seed events. */
@RunWith(RobolectricTestRunner.class)
public class PubEventTest {
	/**
	 * Controllers in the order they were started; tearDown walks the list backwards so later
	 * screens are destroyed before the screens that launched them.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Read when the instance is built, before setUp changes the default, so tearDown can restore
	 * the JVM-wide zone for later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * The main screen started in setUp; openCategory clicks its tab and entry buttons and reads
	 * the intents they start.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		BackendServer.ensureRunning();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // the rows' times are the events' in Beijing
		MyApplication.userEntity = new UserEntity(); // a fresh process's: no position yet
		// the device's position, as the host gives it: at the seed's training centre (event 4), about 1.9 km from
		// the campus events
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9836);
		here.setLongitude(116.316);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// Drains pending looper and worker work before the main screen is built, so it starts from
		// a settled state.
		idle();
		main = start(MainActivity.class, null);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				// A controller whose activity has already been finished or destroyed may throw
				// here; the exception is swallowed so the remaining controllers are still torn
				// down.
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already destroyed
			}
		}
	}

	@Test
	public void eachCategoryListsItsEventsAndTheCarouselMovesOn() throws Exception {
		Activity school = openCategory(R.id.ib_entry_1, PubEventActivity.class, "校园活动", 3);
		// Row 1 is the first event, because position 0 is the carousel header; the distance comes
		// from the location set in setUp.
		assertRow(school, 1, "校园歌手大赛决赛", "2027-03-20 19:00", "大学生活动中心礼堂", "校学生会", "1.9km");
		ViewPager pager = (ViewPager) school.findViewById(R.id.vp_content);
		assertEquals(2, pager.getAdapter().getCount()); // events 1 and 2 are marked for the carousel
		// No swipe is made here, so reaching page 1 shows the carousel advanced by itself.
		waitFor(() -> pager.getCurrentItem() == 1);
		View secondDot = ((ViewGroup) school.findViewById(R.id.ll_dots)).getChildAt(1);
		// Once page 1 shows, the dot at index 1 must carry the selected drawable;
		// getCreatedFromResId names the resource it was built from.
		assertEquals(R.drawable.dot_select, shadowOf(secondDot.getBackground()).getCreatedFromResId());

		Activity train = openCategory(R.id.ib_entry_2, PubEventActivity2.class, "培训活动", 3);
		// 0m because the simulated position is at this event's place.
		assertRow(train, 1, "Python 数据分析入门培训", "2027-03-13 09:30", "中关村大街 27 号 5 层", "码上学培训中心", "0m");
		assertEquals(2, ((ViewPager) train.findViewById(R.id.vp_content)).getAdapter().getCount());

		Activity pub = openCategory(R.id.ib_entry_3, PubEventActivity3.class, "公益活动", 3);
		assertRow(pub, 3, "城市夜跑与星空观测", "2027-04-17 20:00", "北京天文馆广场", "星空爱好者协会", "5.6km");
		assertEquals(2, ((ViewPager) pub.findViewById(R.id.vp_content)).getAdapter().getCount());
	}

	@Test
	public void pullDownRefreshesTheList() throws Exception {
		// with no network a pull down says so, and the pull ends
		Activity school = openCategory(R.id.ib_entry_1, PubEventActivity.class, "校园活动", 3);
		RefreshLoadLayout schoolRefresh = (RefreshLoadLayout) school.findViewById(R.id.refresh_load_layout);
		ConnectivityManager network = (ConnectivityManager) school.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// A null active network is how the screen sees no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		pull(schoolRefresh);
		assertTrue(schoolRefresh.isRefreshing());
		waitFor(() -> "网络连接有问题".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(schoolRefresh.isRefreshing());
		// Restored so the fetches later in this test go through.
		shadowOf(network).setActiveNetworkInfo(connected);

		Activity train = openCategory(R.id.ib_entry_2, PubEventActivity2.class, "培训活动", 3);
		RefreshLoadLayout refresh = (RefreshLoadLayout) train.findViewById(R.id.refresh_load_layout);
		ListView list = (ListView) train.findViewById(R.id.clv_content);
		MyApplication.listPubEvent.clear(); // forget the shown events: only a new fetch brings them back
		((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		// 1 is the carousel header alone, with no event rows.
		assertEquals(1, list.getAdapter().getCount());

		pull(refresh);
		assertTrue(refresh.isRefreshing());
		waitFor(() -> !refresh.isRefreshing());
		// 4 is the header plus the three events brought back by the refresh.
		assertEquals(4, list.getAdapter().getCount());
		assertRow(train, 3, "摄影构图实战课", "2027-04-03 10:00", "798 艺术区 B 座", "光影摄影学堂", "15.3km");
	}

	@Test
	public void goingBackBeforeTheEventsArrive_noCarouselGoesOn() throws Exception {
		// Emptied so the entry click must fetch afresh.
		MyApplication.listPubEvent.clear();
		main.findViewById(R.id.iv_MainActivity_publiceventscreen).performClick();
		idle();
		main.findViewById(R.id.ib_entry_1).performClick();
		// Not added to controllers, because this test destroys it itself.
		ActivityController<PubEventActivity> controller = Robolectric
				.buildActivity(PubEventActivity.class, shadowOf(main).getNextStartedActivity()).create().start()
				.postCreate(null).resume();
		assertTrue(workersQuiet()); // the answer is in, and waits on the main thread while the user goes back
		controller.pause().stop().destroy();
		// Runs the answer that was posted after the destroy; if it started the carousel loop, the
		// pool would stay busy.
		idle();
		assertTrue(workersQuiet());
	}

	/** Whether the app's worker threads (ThreadUtils) go quiet within 8 s; a carousel's loop never does. */
	private static boolean workersQuiet() throws Exception {
		// Reads the private static field es by reflection; the cast fails if the field is not a
		// ThreadPoolExecutor.
		Field field = ThreadUtils.class.getDeclaredField("es");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Quiet means no task is running and none is queued.
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static void pull(RefreshLoadLayout refresh) {
		// All events share the down time t; each move's event time is t + y, so event times rise
		// with the finger.
		long t = SystemClock.uptimeMillis();
		float x = refresh.getWidth() / 2f;
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		// Moves go down in 20 px steps from y = 25 up to the height; a height of 100 gives moves
		// at 25, 45, 65 and 85, and a height under 25 gives none.
		for (int y = 25; y <= refresh.getHeight(); y += 20) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The finger lifts at the bottom edge, which ends the drag.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 999, MotionEvent.ACTION_UP, x, refresh.getHeight(), 0));
	}

	@Test
	public void rowAndPosterOpenTheEventsDetailPage() throws Exception {
		Activity school = openCategory(R.id.ib_entry_1, PubEventActivity.class, "校园活动", 3);
		ListView list = (ListView) school.findViewById(R.id.clv_content);
		// Passes a freshly built row 3 as the clicked view, with position and id both 3.
		list.performItemClick(row(school, 3), 3, 3);
		Intent intent = shadowOf(school).getNextStartedActivity();
		// The URL is the failure message, so a mismatch shows what was sent.
		assertTrue(intent.getStringExtra("url"), intent.getStringExtra("url").endsWith("/pub/event/3"));
		Activity detail = start(PubEventDetailActivity.class, intent);
		WebView web = (WebView) detail.findViewById(R.id.wv_content);
		// The detail page must load exactly the URL it was given.
		assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());

		ViewPager pager = (ViewPager) school.findViewById(R.id.vp_content);
		waitFor(() -> pager.getCurrentItem() == 1);
		// Finds the poster by view id 1, which this test takes as the second page.
		pager.findViewById(1).performClick(); // the second poster: event 2
		intent = shadowOf(school).getNextStartedActivity();
		assertEquals(PubEventDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("url").endsWith("/pub/event/2"));

		detail.findViewById(R.id.iv_back).performClick();
		// The detail page's back button finishes it.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void afterASwipeByHandThePosterOpensTheEventShown() throws Exception {
		Activity school = openCategory(R.id.ib_entry_1, PubEventActivity.class, "校园活动", 3);
		// The first poster of the campus category maps to event 1; in the public-welfare category
		// it maps to event 7.
		swipeBackAndTapThePoster(school, "/pub/event/1");
		Activity pub = openCategory(R.id.ib_entry_3, PubEventActivity3.class, "公益活动", 3);
		swipeBackAndTapThePoster(pub, "/pub/event/7");
	}

	/** Once the carousel has moved on to its second poster by itself, a swipe back to the first, then a tap on it. */
	private static void swipeBackAndTapThePoster(Activity activity, String event) throws Exception {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_content);
		waitFor(() -> pager.getCurrentItem() == 1);
		pager.setCurrentItem(0); // where the swipe ends
		// Finds the poster by view id 0, the page the pager now shows.
		pager.findViewById(0).performClick();
		String url = shadowOf(activity).getNextStartedActivity().getStringExtra("url");
		assertTrue(url, url.endsWith(event));
	}

	@Test
	public void shareAnEventThroughTheShareBoard() throws Exception {
		Activity pub = openCategory(R.id.ib_entry_3, PubEventActivity3.class, "公益活动", 3);
		// The share icon in the first event row opens the share board as a popup.
		row(pub, 1).findViewById(R.id.iv_card_public_share).performClick();
		// The board is found as the latest popup the application recorded.
		PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(board);
		assertTrue(board.isShowing());
		board.getContentView().findViewById(R.id.wechat_circle).performClick();
		waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The board closes after the share result arrives.
		assertFalse(board.isShowing());
	}

	@Test
	public void backReturnsToTheMainScreensEventTab() throws Exception {
		Activity train = openCategory(R.id.ib_entry_2, PubEventActivity2.class, "培训活动", 3);
		// Back starts MainActivity explicitly as well as finishing this screen.
		train.findViewById(R.id.iv_back).performClick();
		Intent intent = shadowOf(train).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(train.isFinishing());
		// The main screen is started again from that intent; after idle(), both entry buttons are
		// present, so the event tab is showing.
		MainActivity again = start(MainActivity.class, intent);
		idle();
		assertNotNull(again.findViewById(R.id.ib_entry_1));
		assertNotNull(again.findViewById(R.id.ib_entry_3));
	}

	/** Main screen -> event tab -> a category; waits until its list shows its rows. */
	private Activity openCategory(int entryId, Class<? extends Activity> cls, String title, int rows) throws Exception {
		BackendServer.ensureRunning(); // the test JVM that started it may have ended
		// Start each screen from an empty process-wide list, as a fresh process does.
		MyApplication.listPubEvent.clear();
		// idle() after the tab click lets the tab lay out its entry buttons before one is clicked.
		main.findViewById(R.id.iv_MainActivity_publiceventscreen).performClick();
		idle();
		main.findViewById(entryId).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails at once if the entry button opens the wrong screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The screen is laid out once that first fetch is in.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create().start()
				.postCreate(null).resume();
		// Recorded before the waits, so tearDown destroys it even if a wait fails.
		controllers.add(controller);
		Activity activity = controller.get();
		View loading = activity.findViewById(R.id.rl_loading);
		waitFor(() -> loading.getVisibility() == View.INVISIBLE); // the entry button made it fetch afresh
		// visible() attaches the window so views get measured and laid out; pull reads the refresh
		// layout's width and height.
		controller.visible();
		idle();
		assertEquals(title, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.clv_content);
		// One more than rows, because the carousel header takes position 0.
		assertEquals(rows + 1, list.getAdapter().getCount());
		return activity;
	}

	private static void assertRow(Activity activity, int row, String title, String time, String place,
			String organiser, String distance) {
		View card = row(activity, row);
		assertEquals(title, text(card, R.id.tv_card_public_title));
		assertEquals(time, text(card, R.id.tv_card_public_time_start));
		assertEquals(place, text(card, R.id.tv_card_public_address));
		assertEquals(organiser, text(card, R.id.tv_card_public_nickname));
		assertEquals(distance, text(card, R.id.tv_card_public_distance));
	}

	/** The list's row as its adapter shows it (position 0 is the carousel header). */
	private static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.clv_content);
		// A null convertView makes the adapter inflate and bind a fresh row, whatever is on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		// Throws ClassCastException if the view with that id is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs the lifecycle from create through visible in one step.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	private static void idle() {
		// Hands off to WorkerAwareLooper, which drains the looper together with the app's worker
		// threads.
		WorkerAwareLooper.idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 10 s deadline, measured on the wall clock and not on the looper clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs idle() before each check, so results posted by worker threads reach the views
			// first.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a check that passes just after the deadline still
			// succeeds.
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			Thread.sleep(50);
		}
	}
}
