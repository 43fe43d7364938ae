// Stand-in for the AMap 2D map SDK's MyLocationStyle: how the map draws the device's own position.
package com.amap.api.maps2d.model;

public class MyLocationStyle {
	public BitmapDescriptor icon;
	public int strokeColor;
	public float strokeWidth;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
