// Stand-in for the Umeng social SDK's share listener: eCode 200 is success.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface SnsPostListener {
	void onStart();

	void onComplete(SHARE_MEDIA platform, int eCode);
}
