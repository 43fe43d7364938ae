/*
 * Runs submitted tasks on one shared pool of five threads; further tasks wait queued.
 */
package cn.fenretor.funcourse.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread Pool 工具类
 */
public class ThreadUtils {
	private static ExecutorService es = Executors.newFixedThreadPool(5);
	public static void execute(Runnable r) {
		es.execute(r);
	}
}
