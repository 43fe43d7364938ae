/*
 * Declares a static postOnAnimation hook that takes a view and a runnable.
 */
package cn.fenretor.funcourse.screen.message.photoview;

import android.view.View;

public class SDK16 {

    public static void postOnAnimation(View v, Runnable runnable) {
    }
}
