/*
 * Lets the user pick a place on an AMap map and returns its address, latitude and longitude to the
 * caller. Typing in the search field, or tapping it, sends an input-tips request for the text, and
 * the tip names replace the drop-down suggestions. Picking a suggestion geocodes its name, and a
 * successful answer stores the place, moves the camera and marker there, and unlocks OK. Location
 * fixes from the map's location layer fill the same fields and the city code used for tips, but
 * only until a place has been picked. The MapView's lifecycle is forwarded from this activity, and
 * location updates stop on pause.
 */
package cn.fenretor.funcourse.screen.course;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.AMapUtil;
import cn.fenretor.funcourse.util.DD;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用高德地图API选择地理位置的页面
 */
public class PickLocationAMapActivity extends Activity implements
		View.OnClickListener, LocationSource, AMap.OnMapClickListener,
		AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {

	/**
	 * Passed as the distance argument of requestLocationData in activate; REFRESH_ONCE is passed
	 * as the time argument.
	 */
	private static final int NOTIFY_DISTANCE = 20;
	private static final int REFRESH_ONCE = -1;
	private static final String TAG = "PickLocationAMapActivity";
	/**
	 * Set by activate and cleared by deactivate. Fixes are forwarded to the map only while it is
	 * non-null.
	 */
	private LocationSource.OnLocationChangedListener onLocationChangedListener;
	private LocationManagerProxy locationManagerProxy;

	private AutoCompleteTextView actvLoc;
	private Marker marker;
	private MapView mvContent;
	private ImageView ivBack;
	private AMap aMap;
	private TextView tvOk;

	/**
	 * latitude, longitude and address are what OK returns. They hold the last location fix until a
	 * geocode succeeds, and the geocoded place after that.
	 */
	private double latitude;
	private double longitude;
	private String address;
	/**
	 * Set only from a location fix and sent with every input-tips request, so it stays null until
	 * the first fix.
	 */
	private String cityCode;
	/**
	 * True only after onGeocodeSearched accepts a place. Picking a new suggestion clears it, and
	 * OK refuses to finish while it is false.
	 */
	private boolean hasSelectedCity = false;
	private GeocodeSearch geocoderSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_add_t_course_pick_location);

		mvContent = (MapView) findViewById(R.id.mv_content);
		// The MapView must get onCreate with the saved state before init calls getMap. Its resume,
		// pause and destroy calls are forwarded in the matching callbacks below.
		mvContent.onCreate(savedInstanceState);
		init();
	}

	private void init() {

		address = "";

		if (aMap == null) {
			aMap = mvContent.getMap();
		}

		// The single marker is created here, centred on its anchor, and afterwards only moved by
		// locateAt.
		marker = aMap
				.addMarker(new MarkerOptions()
						.anchor(0.5f, 0.5f)
						.icon(BitmapDescriptorFactory.defaultMarker(240.0f)));

		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvOk = (TextView) findViewById(R.id.tv_ok);
		actvLoc = (AutoCompleteTextView) findViewById(R.id.actv_content);
		mvContent = (MapView) findViewById(R.id.mv_content);

		ivBack.setOnClickListener(this);
		tvOk.setOnClickListener(this);
		actvLoc.setOnClickListener(this);

		actvLoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DD.d(TAG, "onItemClick()");
				// Set again only when the geocode answers with the place, so OK never returns an
				// earlier place or none.
				hasSelectedCity = false;
				getLatlon(actvLoc.getText().toString());
			}
		});

		// Each edit starts a new tips request for the whole current text, and its reply replaces
		// the drop-down adapter with the tip names. Empty text sends no request, and a null tip
		// list keeps the previous suggestions.
		actvLoc.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				DD.d(TAG, "onTextChanged() -> s: " + s.toString());
				String newText = s.toString();
				Inputtips inputTips = new Inputtips(
						PickLocationAMapActivity.this,
						new Inputtips.InputtipsListener() {

							@Override
							public void onGetInputtips(List<Tip> listTip,
									int rCode) {

								// 如果成功获取到listTip
								if (listTip != null) {
									DD.d(TAG, "onGetInputtips() -> code: "
											+ rCode + ", listTip: "
											+ listTip.toString());
									List<String> listString = new ArrayList<String>();

									for (int i = 0; i < listTip.size(); i++) {
										listString.add(listTip.get(i).getName());
									}

									// 配置适配器
									ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(
											PickLocationAMapActivity.this,
											R.layout.main_add_t_course_next_tips_row,
											listString);
									actvLoc.setAdapter(aAdapter);
									aAdapter.notifyDataSetChanged();
								}
							}
						});
				try {
					if (!newText.equals("")) {
						inputTips.requestInputtips(newText, cityCode);
					}
				} catch (AMapException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// This activity is the listener, so geocode replies arrive in onGeocodeSearched.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		// Runs after geocoderSearch exists. It makes this activity the map's LocationSource and
		// turns the location layer on, which leads to activate being called.
		setUpMap();
	}

	private void setUpMap() {
		MyLocationStyle myLocationStyle;
		myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.defaultMarker(0.0f));// 设置定位蓝点的Style
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.strokeWidth(5);// 设置圆形的边框粗细

		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(PickLocationAMapActivity.this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setOnMapClickListener(PickLocationAMapActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(R.anim.activity_come_from_left,
					R.anim.activity_exit_to_right);
			break;

		case R.id.tv_ok:
			// A location fix never sets hasSelectedCity, so OK returns a place only after a
			// suggestion has been geocoded successfully.
			if (!hasSelectedCity) {
				Toast.makeText(this, "请从地点列表中选取一个地点！",
						Toast.LENGTH_LONG).show();
			} else {
				// 装载数据到Intent
				Intent intent = new Intent();
				intent.putExtra("address", address);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				// Result code 1, with address as a String and latitude and longitude as doubles.
				setResult(1, intent);
				DD.d(TAG, "latitude: " + latitude + ", longitude: " + longitude
						+ ", address: " + address);
				finish();
				overridePendingTransition(R.anim.activity_come_from_left,
						R.anim.activity_exit_to_right);
			}
			break;

		case R.id.actv_content:
			// Tapping the field repeats the watcher's tips request for the text already in it, so
			// the suggestions can come back without typing.
			showTipList();
			break;
		default:
			break;
		}
	}

	private void showTipList() {

		String newText = actvLoc.getText().toString();
		Inputtips inputTips = new Inputtips(PickLocationAMapActivity.this,
				new Inputtips.InputtipsListener() {

					@Override
					public void onGetInputtips(List<Tip> listTip, int rCode) {

						// 如果成功获取到listTip
						if (listTip != null) {
							DD.d(TAG, "onGetInputtips() -> code: " + rCode
									+ ", listTip: " + listTip.toString());
							List<String> listString = new ArrayList<String>();

							for (int i = 0; i < listTip.size(); i++) {
								listString.add(listTip.get(i).getName());
							}

							// 配置适配器
							ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(
									PickLocationAMapActivity.this,
									R.layout.main_add_t_course_next_tips_row,
									listString);
							actvLoc.setAdapter(aAdapter);
							aAdapter.notifyDataSetChanged();
						}
					}
				});
		try {
			if (!newText.equals("")) {
				inputTips.requestInputtips(newText, cityCode);
			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}

	public void getLatlon(final String name) {

		// Only the name is sent. The answer arrives asynchronously in onGeocodeSearched, the only
		// place that sets hasSelectedCity.
		GeocodeQuery query = new GeocodeQuery(name, "");
		geocoderSearch.getFromLocationNameAsyn(query);
	}

	private void locateAt(double lat, double lon) {

		LatLonPoint llPoint = new LatLonPoint(lat, lon);
		// Zoom level 15. The camera and the marker both use the same converted point.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				AMapUtil.convertToLatLng(llPoint), 15));
		marker.setPosition(AMapUtil.convertToLatLng(llPoint));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mvContent.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mvContent.onPause();
		// Stops location updates whenever the activity is paused. Because deactivate nulls the
		// proxy, the next activate builds a new one.
		deactivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mvContent.onDestroy();
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		Log.d(TAG, "~~~~activate()");
		this.onLocationChangedListener = listener;
		if (locationManagerProxy == null) {
			locationManagerProxy = LocationManagerProxy
					.getInstance(PickLocationAMapActivity.this);
		}
		// REFRESH_ONCE (-1) goes in as the time argument and NOTIFY_DISTANCE (20) as the distance,
		// with this activity receiving the fixes as its AMapLocationListener.
		locationManagerProxy.requestLocationData("lbs", REFRESH_ONCE,
				NOTIFY_DISTANCE, PickLocationAMapActivity.this);
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		Log.d(TAG, "deactivate()");
		this.onLocationChangedListener = null;
		if (locationManagerProxy != null) {
			locationManagerProxy
					.removeUpdates(PickLocationAMapActivity.this);
			// Destroyed and then nulled so that activate's null check creates a fresh instance
			// instead of reusing a destroyed one.
			locationManagerProxy.destroy();
			locationManagerProxy = null;
		}
	}

	/**
	 * 点击地图位置回调
	 */
	@Override
	public void onMapClick(LatLng point) {
		DD.d(TAG, "onMapClick");
	}

	// 以下为空回调
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * 自动定位成功
	 */
	@Override
	public void onLocationChanged(AMapLocation aLoc) {
		Log.d(TAG, "onLocationChanged()");
		// A fix is dropped after deactivate, when the listener is null, and also when the fix
		// carries a nonzero error code.
		if (onLocationChangedListener != null && aLoc != null) {
			if (aLoc.getAMapException().getErrorCode() == 0) {
				// 获取定位信息; a picked place stays what OK returns
				if (!hasSelectedCity) {
					latitude = aLoc.getLatitude();
					longitude = aLoc.getLongitude();
					address = aLoc.getAddress();
					cityCode = aLoc.getCityCode();
				}
				DD.d(TAG, "latitude: " + latitude + ", longitude: "
						+ longitude + ", address: " + address
						+ ", cityCode: " + cityCode);
				// Every good fix is still passed to the map, even after a place is picked, so the
				// location layer keeps following the device.
				onLocationChangedListener.onLocationChanged(aLoc);
			}
		}
	}

	/**
	 * 地理编码回调
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		DD.d(TAG, "onGeocodeSearched()");
		// Only rCode 0 with at least one address is accepted, and the first address in the list is
		// used. Codes 27 and 32 show network and keyword messages, and any other code is shown as
		// a number in the toast.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& !result.getGeocodeAddressList().isEmpty()) {
				GeocodeAddress gAddress = result.getGeocodeAddressList().get(0);
				latitude = gAddress.getLatLonPoint().getLatitude();
				longitude = gAddress.getLatLonPoint().getLongitude();
				address = gAddress.getFormatAddress();
				hasSelectedCity = true;
				DD.d(TAG, "latitude: " + latitude + ", longitude: "
						+ longitude + ", address: "
						+ gAddress.getFormatAddress());
				locateAt(latitude, longitude);
			} else {
				Toast.makeText(this, "无结果！", Toast.LENGTH_LONG)
						.show();
			}
		} else if (rCode == 27) {
			Toast.makeText(this, "网络错误！", Toast.LENGTH_LONG)
					.show();
		} else if (rCode == 32) {
			Toast.makeText(this, "关键字错误！", Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(this, "其他错误, CODE: " + rCode,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code) {
		DD.d(TAG, "onRegeocodeSearched()");
	}
}
