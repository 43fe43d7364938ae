// Part of the AMap location/search stand-in: the geo server is handed on to android.location.Geocoder. Every AMap
// stand-in asks the one Geocoder of the app given here (so that under Robolectric its ShadowGeocoder supplies the places);
// answers reach the callers on the main thread.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

public final class GeoService {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static Context appContext;
	private static Geocoder geocoder;

	private GeoService() {
	}

	public static synchronized Geocoder geocoder(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (geocoder == null || appContext != app) {
			appContext = app;
			geocoder = new Geocoder(app);
		}
		return geocoder;
	}

	public static void post(Runnable r) {
		MAIN.post(r);
	}

	/** An Address as one line of text: its address lines, else its parts. */
	public static String format(Address a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			sb.append(i > 0 ? " " : "").append(a.getAddressLine(i));
		}
		if (sb.length() == 0) {
			for (String s : new String[] { a.getAdminArea(), a.getLocality(), a.getSubLocality(), a.getThoroughfare(),
					a.getFeatureName() }) {
				if (s != null && sb.indexOf(s) < 0) {
					sb.append(s);
				}
			}
		}
		return sb.toString();
	}
}
