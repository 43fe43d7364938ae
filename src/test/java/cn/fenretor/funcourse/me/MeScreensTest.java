/*
 * Robolectric tests that drive the Me tab and every screen reached from it, each starting from the
 * app's launcher as MeFlow builds it. Before each test, the backend server is started, any user
 * left logged in by an earlier test is logged out, and a new phone number is registered with a
 * known profile, so tests share no user. Screens are opened by clicking and then building the
 * activity from the intent that was started. Results are fed back by hand with receiveResult, and
 * waitUntil polls while the app's background work runs. Data changed on the backend through call
 * is checked on screen, and changes made on screen are read back from the backend.
 */
package cn.fenretor.funcourse.me;

import cn.fenretor.funcourse.WorkerAwareLooper;
import static cn.fenretor.funcourse.me.MeFlow.call;
import static cn.fenretor.funcourse.me.MeFlow.newPhone;
import static cn.fenretor.funcourse.me.MeFlow.next;
import static cn.fenretor.funcourse.me.MeFlow.register;
import static cn.fenretor.funcourse.me.MeFlow.shown;
import static cn.fenretor.funcourse.me.MeFlow.startLoggedIn;
import static cn.fenretor.funcourse.me.MeFlow.text;
import static cn.fenretor.funcourse.me.MeFlow.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.screen.course.LCourseDetail;
import cn.fenretor.funcourse.screen.course.TCourseDetail;
import cn.fenretor.funcourse.screen.me.AboutUsActivity;
import cn.fenretor.funcourse.screen.me.FeedBackActivity;
import cn.fenretor.funcourse.screen.me.MyCourseActivity;
import cn.fenretor.funcourse.screen.me.MyFavouriteActivity;
import cn.fenretor.funcourse.screen.me.PersonalInfoActivity;
import cn.fenretor.funcourse.screen.me.PersonalInfoUpdateActivity;
import cn.fenretor.funcourse.screen.me.SettingActivity;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.RefreshLoadLayout;

import com.easemob.chat.EMChatManager;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;

import stub.backend.BackendServer;

/** The Me tab, profile, my lists, feedback and settings, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeScreensTest {

	/** The labels FeedBackActivity maps to fb_type 1-4. */
	private static final String[] TYPES = { "公众活动发布资格申请", "BUG提交", "功能建议", "其他" };

	/**
	 * Phone number of the user registered in setUp; it is the login name, and it also names that
	 * user's folder under the cache directory in the head-portrait test.
	 */
	private String phone;
	/**
	 * Session id of that user, used to change and read the user's data on the backend directly,
	 * outside the app.
	 */
	private String session;

	@Before
	public void setUp() throws Exception {
		// Must come before register, whose calls go to the backend over HTTP.
		BackendServer.ensureRunning();
		if (MyApplication.isLogined) { // the app keeps a login across starts: begin as a user who logged out
			// Any Activity serves as the context for logout; it is only created, never resumed.
			MyApplication.logout(Robolectric.buildActivity(Activity.class).create().get());
		}
		phone = newPhone();
		// The birth date is local midnight of that day (see born); most of the profile is then
		// written again just below.
		session = register(phone, "阿明", "男", born(1995, 3, 25));
		// u_age is sent as 0, so the card's age check in the first test passes only if the app
		// shows an age derived from u_born rather than the stored age. This call also sets the
		// signature, which register does not send.
		call("POST", "EditUserInfo", "sessionid", session, "u_nickname", "阿明", "u_sex", "男", "u_age", "0",
				"u_constellation", "白羊座", "u_signature", "天天向上", "u_born", String.valueOf(born(1995, 3, 25)));
	}

	/**
	 * Epoch millis of local midnight on that day in the JVM's default zone; the editing test
	 * compares the stored u_born with this value, so the app must store the same instant for a
	 * picked date.
	 */
	private static long born(int y, int m, int d) {
		return LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Whole years from that date to today, as Period counts them, so the count rises only on or
	 * after the birthday; the expected text is computed on each run, so the checks keep passing as
	 * time goes by.
	 */
	private static String age(int y, int m, int d) {
		return String.valueOf(Period.between(LocalDate.of(y, m, d), LocalDate.now()).getYears());
	}

	/** Opens a Me-tab row's screen. */
	private static <T extends Activity> T open(MainActivity main, int row, Class<T> cls) {
		// The click only records the started intent; next then asserts the target class and builds
		// that activity.
		main.findViewById(row).performClick();
		return next(main, cls);
	}

	/** A second user's course; returns its id. */
	private static int publish(String path, String title, long begin, long end) throws Exception {
		// The publisher is a new user whose nickname is a fixed prefix followed by the title, so
		// later checks can find the publisher's profile by name. Its session is used only for this
		// one course.
		String other = register(newPhone(), "老师" + title, "女", born(1990, 1, 1));
		// Every course is sent with the same type, tag, limit, cost type and price; only the path,
		// title and times vary. If the response has no t_course_id, path(...).asInt() gives 0.
		return call("POST", path, "sessionid", other, "t_course_type", "1", "t_tag", "tag", "t_title", title,
				"t_per_limit", "10", "t_cost_type", "1", "t_price", "20", "t_begin_time", String.valueOf(begin),
				"t_end_time", String.valueOf(end), "t_content", "content").path("t_course_id").asInt();
	}

	/**
	 * Builds the row with no view to reuse, as the list itself would, and reads its title; this
	 * works whether or not the row is laid out on screen.
	 */
	private static String title(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.tv_card_event_name)).getText().toString();
	}

	/**
	 * Logged out, the Me tab shows the login panel and not the card. Logged in, the card shows
	 * age, sign, signature and the sex icon, and a profile changed on the backend appears after a
	 * pull.
	 */
	@Test
	public void meTabShowsTheCardAndRefreshesOnAPull_loggedOutItOffersTheLogin() throws Exception {
		ActivityController<MainActivity> out = MeFlow.start();
		assertTrue(shown(out.get().findViewById(R.id.rl_personal_login)));
		assertFalse(shown(out.get().findViewById(R.id.rl_personal_card_info)));
		// The logged-out activity is torn down before startLoggedIn builds its own MainActivity
		// instances.
		out.pause().stop().destroy();

		MainActivity main = startLoggedIn(phone, "阿明").get();
		assertEquals(age(1995, 3, 25), text(main, R.id.tv_personal_age));
		assertEquals("白羊座", text(main, R.id.tv_personal_constellation));
		assertEquals("天天向上", text(main, R.id.tv_personal_signature));
		ImageView sex = (ImageView) main.findViewById(R.id.iv_personal_sex);
		// getCreatedFromResId tells which drawable resource the icon was loaded from.
		assertEquals(R.drawable.sex_man, shadowOf(sex.getDrawable()).getCreatedFromResId());

		// changed elsewhere, shown after pulling the card down
		call("POST", "EditUserInfo", "sessionid", session, "u_nickname", "阿明明", "u_sex", "女", "u_age", "0",
				"u_constellation", "白羊座", "u_signature", "好好学习", "u_born", String.valueOf(born(1995, 3, 25)));
		final RefreshLoadLayout layout = (RefreshLoadLayout) main.findViewById(R.id.refresh_load_layout);
		long t = SystemClock.uptimeMillis();
		// A drag at a fixed x from y 20 to y 700, which is 680 pixels downward, sent as three
		// events 100 ms apart; the wait below expects it to start the layout's refresh.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 700, 0));
		// Waits for both the new name and the end of the refresh, so the signature and sex checks
		// read the finished state.
		waitUntil("the refreshed card", () -> "阿明明".equals(text(main, R.id.tv_personal_name)) && !layout.isRefreshing());
		assertEquals("好好学习", text(main, R.id.tv_personal_signature));
		assertEquals(R.drawable.sex_woman, shadowOf(sex.getDrawable()).getCreatedFromResId());
		MyApplication.loadUserData(); // as the next start does: the newest of the two saved loads
		assertEquals("阿明明", MyApplication.userEntity.nickname);
	}

	/**
	 * The user applies to another user's teaching course and posts a learning course of their own.
	 * The profile then lists two courses with the counts below, and a tap on the applied course
	 * reaches its detail and then its publisher's profile.
	 */
	@Test
	public void profileShowsCountsAndCourses_aRowOpensItsDetail_thePublisherHasAProfileToo() throws Exception {
		// The course begins now and ends one day later, which is 86400000 ms.
		int course = publish("AddTOnlineCourse", "吉他入门", System.currentTimeMillis(), System.currentTimeMillis() + 86400000L);
		call("GET", "ApplyEvent", "sessionid", session, "t_course_id", String.valueOf(course));
		call("POST", "AddLOnlineCourse", "sessionid", session, "t_course_type", "2", "t_tag", "t", "t_title", "想学摄影",
				"t_cost_type", "0", "t_price", "0", "t_content", "c");
		MainActivity main = startLoggedIn(phone, "阿明").get();

		PersonalInfoActivity info = open(main, R.id.rl_personal_card_info, PersonalInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.lv_personal_info_course);
		// The adapter appears only after the profile data has loaded, so the null check must come
		// before the count.
		waitUntil("the profile", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("阿明", text(info, R.id.tv_personal_info_name));
		assertEquals("0", text(info, R.id.tv_personal_info_teach_count));
		assertEquals("1", text(info, R.id.tv_personal_info_learn_count));
		assertEquals("0", text(info, R.id.tv_personal_info_score));
		// The edit icon shows on the user's own profile; the publisher's profile below must hide
		// it.
		assertTrue(shown(info.findViewById(R.id.iv_personal_info_update)));
		// The applied course is at position 1, so the posted learning course takes position 0.
		assertEquals("吉他入门", title(list, 1));
		// performItemClick takes the row view, its position and its id; both are 1 here.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		TCourseDetail detail = next(info, TCourseDetail.class);
		// The course id travels in the courseId extra; -1 is only the default when the extra is
		// missing.
		assertEquals(course, detail.getIntent().getIntExtra("courseId", -1));
		waitUntil("the course detail", () -> "吉他入门".equals(text(detail, R.id.tv_detail_t_title)));
		detail.findViewById(R.id.rl_detail_t_card_person).performClick();
		PersonalInfoActivity publisher = next(detail, PersonalInfoActivity.class);
		waitUntil("the publisher's profile", () -> "老师吉他入门".equals(text(publisher, R.id.tv_personal_info_name)));
		// The publisher taught exactly the one course that publish created.
		assertEquals("1", text(publisher, R.id.tv_personal_info_teach_count));
		assertFalse(shown(publisher.findViewById(R.id.iv_personal_info_update)));
	}

	/**
	 * The profile edited through the editor screen shows the new values on the profile, then on
	 * the Me tab when it comes back, and the backend holds them.
	 */
	@Test
	public void editingTheProfileShowsTheNewValuesOnTheProfileAndTheMeTab() throws Exception {
		ActivityController<MainActivity> controller = startLoggedIn(phone, "阿明");
		MainActivity main = controller.get();
		PersonalInfoActivity info = open(main, R.id.rl_personal_card_info, PersonalInfoActivity.class);
		// The Me tab is stopped while the profile is on top, so the restart further down runs the
		// same lifecycle steps as returning to it.
		controller.pause().stop();
		waitUntil("the profile", () -> "阿明".equals(text(info, R.id.tv_personal_info_name)));
		info.findViewById(R.id.iv_personal_info_update).performClick();
		// The profile starts the editor for a result; this intent is kept so the result can be
		// delivered back by hand later.
		ShadowActivity.IntentForResult forResult = shadowOf(info).getNextStartedActivityForResult();
		PersonalInfoUpdateActivity update = Robolectric.buildActivity(PersonalInfoUpdateActivity.class, forResult.intent)
				.setup().get();
		assertEquals("阿明", text(update, R.id.et_personal_info_update_nickname));

		((EditText) update.findViewById(R.id.et_personal_info_update_nickname)).setText("小红");
		update.findViewById(R.id.rb_personal_info_update_female).performClick();
		update.findViewById(R.id.rl_personal_info_update_age).performClick();
		// A tap on the age row opens a date picker.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 5 here is June; that is why the expected age
		// and birth date below use month 6.
		picker.updateDate(2000, 5, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the picker's callback fill the age and sign fields before they are read.
		WorkerAwareLooper.idle();
		assertEquals(age(2000, 6, 15), text(update, R.id.tv_personal_info_update_age));
		// The sign is derived from the picked date; it is not typed in.
		assertEquals("双子座", text(update, R.id.tv_personal_info_update_constellation));
		((EditText) update.findViewById(R.id.et_personal_info_update_signature)).setText("多 读 书");
		// Saving goes to the backend and closes the editor on success, hence the wait for
		// finishing.
		update.findViewById(R.id.tv_personal_info_update_ok).performClick();
		waitUntil("the saved profile", () -> update.isFinishing());
		assertEquals("修改个人资料成功", ShadowToast.getTextOfLatestToast());

		// Robolectric does not pass results between activities, so the editor's result code is
		// handed to the profile's onActivityResult here, with no data intent.
		shadowOf(info).receiveResult(forResult.intent, shadowOf(update).getResultCode(), null);
		assertEquals("小红", text(info, R.id.tv_personal_info_name));
		assertEquals("双子座", text(info, R.id.tv_personal_info_constellation));
		// The signature was typed with spaces and must appear without them.
		assertEquals("多读书", text(info, R.id.tv_personal_info_signature));
		info.finish();
		// Brings the Me tab back from stopped; its card must then show the saved name, age and
		// sex.
		controller.restart().start().resume();
		WorkerAwareLooper.idle();
		assertEquals("小红", text(main, R.id.tv_personal_name));
		assertEquals(age(2000, 6, 15), text(main, R.id.tv_personal_age));
		ImageView sex = (ImageView) main.findViewById(R.id.iv_personal_sex);
		assertEquals(R.drawable.sex_woman, shadowOf(sex.getDrawable()).getCreatedFromResId());

		// Reads the saved profile from the backend; u_born must equal local midnight of the picked
		// day.
		JsonNode stored = call("GET", "LoadPersonalData", "sessionid", session).path("UserInfo");
		assertEquals("小红", stored.path("u_nickname").asText());
		assertEquals("女", stored.path("u_sex").asText());
		assertEquals(born(2000, 6, 15), stored.path("u_born").asLong());
	}

	/**
	 * Built without an intent or a login, the editor refuses an empty nickname with a toast and
	 * stays open.
	 */
	@Test
	public void emptyNicknameIsRefused() {
		PersonalInfoUpdateActivity update = Robolectric.buildActivity(PersonalInfoUpdateActivity.class).setup().get();
		((EditText) update.findViewById(R.id.et_personal_info_update_nickname)).setText("");
		update.findViewById(R.id.tv_personal_info_update_ok).performClick();
		assertEquals("昵称必填", ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());
	}

	/** The device's gallery: one picked picture, its path in the media table's _data column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by pickAndCrop before the provider is registered; it is static because Robolectric
		 * creates the provider instance itself.
		 */
		public static File picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query, whatever its uri, projection or selection, gets one row holding the
			// picture's path in _data.
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { picture.getPath() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the same picture read-only for any uri, for code that reads the content rather
			// than the path.
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// Always PNG, matching the file that pickAndCrop writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A tap on the view, a picture picked in the device's gallery, then cropped: the crop comes back in that colour. */
	private static void pickAndCrop(PersonalInfoActivity info, int viewId, int color) throws Exception {
		// The picked picture is 200x200, in a colour that differs from every crop colour the tests
		// pass, so any colour shown afterwards can only come from the crop.
		Bitmap picked = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.rgb(30, 120, 200));
		Gallery.picture = new File(info.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(Gallery.class, "media");

		info.findViewById(viewId).performClick();
		// The tap opens a chooser, and item 0 leads to the gallery pick.
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choose).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The pick result carries a media uri; the app is then expected to request a crop of it.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		// A second request for a result is expected, for the crop, started after the pick result
		// arrived.
		ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop comes back as a 64x64 bitmap in the data extra, filled with the given colour,
		// so the centre pixel at 32,32 identifies it.
		Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(color);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	/**
	 * A cropped picture becomes the head portrait on screen, is uploaded, and the url the backend
	 * returns serves back the same bytes the app saved.
	 */
	@Test
	public void aPickedPictureBecomesTheHeadPortrait_uploadedAndServedBack() throws Exception {
		MainActivity main = startLoggedIn(phone, "阿明").get();
		PersonalInfoActivity info = open(main, R.id.rl_personal_card_info, PersonalInfoActivity.class);
		waitUntil("the profile", () -> "阿明".equals(text(info, R.id.tv_personal_info_name)));
		pickAndCrop(info, R.id.cv_personal_info_face_pic, Color.rgb(200, 60, 40));
		// This toast appears only once the upload has succeeded.
		waitUntil("the upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		ImageView face = (ImageView) info.findViewById(R.id.cv_personal_info_face_pic);
		assertEquals(Color.rgb(200, 60, 40), ((BitmapDrawable) face.getDrawable()).getBitmap().getPixel(32, 32));

		String url = call("GET", "LoadPersonalData", "sessionid", session).path("UserInfo").path("u_face_pic").asText();
		// The url is used as the assertion message, so a failure shows what came back.
		assertTrue(url, url.contains("/files/headportrait_"));
		byte[] served = MeFlow.read(new URL(url).openStream());
		// The app keeps the uploaded file in a folder named after the phone number; the served
		// bytes must match that file exactly.
		File saved = new File(info.getCacheDir(), phone + "/headportrait.png");
		assertArrayEquals(Files.readAllBytes(saved.toPath()), served);
	}

	/**
	 * The same pick and crop, started from the card area, sets the card background instead; here
	 * nothing is uploaded or waited for after the crop.
	 */
	@Test
	public void aPickedPictureBecomesTheCardBackground() throws Exception {
		MainActivity main = startLoggedIn(phone, "阿明").get();
		PersonalInfoActivity info = open(main, R.id.rl_personal_card_info, PersonalInfoActivity.class);
		waitUntil("the profile", () -> "阿明".equals(text(info, R.id.tv_personal_info_name)));
		pickAndCrop(info, R.id.rl_personal_info_person, Color.rgb(40, 160, 90));
		View card = info.findViewById(R.id.rl_personal_info_person);
		assertEquals(Color.rgb(40, 160, 90), ((BitmapDrawable) card.getBackground()).getBitmap().getPixel(32, 32));
	}

	/**
	 * After going from the own profile through an applied course to its publisher and back again,
	 * editing and the head-portrait upload must still act on the own profile.
	 */
	@Test
	public void backOnTheOwnProfileFromThePublishersProfile_editsAndTheHeadPortraitGoToIt() throws Exception {
		int course = publish("AddTOnlineCourse", "吉他入门", System.currentTimeMillis(), System.currentTimeMillis() + 86400000L);
		call("GET", "ApplyEvent", "sessionid", session, "t_course_id", String.valueOf(course));
		MainActivity main = startLoggedIn(phone, "阿明").get();
		main.findViewById(R.id.rl_personal_card_info).performClick();
		// Built through a controller rather than with next, so the profile can be stopped and
		// restarted the way a real return would do it.
		ActivityController<PersonalInfoActivity> own = Robolectric.buildActivity(PersonalInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		PersonalInfoActivity info = own.get();
		ListView list = (ListView) info.findViewById(R.id.lv_personal_info_course);
		// Only the applied course exists in this test, so the list has one row.
		waitUntil("the profile", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The own profile is stopped while the detail and the publisher's profile are on top of
		// it.
		own.pause().stop();
		TCourseDetail detail = next(info, TCourseDetail.class);
		waitUntil("the course detail", () -> "吉他入门".equals(text(detail, R.id.tv_detail_t_title)));
		detail.findViewById(R.id.rl_detail_t_card_person).performClick();
		PersonalInfoActivity publisher = next(detail, PersonalInfoActivity.class);
		waitUntil("the publisher's profile", () -> "老师吉他入门".equals(text(publisher, R.id.tv_personal_info_name)));
		publisher.finish();
		detail.finish();
		// Returns to the own profile after both screens above it have finished.
		own.restart().start().resume();

		info.findViewById(R.id.iv_personal_info_update).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(info).getNextStartedActivityForResult();
		PersonalInfoUpdateActivity update = Robolectric.buildActivity(PersonalInfoUpdateActivity.class, forResult.intent)
				.setup().get();
		((EditText) update.findViewById(R.id.et_personal_info_update_nickname)).setText("小红");
		update.findViewById(R.id.tv_personal_info_update_ok).performClick();
		waitUntil("the saved profile", () -> update.isFinishing());
		shadowOf(info).receiveResult(forResult.intent, shadowOf(update).getResultCode(), null);
		assertEquals("小红", text(info, R.id.tv_personal_info_name));

		pickAndCrop(info, R.id.cv_personal_info_face_pic, Color.rgb(200, 60, 40));
		waitUntil("the upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Courses the user applied to are split into recent and history pages by their times, and a
	 * favourited learning course appears in the favourites list. Each row opens the matching
	 * detail screen.
	 */
	@Test
	public void myCoursesAndMyFavouritesListWhatTheUserAppliedForAndFavourited() throws Exception {
		long now = System.currentTimeMillis();
		// Running from now: this course belongs on the recent page.
		int recent = publish("AddTOnlineCourse", "尤克里里", now, now + 86400000L);
		// Began three days ago and ended two days ago: this course belongs on the history page.
		int past = publish("AddTOnlineCourse", "素描基础", now - 3 * 86400000L, now - 2 * 86400000L);
		// A learning course with zero times; it is favourited, not applied to.
		int fav = publish("AddLOnlineCourse", "想学游泳", 0, 0);
		call("GET", "ApplyEvent", "sessionid", session, "t_course_id", String.valueOf(recent));
		call("GET", "ApplyEvent", "sessionid", session, "t_course_id", String.valueOf(past));
		call("GET", "AddtoMyFavourite", "sessionid", session, "f_course_id", String.valueOf(fav));
		MainActivity main = startLoggedIn(phone, "阿明").get();

		MyCourseActivity my = open(main, R.id.rl_personal_MyCourse, MyCourseActivity.class);
		ViewPager pager = (ViewPager) my.findViewById(R.id.vp_my_course_content);
		// The pager adds its two pages after creation; the lists are then taken from those pages.
		waitUntil("the pages", () -> pager.getChildCount() == 2);
		ListView recentList = (ListView) pager.getChildAt(0).findViewById(R.id.lv_content);
		ListView historyList = (ListView) pager.getChildAt(1).findViewById(R.id.lv_content);
		waitUntil("my courses", () -> recentList.getCount() == 1 && historyList.getCount() == 1);
		assertEquals("尤克里里", title(recentList, 0));
		assertEquals("素描基础", title(historyList, 0));
		// The history button moves the pager to page 1.
		my.findViewById(R.id.btn_history).performClick();
		assertEquals(1, pager.getCurrentItem());
		recentList.performItemClick(recentList.getAdapter().getView(0, null, recentList), 0, 0);
		Intent detail = shadowOf(my).getNextStartedActivity();
		assertEquals(TCourseDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(recent, detail.getIntExtra("courseId", -1));
		// The detail also receives line as the string 0.
		assertEquals("0", detail.getStringExtra("line"));

		// Opened from the same Me tab while the course screen is still open.
		MyFavouriteActivity favourites = open(main, R.id.rl_personal_MyFavourites, MyFavouriteActivity.class);
		ListView favList = (ListView) favourites.findViewById(R.id.lv_content);
		waitUntil("my favourites", () -> favList.getCount() == 1);
		assertEquals("想学游泳", title(favList, 0));
		favList.performItemClick(favList.getAdapter().getView(0, null, favList), 0, 0);
		detail = shadowOf(favourites).getNextStartedActivity();
		// A favourited learning course opens the learning detail, unlike the teaching courses
		// above.
		assertEquals(LCourseDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(fav, detail.getIntExtra("courseId", -1));
	}

	/**
	 * Each of the four feedback types is chosen, filled in and sent, each time on a newly opened
	 * feedback screen.
	 */
	@Test
	public void feedbackOfEachTypeIsSent() throws Exception {
		MainActivity main = startLoggedIn(phone, "阿明").get();
		for (int type = 0; type < 4; type++) {
			FeedBackActivity feedback = open(main, R.id.rl_personal_Feedback, FeedBackActivity.class);
			Spinner spinner = (Spinner) feedback.findViewById(R.id.sp_feed_back_type);
			// The spinner's label at each position must agree with TYPES before that position is
			// selected.
			assertEquals(TYPES[type], spinner.getItemAtPosition(type));
			spinner.setSelection(type);
			WorkerAwareLooper.idleFor(100);
			((EditText) feedback.findViewById(R.id.et_content)).setText("反馈 " + type);
			((EditText) feedback.findViewById(R.id.et_contact)).setText(phone);
			feedback.findViewById(R.id.tv_submit).performClick();
			// The screen finishes after a successful send, which is why a new one is opened on
			// each round.
			waitUntil("feedback " + type, () -> feedback.isFinishing());
			assertEquals("反馈成功，我们会尽快处理。", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Contact is checked before content: with both fields empty the contact toast shows, with only
	 * contact filled the content toast shows, and neither attempt closes the screen.
	 */
	@Test
	public void feedbackNeedsContactAndContent() {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		feedback.findViewById(R.id.tv_submit).performClick();
		assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.et_contact)).setText("13900000000");
		feedback.findViewById(R.id.tv_submit).performClick();
		assertEquals("请填写反馈的内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
	}

	/**
	 * The three switches in settings invert the chat options and keep them when the screen is
	 * opened again; cleaning removes cached files, and About us links to a web page.
	 */
	@Test
	public void settingsSwitchesAreKeptInTheChatOptions_theCacheIsCleared_aboutUsOpens() throws Exception {
		MainActivity main = startLoggedIn(phone, "阿明").get();
		SettingActivity settings = open(main, R.id.rl_personal_Setting, SettingActivity.class);
		// Starting values are read rather than assumed; each click must invert its own option.
		boolean notify = EMChatManager.getInstance().getChatOptions().getNotificationEnable();
		boolean sound = EMChatManager.getInstance().getChatOptions().getNoticedBySound();
		boolean vibrate = EMChatManager.getInstance().getChatOptions().getNoticedByVibrate();
		settings.findViewById(R.id.iv_setting_notification).performClick();
		settings.findViewById(R.id.iv_setting_sound).performClick();
		settings.findViewById(R.id.iv_setting_vibrate).performClick();
		assertEquals(!notify, EMChatManager.getInstance().getChatOptions().getNotificationEnable());
		assertEquals(!sound, EMChatManager.getInstance().getChatOptions().getNoticedBySound());
		assertEquals(!vibrate, EMChatManager.getInstance().getChatOptions().getNoticedByVibrate());
		// The sound and vibration row is visible only while notifications are on.
		assertEquals(!notify, shown(settings.findViewById(R.id.ll_setting_sound_vibrate)));
		settings.finish();

		SettingActivity again = open(main, R.id.rl_personal_Setting, SettingActivity.class);
		ImageView soundIcon = (ImageView) again.findViewById(R.id.iv_setting_sound);
		// The reopened screen reflects the stored state: sound is now the inverse of its start, so
		// a starting value of true shows the close icon.
		assertEquals(sound ? R.drawable.close_icon : R.drawable.open_icon,
				shadowOf(soundIcon.getDrawable()).getCreatedFromResId());
		// The second round of clicks restores the starting values, as checked for notification and
		// sound.
		again.findViewById(R.id.iv_setting_notification).performClick();
		again.findViewById(R.id.iv_setting_sound).performClick();
		again.findViewById(R.id.iv_setting_vibrate).performClick();
		assertEquals(notify, EMChatManager.getInstance().getChatOptions().getNotificationEnable());
		assertEquals(sound, EMChatManager.getInstance().getChatOptions().getNoticedBySound());

		// External storage is marked as mounted so that the external cache directory exists for
		// the file below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cached = new File(again.getExternalCacheDir(), "picture.tmp");
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		// Cleaning deletes the file and confirms with a toast.
		again.findViewById(R.id.rl_setting_clean).performClick();
		assertFalse(cached.exists());
		assertEquals("缓存已清理", ShadowToast.getTextOfLatestToast());

		again.findViewById(R.id.ll_setting_about_us).performClick();
		AboutUsActivity about = next(again, AboutUsActivity.class);
		// The web link in About us starts a VIEW intent pointing at a web address.
		about.findViewById(R.id.tv_setting_aboutus_web).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http://www.vendor.example/"));
	}

	/**
	 * Counts shown AlertDialogs whose title is the update title; String.valueOf turns a missing
	 * title into the text null, which never matches.
	 */
	private static int offers() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && "版本更新".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) n++;
		}
		return n;
	}

	/**
	 * When the install's version is older than the backend's newest, the update is offered at each
	 * start and in settings. Accepting it downloads the apk with a progress dialog and then starts
	 * its install.
	 */
	@Test
	public void aNewerVersionIsOfferedAtTheStartAndInSettings_andDownloadedWithItsProgress() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceUtils.setVersionName("0.9"); // this install is an older build than the newest one the backend holds
		MainActivity main = startLoggedIn(phone, "阿明").get();
		// Two offers are expected because startLoggedIn builds one MainActivity while logged out
		// and another after login, and each start checks the version.
		waitUntil("the update offer at both starts", () -> offers() == 2);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dismissed so that the dialog from the settings check becomes the latest one.
			d.dismiss();
		}

		SettingActivity settings = open(main, R.id.rl_personal_Setting, SettingActivity.class);
		settings.findViewById(R.id.rl_setting_check).performClick();
		waitUntil("the update offer", () -> "发现新版本".equals(text(settings, R.id.tv_setting_version)));
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the offer starts the download and shows a progress dialog.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WorkerAwareLooper.idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The install intent is started once the download ends; peek leaves it in place to be
		// taken below.
		waitUntil("the download", () -> shadowOf(settings).peekNextStartedActivity() != null);
		// By the time the install starts, the progress must have reached at least 99.
		assertTrue(progress.getProgress() >= 99);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The same question the app asks; the answer's version names the apk file, and its
		// downloadUrl gives the expected bytes.
		JsonNode answer = call("GET", "VersionUpdate", "version", "0.9", "platform", "android");
		assertEquals("SuiTang_v" + answer.path("version").asText() + ".apk", apk.getName());
		assertArrayEquals(MeFlow.read(new URL(answer.path("downloadUrl").asText()).openStream()),
				Files.readAllBytes(apk.toPath()));
	}

	/**
	 * With the stored version name left as it is, the check reports the install as the newest;
	 * while offline, the same check fails first with a toast.
	 */
	@Test
	public void theSameVersionIsTheNewest() throws Exception {
		MainActivity main = startLoggedIn(phone, "阿明").get();
		SettingActivity settings = open(main, R.id.rl_personal_Setting, SettingActivity.class);
		// Before any check, the screen does not yet claim to be newest, so the final wait proves
		// that the tap set this text.
		assertNotEquals("当前为最新版本", text(settings, R.id.tv_setting_version));
		ConnectivityManager network = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network is kept so it can be restored after the offline check.
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null); // offline, the check fails on this screen
		settings.findViewById(R.id.rl_setting_check).performClick();
		waitUntil("the failed check", () -> "检测版本失败".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(network).setActiveNetworkInfo(connected);
		settings.findViewById(R.id.rl_setting_check).performClick();
		waitUntil("the version check", () -> "当前为最新版本".equals(text(settings, R.id.tv_setting_version)));
	}
}
