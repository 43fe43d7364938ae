/*
 * Checks, under Robolectric, the age and birthday-date rules of TimeUtils, CommonUtils.isNumeric
 * and the pull-up loading of RefreshLoadLayout. The age tests build dates relative to today, so
 * they hold on any run date. The pull-up test builds a real view tree, feeds it synthetic touch
 * drags through pullUp, and counts onLoad calls through a listener.
 */
package cn.fenretor.funcourse.util;

import cn.fenretor.funcourse.WorkerAwareLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	/** Age in whole years: the birthday itself counts, the day before it does not. */
	@Test
	public void ageCountsWholeYearsAroundTheBirthday() {
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -20);
		assertEquals(20, TimeUtils.getAge(birth));
		// Birth date one day later means this year's birthday is tomorrow, so the age drops to 19;
		// the next step nets one day earlier than twenty years ago, back to 20.
		birth.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(19, TimeUtils.getAge(birth));
		birth.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(20, TimeUtils.getAge(birth));
	}

	/** A birthday sent at registration (getTime) or edit (getTimeStamp) comes back as the same date and age. */
	@Test
	public void bornTimestampRoundTripsToTheSameDateAndAge() {
		String registered = TimeUtils.getTime("1995年3月8日 00:00:00");
		// The timestamp parsed from the Chinese date string must equal getTimeStamp with month 3
		// for March, so both paths give one value for the same birthday.
		assertEquals(TimeUtils.getTimeStamp(1995, 3, 8), Long.parseLong(registered));
		String date = TimeUtils.getStrTime(registered);
		assertEquals("1995-03-08", date);
		Calendar born = TimeUtils.getCalendarByInintData(date);
		assertEquals(1995, born.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, born.get(Calendar.MONTH));
		assertEquals(8, born.get(Calendar.DAY_OF_MONTH));
		Calendar expected = Calendar.getInstance();
		// clear() drops the current time of day, so the expected date is midnight like the parsed
		// one; the two ages are compared rather than a fixed number because the age depends on
		// today.
		expected.clear();
		expected.set(1995, Calendar.MARCH, 8);
		assertEquals(TimeUtils.getAge(expected), TimeUtils.getAge(born));
	}

	/** SettingActivity tells a phone login (password may change) from a third-party one. */
	@Test
	public void onlyDigitsAreNumeric() {
		assertTrue(CommonUtils.isNumeric("13800138000"));
		assertFalse(CommonUtils.isNumeric("qq_13800"));
		assertFalse(CommonUtils.isNumeric(""));
	}

	/** Pulling up at the list's end shows the foot and loads once; new data hides the foot and allows the next load. */
	@Test
	public void pullUpAtTheEndLoadsOnceUntilTheDataChanges() {
		// setup() takes the activity through create, start and resume, so the content view set
		// below is attached and can take touch events.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout root = new RelativeLayout(activity);
		RefreshLoadLayout layout = new RefreshLoadLayout(activity);
		ListView list = new ListView(activity);
		layout.addView(list);
		RelativeLayout foot = new RelativeLayout(activity);
		root.addView(layout);
		root.addView(foot);
		activity.setContentView(root);
		List<String> rows = new ArrayList<>();
		rows.add("a");
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		// A one-element array lets the anonymous listener change the count while the captured
		// variable stays final.
		final int[] loads = { 0 };
		layout.setOnLoadListener(new RefreshLoadLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				loads[0]++;
			}
		});
		layout.setFoot(foot);
		WorkerAwareLooper.idle();
		assertEquals(View.GONE, foot.getVisibility());

		pullUp(layout);
		// The second pull comes while the first load is still open, so the count must stay at 1.
		pullUp(layout);
		assertEquals(1, loads[0]);
		assertEquals(View.VISIBLE, foot.getVisibility());

		rows.add("b");
		// Changing the data is enough to hide the foot, checked before idling; after it a new pull
		// counts as a second load.
		adapter.notifyDataSetChanged();
		assertEquals(View.GONE, foot.getVisibility());
		WorkerAwareLooper.idle();
		pullUp(layout);
		assertEquals(2, loads[0]);
	}

	private static void pullUp(View view) {
		// Down at y=200, move to y=100 after 50 ms, then up: a 100-pixel upward drag at x=10, all
		// events sharing one down time.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, 10, 100, 0));
	}
}
