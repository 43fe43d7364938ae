// Stand-in for the AMap location SDK's AMapLocation: an Android Location with its error, address and city code.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.AMapException;

public class AMapLocation extends Location {
	private final AMapException exception;
	private final String address;
	private final String cityCode;

	AMapLocation(Location fix, AMapException exception, String address, String cityCode) {
		super(fix);
		this.exception = exception;
		this.address = address;
		this.cityCode = cityCode;
	}

	public AMapException getAMapException() {
		return exception;
	}

	public String getAddress() {
		return address;
	}

	public String getCityCode() {
		return cityCode;
	}
}
