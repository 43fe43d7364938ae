// Stand-in for the Umeng social SDK's UMSsoHandler: finishes a platform sign-in from the activity result.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
	public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
