/*
 * Shows the page named by the "url" intent extra in a WebView that runs JavaScript and bypasses
 * the cache. A tap on the back image closes the screen with a slide-out animation.
 */
package cn.fenretor.funcourse.screen.pub;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.DD;

public class PubEventDetailActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "PubEventDetailActivity";
    private ImageView ivBack;
    private WebView wvContent;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pub_event_detail);
        url = getIntent().getStringExtra("url");
        // A missing extra becomes an empty string, so the log line and loadUrl never receive null.
        url = url == null ? "" : url;
        DD.d(TAG, "onCreate() -> url: " + url);

        init();
    }

    private void init() {
        DD.d(TAG, "init()");
        ivBack = (ImageView) findViewById(R.id.iv_back);
        wvContent = (WebView) findViewById(R.id.wv_content);

        ivBack.setOnClickListener(this);
        wvContent.getSettings().setJavaScriptEnabled(true); // 设置支持 JavaScript
        wvContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置不使用缓存
        wvContent.getSettings().setLoadWithOverviewMode(false); // 不根据网页内容调整比例
        // Links followed inside the page load in this same WebView instead of being handed to
        // another app.
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);  //把 URL 页面 显示在当前 WebView 中
                return false;   // 返回值是布尔 , true 表示由应用程序处理
            }
        });
        wvContent.loadUrl(url);

    }

    @Override
    public void onClick(View v) {
        DD.d(TAG, "onClick() > v.getId(): " + v.getId());
        finish();
        // Runs after finish so the slide animation applies to this closing transition.
        overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
    }
}
