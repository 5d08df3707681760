/*
 * Shows a location handed over in the launching intent (name, address, latitude, longitude) on a
 * Baidu map, and lets the user recentre the map or open the point in an installed map app.
 * onCreate builds the views, then initParam sets up the location client and asks for location
 * permission. Only after the permission is granted and location services are on does the activity
 * register the callback that records the device's position and centres the map on the intent's
 * coordinates with a marker. onResume rebuilds the list of map apps, and that list drives both the
 * send button's visibility and the dialog it opens.
 */
package com.baidu.hi.location.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.location.geo.DialogHelper;
import com.baidu.hi.location.geo.MapNavigator;
import com.baidu.hi.location.BaiduLocationMap;
import com.baidu.hi.location.LocationMapApi;
import com.baidu.hi.location.alert.FinishDialog;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class LocationDetailActivity extends Activity implements PermissionCallback{

    private Context mContext;

    private MapView mapView;

    private Button backButton;

    private TextView titleView;

    private Button forwardButton;

    private TextView tvName;

    private TextView addressView;

    private Button msgLocationButton;

    private Button locateButton;

    private Button sendButton;

    /**
     * 百度地图位置相关
     */
    private LocationMapApi locationController;

    protected LatLng selectedLatLng;


    private String name;

    private String address;

    private double latitude;

    private double longitude;

    private List<String> appNames = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map SDK is initialised before the layout is inflated, because the layout contains a
        // MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_location_detail);
        // The order matters: initParam reads mapView and tvName, which initView assigns, and
        // initListener attaches to the buttons found there.
        initView();
        initParam();
        initListener();
    }

    private void initView(){
        mapView = (MapView) findViewById(R.id.lib_detail_bd_mapview);
        //不显示缩放控件和比例尺
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        //logo显示在右下角
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom);

        tvName = (TextView) findViewById(R.id.lib_tv_detail_name);
        addressView = (TextView) findViewById(R.id.lib_tv_detail_addr);
        sendButton = (Button) findViewById(R.id.lib_bt_send);
        locateButton = (Button) findViewById(R.id.lib_bt_my_location);
        msgLocationButton = (Button) findViewById(R.id.lib_bt_msg_location);
        backButton = (Button) findViewById(R.id.lib_back_btn);
        titleView = (TextView) findViewById(R.id.lib_title_text);
        titleView.setText(getString(R.string.location_detail));
        forwardButton = (Button) findViewById(R.id.lib_forward_btn);
        // This screen only displays a location, so the title bar's forward button is hidden.
        forwardButton.setVisibility(View.GONE);
    }

    private void initParam(){
        mContext = this;
        locationController = new BaiduLocationMap(this, mapView.getMap());
        LocationClientOption option = new LocationClientOption();
        //设置定位模式为高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Coordinates use the Baidu bd09ll lat/long system, and a scan span of 0 asks for a single
        // fix rather than periodic updates.
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        option.setIsNeedLocationPoiList(true);
        locationController.setLocationOption(option);
        locationController.setMyLocationConfiguration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL,
                false,
                null));
        name = getIntent().getStringExtra("name");
        // A blank or missing name falls back to a generic label, while a blank address leaves the
        // address view as the layout defines it.
        if(StringUtil.hasNonBlankText(name)){
            tvName.setText(name);
        }else{
            tvName.setText(mContext.getString(R.string.location_display_msg));
        }
        address = getIntent().getStringExtra("address");
        if(StringUtil.hasNonBlankText(address)){
            addressView.setText(address);
        }
        // Missing extras default to 0, and the message-location button treats that as having no
        // position.
        latitude = getIntent().getDoubleExtra("latitude",0);
        longitude = getIntent().getDoubleExtra("longitude",0);
        // The result arrives on the main thread through onPermissionGranted or onPermissionDenied.
        PermissionRequester.RequestBuilder.with(this).location().withCallback(this).setCallbackOnMain(true).check();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The app list is rebuilt on every resume, so map apps installed or removed while the
        // activity was paused are reflected.
        refreshSendButton();
        mapView.onResume();
        // Updates run only between resume and pause, so the location client does not run in the
        // background.
        locationController.startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        locationController.stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void initListener(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app names are copied into an array for the list dialog, in the same order,
                // so the clicked index i also indexes appNames.
                String[] appnameItems = new String[appNames.size()];
                for(int i=0 ;i<appNames.size() ;i++){
                    appnameItems[i] = appNames.get(i);
                }
                DialogHelper.getInstance().showListDialog(mContext, "", appnameItems, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Picks the label passed to the map app: the name, or the address when the
                        // name is blank and the address is not. For example, with name null and
                        // address "X", the label is "X".
                        String nameInfo = name;
                        if(StringUtil.hasNonBlankText(address) && !StringUtil.hasNonBlankText(nameInfo)){
                            nameInfo = address;
                        }
                        // The clicked label is matched against the localised names of the three
                        // supported apps, and a label that matches none of them does nothing.
                        if(appNames.get(i).equals(getString(R.string.location_app_baidu))){
                            MapNavigator.getInstance().openBaiduMap(mContext, latitude, longitude, nameInfo);
                        }else if(appNames.get(i).equals(getString(R.string.location_app_gaode))){
                            MapNavigator.getInstance().openGaodeMap(mContext, latitude, longitude, nameInfo);
                        }else if(appNames.get(i).equals(getString(R.string.location_app_tengxun))){
                            MapNavigator.getInstance().openTencentMap(mContext, latitude, longitude, nameInfo);
                        }
                    }
                });
            }
        });
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedLatLng stays null until the location callback delivers a non-null POI,
                // so until then this button does nothing.
                if (selectedLatLng != null) {
                    locationController.moveMapTo(selectedLatLng);
                }
            }
        });
        msgLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map moves only when both values are above 0, so the 0 defaults from missing
                // extras leave it where it is.
                if(latitude > 0 && longitude > 0){
                    LatLng laLon = new LatLng(latitude,longitude);
                    locationController.moveMapTo(laLon);
                }
            }
        });
    }

    // 设置定位回调：记录当前位置，再把地图移到消息位置并加中心标记
    private void initPoiCallback(){
        locationController.setLocationCallback(new LocationMapApi.LocationCallback() {
            @Override
            public void onLocationFound(final PoiInfo pinnedPoi) {
                // A null POI leaves selectedLatLng at its previous value.
                if(pinnedPoi != null){
                    selectedLatLng = pinnedPoi.location;
                }
                // Each fix recentres the map on the intent's coordinates, not on the device's
                // position, and adds a centre marker there.
                LatLng currentLatLng = new LatLng(latitude,longitude);
                locationController.moveMapTo(currentLatLng);
                locationController.addCenterMarker(currentLatLng);
            }

            @Override
            public void onLocationFailed() {

            }
        });
    }

    private void refreshSendButton(){
        // The returned list replaces appNames, which the send button's click handler reads.
        appNames = MapNavigator.getInstance().findMapApps(mContext,new LatLng(latitude,longitude));
        if(appNames.isEmpty()){
            sendButton.setVisibility(View.GONE);
        }else{
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is forwarded to PermissionRequester, which then calls this activity back
        // through PermissionCallback.
        PermissionRequester.dispatchResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> permissions, Object[] extra) {
        // The permission alone is not enough, because location services must also be enabled. If
        // they are not, an error message is shown through FinishDialog instead.
        if (MapNavigator.getInstance().isLocationEnabled(mContext)) {
            locationController.startLocationUpdates();
            initPoiCallback();
        } else {
            FinishDialog.showErrorAndFinish(mContext, getString(R.string.face_to_face_create_no_open_gps));
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> permissions, Object[] extra, boolean[] shouldShow) {

    }
}
