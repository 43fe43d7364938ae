/*
 * Shows a static screen with no title bar and three tappable views. One closes the screen with a
 * slide back to the left. The other two each open a web address through an ACTION_VIEW intent,
 * which leaves the choice of app to the system.
 */
package cn.fenretor.funcourse.screen.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenretor.funcourse.R;

/**
 * I我模块-关于界面
 *
 */
public class AboutUsActivity extends Activity implements View.OnClickListener
{

	private ImageView ivAboutUsBack;
	private TextView tvAboutUsWeb;
	private TextView tvAboutUsWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_setting_aboutus);
		init();
	}
	
	private void init()
	{
		ivAboutUsBack = (ImageView) findViewById(R.id.iv_setting_aboutus_back);
		tvAboutUsWeb = (TextView) findViewById(R.id.tv_setting_aboutus_web);
		tvAboutUsWeibo = (TextView) findViewById(R.id.tv_setting_aboutus_weibo);
		
		ivAboutUsBack.setOnClickListener(this);
		tvAboutUsWeb.setOnClickListener(this);
		tvAboutUsWeibo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the clicked view's id, since all three views share this activity as their
		// listener.
		switch(v.getId())
		{
		case R.id.iv_setting_aboutus_back:
			finish();
			// Called right after finish so that closing uses the reverse slide instead of the
			// default transition.
			overridePendingTransition(
					R.anim.activity_come_from_left, 
					R.anim.activity_exit_to_right);
			break;
		case R.id.tv_setting_aboutus_web:
			Uri uri = Uri.parse("http://www.vendor.example/mobile.php?act=channel&name=index&weid=2");    
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
            startActivity(intent); 
			break;
		case R.id.tv_setting_aboutus_weibo:
			Uri weibo = Uri.parse("http://weibo.com/vendor_official");    
            Intent weiboIntent = new Intent(Intent.ACTION_VIEW, weibo);    
            startActivity(weiboIntent); 
			break;
		}
		
	}

}
