package cn.fenretor.funcourse;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import cn.fenretor.funcourse.util.ThreadUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper only while the app's worker threads (ThreadUtils) are quiet. The workers fill the lists
 * that the screens' adapters show; a layout pass in the middle of such a fill fails, and in a test the main looper
 * runs only when a test lets it, so each test lets it run between the workers' tasks.
 */
public final class WorkerAwareLooper {

	private WorkerAwareLooper() {
	}

	public static void idle() {
		awaitWorkers();
		ShadowLooper.idleMainLooper();
	}

	public static void idleFor(long millis) {
		awaitWorkers();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void awaitWorkers() {
		try {
			// The pool is read from the private static field es, so renaming that field breaks
			// every test.
			Field field = ThreadUtils.class.getDeclaredField("es");
			field.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
			// Waits at most five seconds and then idles anyway; a timeout does not fail.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); ) {
				Thread.sleep(5);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			// An interrupt or a missing field fails the calling test.
			throw new AssertionError(e);
		}
	}
}
