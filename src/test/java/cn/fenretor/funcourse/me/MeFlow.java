package cn.fenretor.funcourse.me;

import cn.fenretor.funcourse.WorkerAwareLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenretor.funcourse.MainActivity;
import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.screen.start.LoginActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** The Me tests' steps: backend set-up as the app's other screens would make it, the app's start, its login, waiting. */
final class MeFlow {
	static final String PASSWORD = "secret1";

	private MeFlow() {
	}

	/** A fresh phone number, so that test JVMs sharing the backend stand-in never meet. */
	static String newPhone() {
		// Always "139" plus eight digits: the nano clock modulo 100000000, zero-padded. For
		// example, 1234567890123 gives 67890123, so "13967890123".
		return "139" + String.format("%08d", Math.abs(System.nanoTime()) % 100000000L);
	}

	/** Calls the backend stand-in: GET with a query, or POST with a form; params are name, value, ... */
	static JsonNode call(String method, String path, String... params) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Params come in name/value pairs. An odd count throws at params[i + 1]. Only values
			// are URL-encoded; names are sent as given.
			q.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// GET carries the query in the URL and POST carries it in the body. Any other method sends
		// no parameters at all.
		String url = "https://api.server.example:8080/funcourseD/" + path + ("GET".equals(method) ? "?" + q : "");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		if ("POST".equals(method)) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(q.toString().getBytes("UTF-8"));
			}
		}
		// For an HTTP error status, getInputStream throws IOException, so a failing call fails the
		// test here.
		return new ObjectMapper().readTree(read(con.getInputStream()));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies until the stream reports its end.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		// The caller's stream is closed here, but only when reading succeeds.
		in.close();
		return out.toByteArray();
	}

	/** Registers a user with the given profile, as the registration steps do; returns a session of that user. */
	static String register(String phone, String nickname, String sex, long born) throws Exception {
		// Only registration and profile completion are checked for status 0. A failed login shows
		// up as a refused CompletePersonalInfo.
		assertEquals(0, call("POST", "Registration", "u_phone", phone, "u_password", PASSWORD).path("status").asInt());
		String session = call("GET", "Login", "u_phone", phone, "u_password", PASSWORD).path("sessionid").asText();
		assertEquals(0, call("POST", "CompletePersonalInfo", "sessionid", session, "u_nickname", nickname, "u_sex", sex,
				"u_age", "20", "u_constellation", "白羊座", "u_born", String.valueOf(born)).path("status").asInt());
		return session;
	}

	/** The app's start, logged out: MainActivity as the launcher opens it, then the Me tab. */
	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The tab's content loads in the background, so the looper and workers are idled before
		// the test looks at it.
		main.get().findViewById(R.id.iv_MainActivity_personalscreen).performClick();
		WorkerAwareLooper.idle();
		return main;
	}

	/** From the app's start: the Me tab's login button, the login screen, back to a new MainActivity on its Me tab. */
	static ActivityController<MainActivity> startLoggedIn(String phone, String nickname) {
		ActivityController<MainActivity> first = start();
		first.get().findViewById(R.id.btn_personal_login).performClick();
		LoginActivity login = next(first.get(), LoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_name)).setText(phone);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishing is the sign the login went through. The MainActivity it
		// started next is taken from its shadow.
		waitUntil("login", () -> login.isFinishing());
		Intent intent = shadowOf(login).getNextStartedActivity();
		// The first MainActivity is torn down before the new one is built, so only one is live.
		first.pause().stop().destroy();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main.get().findViewById(R.id.iv_MainActivity_personalscreen).performClick();
		// The card fills from a background load, so the test waits for the logged-in nickname to
		// appear.
		waitUntil("the Me tab's card", () -> nickname.equals(text(main.get(), R.id.tv_personal_name)));
		return main;
	}

	/** The activity that `from` started last, created as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// This consumes the started intent. If `from` started nothing, the intent is null and the
		// next line throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Lets the main looper and the app's background threads run until the condition holds (at most ~10 s). */
	static void waitUntil(String what, Callable<Boolean> condition) {
		// The condition is checked after every idle, so one that already holds returns without
		// sleeping. The latest toast is put in the failure message to show what the app last
		// reported.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				WorkerAwareLooper.idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
				}
				Thread.sleep(50);
			}
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
