// Stand-in for the AMap 2D map SDK's Marker: a point the map keeps and draws.
package com.amap.api.maps2d.model;

public class Marker {
	public final MarkerOptions options;
	private LatLng position;
	private final Runnable onChange;

	public Marker(MarkerOptions options, Runnable onChange) {
		this.options = options;
		this.onChange = onChange;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		onChange.run();
	}

	public LatLng getPosition() {
		return position;
	}
}
