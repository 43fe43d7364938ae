/*
 * Hosts a title-less screen and fills its fl_content container with a new PubTrainScreenFragment
 * each time it is created.
 */
package cn.fenretor.funcourse.screen.pub;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import cn.fenretor.funcourse.R;

public class PubEventActivity2 extends FragmentActivity {
    private PubTrainScreenFragment frag;
    private FragmentManager fragManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_public_2);
        init();
    }

    private void init() {
        frag = new PubTrainScreenFragment();

        fragManager = getSupportFragmentManager();
        // replace drops any fragment already in fl_content, such as one restored from saved state,
        // so only one instance stays.
        fragManager.beginTransaction().replace(R.id.fl_content, frag).commit();
    }
}
