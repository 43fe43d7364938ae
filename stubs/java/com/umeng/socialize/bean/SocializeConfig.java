// Stand-in for the Umeng social SDK's SocializeConfig: the sign-in (SSO) handler waiting for an activity result.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	/** The stand-in starts no platform sign-in, so no handler is ever pending: always null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
