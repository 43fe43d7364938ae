// Stand-in for the AMap 2D map SDK's AMap controller: keeps markers, camera, listeners and the location source
// (no map tiles are rendered; MapView draws the kept state plainly).
package com.amap.api.maps2d;

import android.location.Location;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final MapView view;
	final List<Marker> markers = new ArrayList<Marker>();
	LatLng cameraTarget = new LatLng(39.90923, 116.397428);
	float cameraZoom = 10;
	Location myLocation;
	MyLocationStyle myLocationStyle;
	OnMapClickListener onMapClickListener;
	private final UiSettings uiSettings = new UiSettings();
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean resumed;
	private boolean active;

	AMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, new Runnable() {
			@Override
			public void run() {
				view.invalidate();
			}
		});
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		view.invalidate();
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocating();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/** The map's location layer runs while the view is resumed and the own position is enabled. */
	void setResumed(boolean resumed) {
		this.resumed = resumed;
		if (!resumed) {
			active = false; // the activity deactivates its source itself on pause
		}
		updateLocating();
	}

	private void updateLocating() {
		boolean want = resumed && myLocationEnabled && locationSource != null;
		if (want && !active) {
			active = true;
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
					cameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
					view.invalidate();
				}
			});
		} else if (!want && active) {
			active = false;
			locationSource.deactivate();
		}
	}
}
