/*
 * Shows a full-width popup with five share targets and shares through the social service passed in
 * with the activity. The constructor fills each target row's icon and label and makes this popup
 * the click handler of every row. A tap maps the row id to a platform, starts the share and closes
 * the popup straight away. The service's later callback logs the result code and shows the success
 * toast only for code 200, and the failure toast for any other code.
 */
package cn.fenretor.funcourse.third;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.DD;
import cn.fenretor.funcourse.util.Tip;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SnsPostListener;

/**
 * 自定义分享面板，点击平台后通过友盟分享并提示结果
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {

	private static final String TAG = "CustomShareBoard";

	private Activity activity;
	private UMSocialService controller;

	public CustomShareBoard(Activity activity, UMSocialService controller) {
		super(activity);
		this.activity = activity;
		this.controller = controller;
		// Inflated with no parent, so the popup's size comes from the width and height set below,
		// not from the layout root.
		View rootView = LayoutInflater.from(activity).inflate(R.layout.custom_board, null);
		initPlatform(rootView, R.id.wechat, R.drawable.umeng_socialize_wechat, "微信");
		initPlatform(rootView, R.id.wechat_circle, R.drawable.umeng_socialize_wxcircle, "朋友圈");
		initPlatform(rootView, R.id.qq, R.drawable.umeng_socialize_qq_on, "QQ");
		initPlatform(rootView, R.id.qzone, R.drawable.umeng_socialize_qzone_on, "QQ空间");
		initPlatform(rootView, R.id.sina, R.drawable.umeng_socialize_sina_on, "新浪微博");
		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		setTouchable(true);
	}

	/**
	 * The id must name a row that holds platform_icon and platform_name children; clicks on that
	 * row come back to onClick.
	 */
	private void initPlatform(View rootView, int id, int icon, String name) {
		View item = rootView.findViewById(id);
		((ImageView) item.findViewById(R.id.platform_icon)).setImageResource(icon);
		((TextView) item.findViewById(R.id.platform_name)).setText(name);
		item.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any other id falls to default and starts nothing.
		switch (v.getId()) {
		case R.id.wechat:
			performShare(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.wechat_circle:
			performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.qq:
			performShare(SHARE_MEDIA.QQ);
			break;
		case R.id.qzone:
			performShare(SHARE_MEDIA.QZONE);
			break;
		case R.id.sina:
			performShare(SHARE_MEDIA.SINA);
			break;
		default:
			break;
		}
	}

	private void performShare(SHARE_MEDIA platform) {
		DD.d(TAG, "performShare() -> platform: " + platform);
		controller.postShare(activity, platform, new SnsPostListener() {

			// Nothing is shown when the share starts; only completion is reported.
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode) {
				DD.d(TAG, "onComplete() -> platform: " + platform + ", eCode: " + eCode);
				// 200 is the only success code; the toast uses the held activity because the popup
				// has already been dismissed.
				if (eCode == 200) {
					Tip.showToast(activity, "分享成功");
				} else {
					Tip.showToast(activity, "分享失败");
				}
			}
		});
		// Dismissed right after the request is handed off, before any result arrives.
		dismiss();
	}
}
