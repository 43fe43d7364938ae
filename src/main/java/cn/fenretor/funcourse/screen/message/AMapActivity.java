/*
 * Shows a map either to pick a location to send or to display a received one. When the intent
 * carries a nonzero latitude, the send button is hidden and the camera and marker jump to that
 * point. Otherwise the map's my-location layer drives a one-shot network fix through activate and
 * onLocationChanged, and each map tap moves the marker and starts an asynchronous reverse geocode.
 * Both paths write the latitude, longitude and address fields, which the send button returns to
 * the caller as result extras.
 */
package cn.fenretor.funcourse.screen.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenretor.funcourse.R;
import cn.fenretor.funcourse.util.AMapUtil;
import cn.fenretor.funcourse.util.DD;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * 地图界面、
 * 
 *
 */
public class AMapActivity extends Activity implements LocationSource, AMapLocationListener, View.OnClickListener, AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener{
	private static final String TAG = "AMapActivity";
	
	//地图控件、
	private MapView mvContent;
	private AMap aMap;//地图控制
	private OnLocationChangedListener onLocationChangedListener;//位置变化监听器
	private Marker marker;//标记Marker
	private GeocodeSearch geocodeSearch;//地址解析
	
	//定位、
	private LocationManagerProxy locationManagerProxy;//定位
	/**
	 * Passed as the minimum distance change for location updates.
	 */
	private static final int NOTIFY_DISTANCE = 20;//位置改变的最小距离
	/**
	 * Passed as the update interval; the field marks it as requesting a single fix.
	 */
	private static final int REFRESH_ONCE = -1;//只获取一次定位、
	
	//标题栏控件、
	private ImageView ivBack;//返回
	private TextView tvSend;//发送位置
	
	//经纬度,、
	private double latitude;//纬度
	private double longitude;//经度
	
	//地址示意、
	private String address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagecenter_chat_location);
		 
		mvContent = (MapView)findViewById(R.id.mv_content);
		// The MapView must receive the activity's lifecycle calls; onResume, onPause and onDestroy
		// below forward them as well.
		mvContent.onCreate(savedInstanceState);
		
		getIntentParams();
		
		init();		
	}
	
	protected void onResume() {
		super.onResume();
		mvContent.onResume();
	}
	
	protected void onPause() {
		super.onPause();
		mvContent.onPause();
		deactivate();
	}

	protected void onDestroy() {
		super.onDestroy();
		mvContent.onDestroy();
	}

	/**
	 * 得到参数、
	 */
	private void getIntentParams(){
		Intent intent = getIntent();
		// Missing extras default to 0, which init reads as pick mode; address may then be null.
		latitude = intent.getDoubleExtra("latitude", 0.00d);
		longitude = intent.getDoubleExtra("longitude", 0.00d);
		address = intent.getStringExtra("address");
		DD.d(TAG, "latitude: "+latitude+" ,longitude: " +longitude+" ,address: "+address);
	}

	/**
	 * 初始化、
	 */
	private void init(){
		if(aMap==null){
			aMap = mvContent.getMap();
		}
		//设置Marker样式
		marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
		//初始化地址解析
		geocodeSearch = new GeocodeSearch(this);
		// Reverse-geocode replies come back to onRegeocodeSearched on this activity.
		geocodeSearch.setOnGeocodeSearchListener(this);
		//控件
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvSend = (TextView)findViewById(R.id.tv_send);
		//设置点击事件
		ivBack.setOnClickListener(this);
		tvSend.setOnClickListener(this);
		
		// Only latitude is tested, so a received point lying exactly on the equator would open in
		// pick mode.
		if(latitude==0){
			DD.d(TAG, "latitude is 0");
			//初始化地图、定位
			setUpMap();
		}else {
			DD.d(TAG, "latitude is not 0");
			//设置发送位置显示与否
			tvSend.setVisibility(View.INVISIBLE);
			locateAt(latitude, longitude);
		}
	}

	/**
	 * 设置地图、定位的东西
	 */
	private void setUpMap(){
		//地图
		//设置定位Marker
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		// Hue 240 matches the marker created in init.
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.defaultMarker(240.0f));//设置定位的图标
		myLocationStyle.strokeColor(Color.BLACK);//设置圆形的边框颜色
		myLocationStyle.strokeWidth(5.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);//地图的定位
		//自定义定位监听、
		aMap.setLocationSource(this);
		//显示默认的定位按钮
		aMap.getUiSettings().setMyLocationButtonEnabled(true);
		//显示我的位置
		aMap.setMyLocationEnabled(true);
		//地图点击监听、
		aMap.setOnMapClickListener(this);
	}
	/**
	 * 将地图定位到指定位置、
	 * @param latitude
	 * @param longitude
	 */
	private void locateAt(double latitude, double longitude) {
		//移动地图镜头
		LatLonPoint latLonPoint=new LatLonPoint(latitude, longitude);
		// The camera animates to zoom level 15 on the point. The single marker from init is moved
		// there rather than a new one being added, so one pick marker shows at a time.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 15));
		//设置Marker
		marker.setPosition(AMapUtil.convertToLatLng(latLonPoint));
	}
	
	/**
	 * 位置改变时调用、
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	/**
	 * LocationProvide的状态发生改变时触发、
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * LocationProvide被启用时触发、
	 */
	@Override
	public void onProviderEnabled(String provider) {
		
	}

	/**
	 * LocationProvide被禁用时触发、
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	/**
	 * 高德定位的位置改变监听
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		Log.d(TAG, "onLocationChanged()");
		// Only a fix with error code 0 that arrives while the location source is active updates
		// the fields. The address taken from it is replaced later if the user taps the map.
		if(onLocationChangedListener!=null&&aMapLocation!=null&&aMapLocation.getAMapException().getErrorCode()==0){
			latitude = aMapLocation.getLatitude();//纬度
			longitude = aMapLocation.getLongitude();//经度
			address = aMapLocation.getAddress();//地址	
			onLocationChangedListener.onLocationChanged(aMapLocation);
		}
	}

	/**
	 * 地图点击事件监听
	 */
	@Override
	public void onMapClick(LatLng point) {		
		//设置定位Marker
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		// Each tap restyles the location icon red, asks in the background for the address within
		// 200 of the point, and moves the marker at once. Until onRegeocodeSearched answers,
		// address still holds the previous value, so an early send returns the new coordinates
		// with the old address.
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));//设置定位的图标
		myLocationStyle.strokeColor(Color.BLACK);//设置圆形的边框颜色
		myLocationStyle.strokeWidth(5.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);//地图的定位
		
		//逆地理编码查询条件，经纬度，范围距离，坐标系
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(point.latitude, point.longitude), 200, GeocodeSearch.AMAP);
		//异步查询
		geocodeSearch.getFromLocationAsyn(query);
		//更改经纬度
		latitude = point.latitude;
		longitude = point.longitude;
		//定位
		locateAt(latitude, longitude);
	}

	/**
	 *激活定位、
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		Log.d(TAG, "~~~~activate()");
		// The map hands in its listener once the my-location layer is enabled. A location proxy is
		// created only when none exists, and it asks for network positioning only.
		onLocationChangedListener = listener;
		//初始化定位，只采用网络定位
		if(locationManagerProxy == null){
			locationManagerProxy = LocationManagerProxy.getInstance(this);
			locationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, REFRESH_ONCE, NOTIFY_DISTANCE, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		Log.d(TAG, "deactivate()");
		// Also called from onPause, so leaving the screen stops positioning; the proxy is
		// destroyed and nulled so that the next activate builds a new one.
		onLocationChangedListener = null;
		if(locationManagerProxy!=null){
			locationManagerProxy.removeUpdates(this);
			locationManagerProxy.destroy();
			locationManagerProxy = null;
		}
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back://返回
			this.finish();
			//设置打开关闭动画
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		case R.id.tv_send://发送位置信息
			//返回位置信息到原来的界面
			Intent intent = getIntent();
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("address", address);
			setResult(RESULT_OK, intent);
			this.finish();		
			//设置打开关闭动画
			overridePendingTransition(R.anim.activity_come_from_left, R.anim.activity_exit_to_right);
			break;
		}
	}

	/**
	 * 地址解析时调用
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int code) {
		
	}

	/**
	 * 逆地址解析时调用
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code) {
		// A failed search (code not 0) has no result; the address then stays as it was.
		if (code == 0 && result != null) {
			address = result.getRegeocodeAddress().getFormatAddress();
		}
	}
}
