// Stand-in for the AMap search SDK's GeocodeQuery: a place name (and city) to look up.
package com.amap.api.services.geocoder;

public class GeocodeQuery {
	final String locationName;
	final String city;

	/**
	 * The city is never read in this stub, while the AMap SDK narrows its search to it.
	 */
	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
		this.city = city;
	}
}
