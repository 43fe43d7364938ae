// Stand-in for the AMap 2D map SDK's MapView: a plain view with the lifecycle calls that draws the camera
// centre, markers and own position on a blank ground; a tap reports the tapped position to the map click listener.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

public class MapView extends View {
	private final AMap map = new AMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The saved state is ignored and onCreate only paints a background, whereas the SDK's MapView
	 * builds its map here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
	}

	public void onResume() {
		map.setResumed(true);
	}

	public void onPause() {
		map.setResumed(false);
	}

	/**
	 * onDestroy only stops the location layer, as onPause does, whereas the SDK's MapView releases
	 * the map here.
	 */
	public void onDestroy() {
		map.setResumed(false);
	}

	public AMap getMap() {
		return map;
	}

	/** Degrees per pixel at the camera's zoom (256-pixel world tiles). */
	private double degreesPerPixel() {
		return 360.0 / (256 * Math.pow(2, map.cameraZoom));
	}

	private float[] toScreen(LatLng p) {
		double d = degreesPerPixel();
		return new float[] { (float) (getWidth() / 2 + (p.longitude - map.cameraTarget.longitude) / d),
				(float) (getHeight() / 2 - (p.latitude - map.cameraTarget.latitude) / d) };
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && map.onMapClickListener != null) {
			double d = degreesPerPixel();
			map.onMapClickListener.onMapClick(new LatLng(map.cameraTarget.latitude - (event.getY() - getHeight() / 2) * d,
					map.cameraTarget.longitude + (event.getX() - getWidth() / 2) * d));
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float dp = getResources().getDisplayMetrics().density;
		paint.setTextSize(12 * dp);
		paint.setColor(Color.DKGRAY);
		canvas.drawText(String.format("%.5f, %.5f  z%.0f", map.cameraTarget.latitude, map.cameraTarget.longitude,
				map.cameraZoom), 8 * dp, getHeight() - 8 * dp, paint);
		if (map.myLocation != null) {
			float[] s = toScreen(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
			paint.setColor(Color.rgb(0x30, 0x60, 0xD0));
			canvas.drawCircle(s[0], s[1], 7 * dp, paint);
		}
		for (Marker m : map.markers) {
			if (m.getPosition() != null) {
				float[] s = toScreen(m.getPosition());
				paint.setColor(Color.HSVToColor(new float[] { m.options.icon.hue, 0.9f, 0.9f }));
				canvas.drawCircle(s[0], s[1], 9 * dp, paint);
			}
		}
	}
}
