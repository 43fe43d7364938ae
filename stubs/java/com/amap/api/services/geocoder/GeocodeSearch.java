// Stand-in for the AMap search SDK's GeocodeSearch: hands name-to-place and place-to-address look-ups on to
// android.location.Geocoder and reports result code 0 (success), 27 (geocoding service failed) or 32 (empty name).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.GeoService;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	private final Geocoder geocoder;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		geocoder = GeoService.geocoder(context);
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * The query's city is not passed on to Geocoder here, unlike the AMap SDK, where the city
	 * narrows the search.
	 */
	public void getFromLocationNameAsyn(GeocodeQuery query) {
		if (query.locationName == null || query.locationName.trim().isEmpty()) {
			deliver(null, null, AMapException.CODE_KEYWORD, false);
			return;
		}
		geocoder.getFromLocationName(query.locationName, 10, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
				for (Address a : addresses) {
					if (a.hasLatitude() && a.hasLongitude()) {
						list.add(new GeocodeAddress(new LatLonPoint(a.getLatitude(), a.getLongitude()), GeoService.format(a)));
					}
				}
				deliver(new GeocodeResult(list), null, AMapException.CODE_OK, false);
			}

			@Override
			public void onError(String message) {
				deliver(null, null, AMapException.CODE_NETWORK, false);
			}
		});
	}

	/**
	 * Only the point's latitude and longitude are passed on; the query's radius and coordinate
	 * type are ignored, whereas the AMap SDK uses them to bound and interpret the search.
	 */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		geocoder.getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> found) {
				deliver(null, new RegeocodeResult(new RegeocodeAddress(found.isEmpty() ? "" : GeoService.format(found.get(0)))),
						AMapException.CODE_OK, true);
			}

			@Override
			public void onError(String message) {
				deliver(null, null, AMapException.CODE_NETWORK, true);
			}
		});
	}

	private void deliver(final GeocodeResult geo, final RegeocodeResult regeo, final int code, final boolean reverse) {
		GeoService.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (reverse) {
					listener.onRegeocodeSearched(regeo, code);
				} else {
					listener.onGeocodeSearched(geo, code);
				}
			}
		});
	}
}
