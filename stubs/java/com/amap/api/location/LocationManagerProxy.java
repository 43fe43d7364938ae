// Stand-in for the AMap location SDK's LocationManagerProxy: hands location requests on to Android's LocationManager
// (network provider for "lbs"), names each fix with android.location.Geocoder and reports it as an AMapLocation
// (error code 0, latitude, longitude, address, and the city - Android's Address has no city code - as city code).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.GeoService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> requests = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** minTime below 0 asks for a single fix. */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		String androidProvider = LocationProviderProxy.AMapNetwork.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		final boolean once = minTime < 0;
		LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (once) {
					manager.removeUpdates(this);
				}
				report(location, listener);
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			@Override
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			@Override
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		requests.put(listener, relay);
		Location last = manager.getLastKnownLocation(androidProvider);
		if (last != null) {
			relay.onLocationChanged(last);
			if (once) {
				return;
			}
		}
		manager.requestLocationUpdates(androidProvider, Math.max(minTime, 0), minDistance, relay, Looper.getMainLooper());
	}

	/** Names the fix with the Geocoder, then hands it to the listener on the main thread unless removed meanwhile. */
	private void report(final Location fix, final AMapLocationListener listener) {
		final LocationListener relay = requests.get(listener);
		GeoService.geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> found) {
				Address a = found.isEmpty() ? null : found.get(0);
				deliver(a == null ? "" : GeoService.format(a), a == null || a.getLocality() == null ? "" : a.getLocality());
			}

			@Override
			public void onError(String message) {
				deliver("", ""); // the fix still counts, without an address
			}

			private void deliver(String address, String city) {
				final AMapLocation location = new AMapLocation(fix, new AMapException(AMapException.CODE_OK, "success"),
						address, city);
				GeoService.post(new Runnable() {
					@Override
					public void run() {
						if (requests.get(listener) == relay) {
							listener.onLocationChanged(location);
						}
					}
				});
			}
		});
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener relay = requests.remove(listener);
		if (relay != null) {
			manager.removeUpdates(relay);
		}
	}

	public void destroy() {
		for (LocationListener relay : requests.values()) {
			manager.removeUpdates(relay);
		}
		requests.clear();
	}
}
