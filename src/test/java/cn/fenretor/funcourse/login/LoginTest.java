/*
 * Robolectric tests that drive the login, registration, password reset, password change and logout
 * screens through real activities against a backend that setUp makes sure is running. Each test
 * starts MainActivity, clicks through the views, and follows every activity the app starts with
 * next(), which reads the intent recorded by the shadow application and builds that activity. Work
 * that finishes later is awaited by waitFor, which alternates WorkerAwareLooper.idle with a
 * condition check for up to ten seconds; toasts are matched by their text and then cleared. Static
 * login state is cleared before and after each test, and every controller is kept so tearDown can
 * destroy them. Other helpers call the backend directly through HttpUtils to create users, try a
 * password, or read a session's personal data.
 */
package cn.fenretor.funcourse.login;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.fenretor.funcourse.Constant;
import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.MyApplication;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.me.MeScreensTest;
import cn.fenretor.funcourse.screen.me.ForgetPasswordActivity;
import cn.fenretor.funcourse.screen.me.SettingActivity;
import cn.fenretor.funcourse.screen.me.UpdatePasswordActivity;
import cn.fenretor.funcourse.screen.start.GuideFirstFragment;
import cn.fenretor.funcourse.screen.start.GuideFourthFragment;
import cn.fenretor.funcourse.screen.start.GuideSecondFragment;
import cn.fenretor.funcourse.screen.start.GuideThirdFragment;
import cn.fenretor.funcourse.screen.start.LoginActivity;
import cn.fenretor.funcourse.screen.start.RegistrationActivity;
import cn.fenretor.funcourse.util.HttpUtils;
import cn.fenretor.funcourse.util.PreferenceUtils;
import cn.fenretor.funcourse.util.TimeUtils;
import stub.backend.BackendServer;

/** Log in, register, reset a forgotten password, change it, log out: each from the app's start, logged out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Every activity built by start() is added here in launch order; tearDown walks the list from
	 * last to first.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Set only by openLogin; openLoginFromMain and openSettings click views on it, so a test must
	 * call openLogin before either of them.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		BackendServer.ensureRunning();
		loggedOut();
	}

	/** PreferenceUtils keeps the first test's preferences in a static: each test starts and ends logged out. */
	private static void loggedOut() {
		// Both the stored preferences and the in-memory MyApplication fields are cleared, because
		// the tests assert on each of them separately.
		PreferenceUtils.setIsLogined(false);
		PreferenceUtils.setSessionId(null);
		MyApplication.isLogined = false;
		MyApplication.sessionId = null;
	}

	@After
	public void tearDown() {
		loggedOut();
		// Reverse order tears down the activities that were started later before the ones that
		// launched them.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already destroyed
			}
		}
	}

	@Test
	public void logIn_wrongPasswordStays_rightOneOpensMainLoggedIn() throws Exception {
		String phone = newUser("secret1");
		// Set to true so the last assertion can watch it turn false once the login has gone
		// through.
		PreferenceUtils.setNeedWelcome(true);
		LoginActivity login = openLogin();
		// fill rather than logIn, because this attempt must fail and logIn would wait for the
		// screen to finish.
		fill(login, phone, "wrong99");
		waitToast("手机号或密码错误，请重新输入！");
		assertFalse(login.isFinishing());
		assertFalse(MyApplication.isLogined);

		logIn(login, phone, "secret1");
		assertEquals(phone, MyApplication.lastLoginedUsername);
		assertEquals(phone, PreferenceUtils.getLastLoginedUsername());
		assertTrue(PreferenceUtils.getIsLogined());
		assertEquals(MyApplication.sessionId, PreferenceUtils.getSessionId());
		assertEquals("86", MyApplication.userEntity.areaCode);
		assertEquals(phone, MyApplication.userEntity.phone);
		// asInt(-1) makes a missing status field fail the check; 0 is the same success value that
		// newUser asserts on.
		assertEquals(0, personalData(MyApplication.sessionId).path("status").asInt(-1));
		// the password is kept only as its digest; the welcome, once answered, is not asked again
		assertTrue(PreferenceUtils.getPassword().matches("[0-9a-f]{64}"));
		assertEquals(PreferenceUtils.getPassword(), MyApplication.userEntity.password);
		waitFor("welcomed", () -> !PreferenceUtils.getNeedWelcome());
	}

	@Test
	public void logIn_emptyFieldsAreRefused() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btn_login).performClick();
		waitToast("请输入手机号");
		// The forget button checks for a phone too, so it shows the same toast while the name
		// field is empty.
		login.findViewById(R.id.btn_forget).performClick();
		waitToast("请输入手机号");
		// A fresh phone with no password typed, so the check moves on to the password field.
		type(login, R.id.et_login_name, newPhone());
		login.findViewById(R.id.btn_login).performClick();
		waitToast("请输入密码");
		assertFalse(login.isFinishing());
		assertFalse(MyApplication.isLogined);
	}

	@Test
	public void register_phoneCodePasswordProfilePhoto_thenLogIn() throws Exception {
		String phone = newPhone();
		LoginActivity login = openLogin();
		login.findViewById(R.id.btn_registration).performClick();
		RegistrationActivity reg = next(RegistrationActivity.class);
		assertTrue(step(reg) instanceof GuideFirstFragment);
		type(reg, R.id.et_reg_first_phone, phone);
		reg.findViewById(R.id.iv_reg_first_next).performClick();
		waitFor("step 2", () -> step(reg) instanceof GuideSecondFragment);
		// The second step shows the phone typed in the first step behind a "+86 " prefix.
		assertEquals("+86 " + phone, text(reg, R.id.tv_reg_second_phone));
		type(reg, R.id.et_reg_second_code, smsCode(phone));
		type(reg, R.id.et_reg_second_password, "pass123");
		reg.findViewById(R.id.iv_reg_second_next).performClick();
		waitFor("step 3", () -> step(reg) instanceof GuideThirdFragment);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The user's birth value starts at the date the DatePicker opens on, January 1 twenty
		// years before the current year, passed through TimeUtils.getTime.
		assertEquals(TimeUtils.getTime((year - 20) + "年1月1日 00:00:00"), reg.user.born); // the picker's start
		// newPhone returns 11 characters, so substring(7) keeps the last four digits.
		type(reg, R.id.et_reg_third_nickname, "Neo" + phone.substring(7));
		reg.findViewById(R.id.rb_reg_third_female).performClick();
		((DatePicker) reg.findViewById(R.id.dp_reg_third_born)).updateDate(1990, 5, 15);
		reg.findViewById(R.id.iv_reg_third_next).performClick();
		waitFor("step 4", () -> step(reg) instanceof GuideFourthFragment);
		GuideFourthFragment fourth = (GuideFourthFragment) step(reg);
		// External storage is reported as mounted before the take button is clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		reg.findViewById(R.id.btn_reg_fourth_take).performClick();
		// nextIntent removes this camera intent from the queue, so the queue is empty again before
		// the cancelled result comes in.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextIntent().getAction());
		fourth.onActivityResult(1, Activity.RESULT_CANCELED, null); // the camera closed with no photo
		WorkerAwareLooper.idle();
		// Null means the cancelled result started no activity at all, in particular no crop.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // nothing to crop
		reg.findViewById(R.id.btn_reg_fourth_pick).performClick();
		assertEquals(Intent.ACTION_PICK, nextIntent().getAction());
		// The gallery provider is given a real 80×80 PNG, and it is registered under the "media"
		// authority that the picked content URI uses.
		MeScreensTest.Gallery.picture = new File(reg.getCacheDir(), "picked.png");
		Bitmap picked = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(MeScreensTest.Gallery.picture)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(MeScreensTest.Gallery.class, "media");
		// A RESULT_OK with a picked image URI must lead straight to a crop intent.
		fourth.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals("com.android.camera.action.CROP", nextIntent().getAction());
		reg.findViewById(R.id.iv_reg_fourth_ok).performClick();
		waitToast("注册成功！您可以开始使用啦！");
		assertTrue(reg.isFinishing());
		// Finishing the registration starts MainActivity.
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());

		// Reuses the MainActivity from openLogin; the one built by the registration intent is
		// never started.
		logIn(openLoginFromMain(), phone, "pass123");
		// Reads the saved profile back from the backend to confirm the nickname, sex and birth
		// date were sent.
		ObjectNode info = (ObjectNode) personalData(MyApplication.sessionId).path("UserInfo");
		assertEquals("Neo" + phone.substring(7), info.path("u_nickname").asText());
		assertEquals("女", info.path("u_sex").asText());
		// DatePicker months count from zero, so the 5 passed to updateDate is June, which is 6月
		// here.
		assertEquals(TimeUtils.getTime("1990年6月15日 00:00:00"), info.path("u_born").asText());
	}

	@Test
	public void register_refusesEmptyPhoneWrongCodeAndTakenPhone() throws Exception {
		// Registered beforehand, so the last attempt must be refused as a phone that is already
		// taken.
		String phone = newUser("taken12");
		LoginActivity login = openLogin();
		login.findViewById(R.id.btn_registration).performClick();
		RegistrationActivity reg = next(RegistrationActivity.class);
		reg.findViewById(R.id.iv_reg_first_next).performClick();
		waitToast("请填写手机号");
		type(reg, R.id.et_reg_first_phone, phone);
		reg.findViewById(R.id.iv_reg_first_next).performClick();
		waitFor("step 2", () -> step(reg) instanceof GuideSecondFragment);
		String code = smsCode(phone);
		// Picks whichever of 0000 or 1111 differs from the real code, so the typed code is always
		// wrong.
		type(reg, R.id.et_reg_second_code, code.equals("0000") ? "1111" : "0000");
		type(reg, R.id.et_reg_second_password, "pass123");
		reg.findViewById(R.id.iv_reg_second_next).performClick();
		waitToast("验证码错误，请重新输入！");
		type(reg, R.id.et_reg_second_code, code);
		reg.findViewById(R.id.iv_reg_second_next).performClick();
		// With the right code the phone is still refused, and the registration stays on the second
		// step.
		waitToast("该手机号已注册，请直接登录！");
		assertTrue(step(reg) instanceof GuideSecondFragment);
	}

	@Test
	public void forgottenPassword_fromSettings_resetBySms_thenLogInWithNewOne() throws Exception {
		String phone = newUser("oldpass1");
		// The password screen is reached from settings, so the user must be logged in first.
		logIn(openLogin(), phone, "oldpass1");
		UpdatePasswordActivity update = openChangePassword();
		update.findViewById(R.id.tv_setting_uodate_pwd_forget).performClick();
		// The confirm dialog's message must end with the logged-in phone; its positive button
		// opens the reset screen.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("+86 " + phone));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
		assertEquals("+86 " + phone, text(forget, R.id.tv_personal_forget_phone));
		type(forget, R.id.et_personal_forget_code, smsCode(phone));
		type(forget, R.id.et_personal_forget_password, "newpass2");
		forget.findViewById(R.id.iv_personal_forget_ok).performClick();
		waitToast("重设密码成功！请重新登录。");
		assertTrue(forget.isFinishing());
		// After a reset the app starts LoginActivity, where the new password must work.
		logIn(next(LoginActivity.class), phone, "newpass2");
	}

	@Test
	public void forgottenPassword_fromLogin_refusesShortPasswordAndWrongCode() throws Exception {
		String phone = newUser("keepme1");
		LoginActivity login = openLogin();
		// Typing a phone first gets past the empty-phone check and opens the reset screen for that
		// number.
		type(login, R.id.et_login_name, phone);
		login.findViewById(R.id.btn_forget).performClick();
		ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
		// The code is read after the reset screen opens, since the SMS is logged on the way there.
		String code = smsCode(phone);
		type(forget, R.id.et_personal_forget_code, code);
		// Five characters, one short of the six the screen requires.
		type(forget, R.id.et_personal_forget_password, "12345");
		forget.findViewById(R.id.iv_personal_forget_ok).performClick();
		waitToast("密码长度不足6位");
		type(forget, R.id.et_personal_forget_code, code.equals("0000") ? "1111" : "0000");
		type(forget, R.id.et_personal_forget_password, "other123");
		forget.findViewById(R.id.iv_personal_forget_ok).performClick();
		waitToast("验证码错误，请重新输入！");
		assertFalse(forget.isFinishing());
		// A direct backend login with the original password still returns status 0, so neither
		// refused attempt changed it.
		assertEquals(0, backendLogin(phone, "keepme1").path("status").asInt(-1));
	}

	@Test
	public void changePassword_fromSettings_thenLogInWithNewOne() throws Exception {
		String phone = newUser("oldpass1");
		logIn(openLogin(), phone, "oldpass1");
		UpdatePasswordActivity update = openChangePassword();
		type(update, R.id.et_setting_update_pwd_old, "oldpass1");
		type(update, R.id.et_setting_update_pwd_new, "newpass2");
		type(update, R.id.et_setting_update_pwd_confirm, "newpass2");
		update.findViewById(R.id.btn_setting_update_pwd_ok).performClick();
		// A successful change starts LoginActivity, where the new password must work.
		waitToast("修改密码成功！请重新登录。");
		logIn(next(LoginActivity.class), phone, "newpass2");
	}

	@Test
	public void logOut_fromSettings_returnsToLoginWithSessionCleared() throws Exception {
		String phone = newUser("secret1");
		logIn(openLogin(), phone, "secret1");
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.btn_setting_logout).performClick();
		assertTrue(setting.isFinishing());
		next(LoginActivity.class);
		assertFalse(MyApplication.isLogined);
		assertFalse(PreferenceUtils.getIsLogined());
		// TextUtils.isEmpty accepts either null or an empty string, so either way of clearing the
		// session passes.
		assertTrue(TextUtils.isEmpty(MyApplication.sessionId));
		assertTrue(TextUtils.isEmpty(PreferenceUtils.getSessionId()));
	}

	// ---------------------------------------------------------------- helpers

	/** The app's start, logged out: MainActivity, the Me tab, its login button. */
	private LoginActivity openLogin() throws Exception {
		// Built with no intent, the way a launch from the home screen would build it.
		main = start(MainActivity.class, null);
		assertFalse(MyApplication.isLogined);
		return openLoginFromMain();
	}

	private LoginActivity openLoginFromMain() throws Exception {
		// Idling after the tab click runs the switch to the personal screen before its login
		// button is looked up.
		main.findViewById(R.id.iv_MainActivity_personalscreen).performClick();
		WorkerAwareLooper.idle();
		main.findViewById(R.id.btn_personal_login).performClick();
		return next(LoginActivity.class);
	}

	/** Types phone and password, clicks login, waits for MainActivity (singleTask: the running one comes back). */
	private void logIn(LoginActivity login, String phone, String password) throws Exception {
		fill(login, phone, password);
		// The login screen finishing is the sign that the backend answered and the login went
		// through.
		waitFor("login", login::isFinishing);
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertTrue(MyApplication.isLogined);
		assertFalse(TextUtils.isEmpty(MyApplication.sessionId));
	}

	private static void fill(LoginActivity login, String phone, String password) {
		type(login, R.id.et_login_name, phone);
		type(login, R.id.et_login_pwd, password);
		login.findViewById(R.id.btn_login).performClick();
	}

	private SettingActivity openSettings() throws Exception {
		main.findViewById(R.id.iv_MainActivity_personalscreen).performClick();
		WorkerAwareLooper.idle();
		main.findViewById(R.id.rl_personal_Setting).performClick();
		return next(SettingActivity.class);
	}

	private UpdatePasswordActivity openChangePassword() throws Exception {
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.ll_setting_password).performClick();
		return next(UpdatePasswordActivity.class);
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views can
		// be clicked right away.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		// Runs any work posted during startup so the returned activity is settled.
		WorkerAwareLooper.idle();
		return controller.get();
	}

	/** Starts, as Android would, the activity that the app asked for last. */
	private <T extends Activity> T next(Class<T> cls) throws Exception {
		// The intent is taken off the queue here, so each started activity can be followed only
		// once.
		Intent intent = nextIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	private static Intent nextIntent() {
		WorkerAwareLooper.idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	private static Fragment step(RegistrationActivity reg) {
		// Whatever fragment currently fills rl_content is taken as the current registration step.
		return reg.getSupportFragmentManager().findFragmentById(R.id.rl_content);
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitToast(String text) throws Exception {
		// Only the most recent toast is compared, so earlier toasts in the same wait are ignored.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Cleared so a later wait for the same text cannot match a toast left over from this one.
		ShadowToast.reset();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// A ten-second deadline; the condition is checked once more after each idle, and a miss
		// fails with the latest toast text.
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

	/** The code the SMS stand-in "sent" to that phone, read from the log as a person reads the SMS. */
	private static String smsCode(String phone) {
		String code = null;
		// Each SMSSDK log line naming the phone overwrites code with its last four characters, so
		// when several codes were sent the newest one wins.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
			if (item.msg.contains(" " + phone + ": ")) {
				code = item.msg.substring(item.msg.length() - 4);
			}
		}
		assertNotNull("no code sent to " + phone, code);
		return code;
	}

	private static String newPhone() {
		// nanoTime modulo 10^10, padded to ten digits behind a "1"; for example 123456789012345
		// becomes 6789012345 and then "16789012345".
		return "1" + String.format("%010d", System.nanoTime() % 10000000000L);
	}

	/** Registers a user at the backend directly, as another install of the app would. */
	private static String newUser(String password) {
		String phone = newPhone();
		ObjectNode params = HttpUtils.generateObjectNode();
		params.put("u_phone", phone);
		params.put("u_password", password);
		// A POST to the registration path with phone and password; status 0 means the user was
		// created.
		ObjectNode result = HttpUtils.sendHttpRequest(HttpUtils.generateUrl(Constant.SCHEMA_HTTPS, Constant.HOST,
				Constant.PORT, Constant.PATH_REG), null, params, HttpUtils.METHOD_POST);
		assertEquals(0, result.path("status").asInt(-1));
		return phone;
	}

	private static ObjectNode backendLogin(String phone, String password) {
		ObjectNode params = HttpUtils.generateObjectNode();
		params.put("u_phone", phone);
		params.put("u_password", password);
		// The login is a GET with phone and password in the query string; the result is returned
		// unchecked so callers can read its status.
		return HttpUtils.sendHttpRequest(HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST,
				Constant.PORT, Constant.PATH_LOGIN, params), null, null, HttpUtils.METHOD_GET);
	}

	private static ObjectNode personalData(String sessionId) {
		ObjectNode params = HttpUtils.generateObjectNode();
		params.put("sessionid", sessionId);
		// Loads personal data for a session id; the tests read its status and its UserInfo object.
		return HttpUtils.sendHttpRequest(HttpUtils.generateUrlWithParams(Constant.SCHEMA_HTTPS, Constant.HOST,
				Constant.PORT, "/funcourseD/LoadPersonalData", params), null, null, HttpUtils.METHOD_GET);
	}
}
