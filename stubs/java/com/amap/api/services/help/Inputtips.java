// Stand-in for the AMap search SDK's Inputtips (place suggestions while typing): hands the typed text on to
// android.location.Geocoder and reports the places' names (code 0), or null with code 27 when the look-up fails.
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.GeoService;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tips, int rCode);
	}

	private final Geocoder geocoder;
	private final InputtipsListener listener;

	public Inputtips(Context context, InputtipsListener listener) {
		geocoder = GeoService.geocoder(context);
		this.listener = listener;
	}

	/** city (a city code or name) narrows the geo server's search; Android's Geocoder takes none, so it is unused. */
	public void requestInputtips(String keyword, String city) throws AMapException {
		if (keyword == null || keyword.trim().isEmpty()) {
			throw new AMapException(AMapException.CODE_KEYWORD, "empty keyword");
		}
		geocoder.getFromLocationName(keyword, 10, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				List<Tip> tips = new ArrayList<Tip>();
				for (Address a : addresses) {
					String name = a.getFeatureName() != null ? a.getFeatureName() : GeoService.format(a);
					if (!name.isEmpty()) {
						tips.add(new Tip(name));
					}
				}
				deliver(tips, AMapException.CODE_OK);
			}

			@Override
			public void onError(String message) {
				deliver(null, AMapException.CODE_NETWORK);
			}
		});
	}

	private void deliver(final List<Tip> tips, final int code) {
		GeoService.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetInputtips(tips, code);
			}
		});
	}
}
