// Stand-in for the AMap 2D map SDK's UiSettings.
package com.amap.api.maps2d;

public class UiSettings {
	boolean myLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
