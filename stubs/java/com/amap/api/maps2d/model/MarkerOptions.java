// Stand-in for the AMap 2D map SDK's MarkerOptions: how a new marker looks.
package com.amap.api.maps2d.model;

public class MarkerOptions {
	public float anchorU = 0.5f, anchorV = 1f;
	public BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
