// Stand-in for the AMap location SDK's LocationProviderProxy: the provider name of its network location.
package com.amap.api.location;

public class LocationProviderProxy {
	public static final String AMapNetwork = "lbs";
}
