/*
 * Runs a screen where the user picks a place to send into a chat and returns it as the activity
 * result. Once location permission is granted, the map controller reports the device's position,
 * and each position change triggers a reverse geocode whose places fill a list. The list is built
 * with source type 200 after a location fix, 201 after the user drags the map, and 202 after a
 * search result. The fields currentPoi, selectedPoi and poiAdapter are shared by every callback.
 * Whenever they are set to null, the next geocode result rebuilds the list and picks a default
 * selection. The autoLocate flag stops moves made by the code itself from clearing that state.
 */
package com.baidu.hi.location.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.location.BaiduLocationMap;
import com.baidu.hi.location.LocationMapApi;
import com.baidu.hi.location.adapter.PoiAdapter;
import com.baidu.hi.location.alert.FinishDialog;
import com.baidu.hi.location.alert.NetworkUtils;
import com.baidu.hi.location.geo.MapNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * 聊天发送地理位置页
 */
public class LocationMapActivity extends Activity implements PermissionCallback {
    private Context mContext;

    private MapView mapView;

    /**
     * Created in initParam from the MapView's map, so it is null until initParam has run;
     * initListener and every later call depend on it.
     */
    private LocationMapApi mapController;
    /**
     * Only one of loadingLayout, errorText and addressListView is visible at a time; showLoading,
     * showErrorMessage, showErrorSpan and showAddressList each show one and hide the other two.
     */
    private LinearLayout loadingLayout;
    private TextView errorText;
    private ListView addressListView;
    private RelativeLayout searchLayout;

    private Button backButton;
    private TextView titleText;
    private Button sendButton;
    private Button myLocationButton;

    // 搜索城市
    private String myCity = "";
    // 地图移动结束后是否搜索周边
    private boolean autoLocate = true;
    // 地址列表适配器
    private PoiAdapter poiAdapter;
    // 当前位置详情
    private PoiInfo currentPoi;
    // 选中的位置详情
    private PoiInfo selectedPoi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK is initialised before setContentView because the layout inflates a MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_location_map);

        // The order matters: initParam reads mapView, which initView finds, and initListener
        // registers a callback on mapController, which initParam creates.
        initView();
        initParam();
        initListener();
    }

    private void initView() {
        mapView = (MapView)findViewById(R.id.lib_bd_mapview);
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom);

        myLocationButton = (Button)findViewById(R.id.lib_bt_my_location);

        loadingLayout = (LinearLayout)findViewById(R.id.lib_address_loading_layout);
        errorText = (TextView)findViewById(R.id.lib_address_error_msg);
        addressListView = (ListView)findViewById(R.id.lib_address_listview);

        backButton = (Button)findViewById(R.id.lib_back_btn);
        titleText = (TextView)findViewById(R.id.lib_title_text);
        titleText.setText(getString(R.string.operation_send_location));
        sendButton = (Button)findViewById(R.id.lib_forward_btn);
        sendButton.setText(getString(R.string.send));
        searchLayout = (RelativeLayout)findViewById(R.id.lib_search_layout);
    }

    private void initParam() {
        mContext = this;
        mapController = new BaiduLocationMap(mContext, mapView.getMap());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        option.setIsNeedLocationPoiList(true);
        // The options ask for high accuracy with GPS, plus an address and a nearby place list with
        // each fix.
        mapController.setLocationOption(option);

        MyLocationConfiguration conf = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, false, null);
        mapController.setMyLocationConfiguration(conf);

        // Location access is checked here; the result arrives in onPermissionGranted or
        // onPermissionDenied, not on the main thread, since setCallbackOnMain is false.
        PermissionRequester.RequestBuilder.with(this)
                .location()
                .withCallback(this)
                .setCallbackOnMain(false)
                .check();
    }

    private void initListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected place nothing is returned and the activity stays open. With
                // one, the caller receives latitude, longitude, name and address under those keys
                // with RESULT_OK.
                if(selectedPoi != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putDouble("latitude", selectedPoi.location.latitude);
                    bundle.putDouble("longitude", selectedPoi.location.longitude);
                    bundle.putString("name", selectedPoi.name);
                    bundle.putString("address", selectedPoi.address);

                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }else {
                    Toast.makeText(mContext, R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 刷新当前位置
                poiAdapter = null;
                selectedPoi = null;
                requestMyLocation();
            }
        });

        mapController.setMapStatusCallback(new LocationMapApi.MapStatusCallback() {
            @Override
            public void onMapStatusStart() {
                // A move the code started itself (autoLocate false) keeps the list and the
                // selection. A user drag clears them and shows the spinner until the new geocode
                // finishes.
                if(autoLocate) {
                    showLoading();

                    currentPoi = null;
                    selectedPoi = null;
                    poiAdapter = null;
                }
            }

            @Override
            public void onMapStatusFinish(LatLng latLng) {
                if(latLng != null && autoLocate) {
                    // A drag that ends with a position starts a nearby search with source type
                    // 201.
                    searchNearby(latLng, 201);
                }

                // The flag is reset after every finished move, so only the single move that
                // follows setting it to false is skipped.
                autoLocate = true;
            }
        });

        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(poiAdapter != null) {
                    PoiInfo info = (PoiInfo) poiAdapter.getItem(position);
                    // Setting autoLocate to false here stops the camera move to the tapped place
                    // from clearing the selection or replacing the list with a new search.
                    // currentPoi stays pinned and the tapped place becomes the highlighted
                    // selection.
                    autoLocate = false;

                    mapController.animateMapTo(info.location);
                    selectedPoi = info;
                    poiAdapter.setPinnedPoi(currentPoi);
                    poiAdapter.setSelectedPoi(selectedPoi);
                    poiAdapter.notifyDataSetChanged();
                }
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is cleared before the search screen opens; its answer comes back in
                // onActivityResult with request code 1, carrying the last known city as a hint.
                currentPoi = null;
                selectedPoi = null;
                poiAdapter = null;

                Intent intent = new Intent(mContext, LocationSearchActivity.class);
                intent.putExtra("my_location_city", myCity);
                startActivityForResult(intent, 1);
            }
        });
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        addressListView.setVisibility(View.GONE);
    }

    private void showErrorMessage(String msg) {
        loadingLayout.setVisibility(View.GONE);
        addressListView.setVisibility(View.GONE);

        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msg);
    }

    private void showErrorSpan(SpannableString msg) {
        loadingLayout.setVisibility(View.GONE);
        addressListView.setVisibility(View.GONE);

        errorText.setVisibility(View.VISIBLE);
        errorText.setText(msg);
    }

    private void showAddressList() {
        loadingLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        addressListView.setVisibility(View.VISIBLE);
    }

    //请求地理位置
    private void requestMyLocation(){
        // This only registers the callback; each fix delivered through it overwrites currentPoi
        // and selectedPoi and starts a search with source type 200.
        mapController.setLocationCallback(new LocationMapApi.LocationCallback() {
            @Override
            public void onLocationFound(PoiInfo info) {
                currentPoi = info;
                // Stored so the search screen can be told which city to search in.
                myCity = currentPoi.city;
                //selectedPoi每次都置位currentPoi
                selectedPoi = currentPoi;
                // An existing list keeps its places but gets the new pinned position before
                // searchNearby refreshes it.
                if(poiAdapter != null) {
                    poiAdapter.setPinnedPoi(currentPoi);
                }

                searchNearby(currentPoi.location, 200);
            }

            @Override
            public void onLocationFailed() {
                String baseMsg = getString(R.string.location_loading_error);
                String loadingMsg = getString(R.string.location_loading_error_retry);

                // The retry text follows the base message. The clickable span runs from the end of
                // the base text to the end of the string, so only the retry part can be tapped.
                // For example, a 10-character base and a 4-character retry give a span from 10 to
                // 14.
                SpannableString msg = new SpannableString(baseMsg + loadingMsg);
                msg.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        requestMyLocation();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(mContext.getResources().getColor(R.color.c_1));
                        ds.setUnderlineText(false);
                    }
                }, baseMsg.length(), msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                showErrorSpan(msg);
                // A ClickableSpan only gets taps when the TextView has a link movement method, so
                // retry would not work without this call.
                errorText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    private void searchNearby(final LatLng latLng, final int sourceType) {
        // Without a network connection no geocode is attempted and only the plain error text is
        // shown.
        if(!NetworkUtils.isConnected(mContext)) {
            showErrorMessage(getString(R.string.location_network_error));
        }else {
            mapController.reverseGeocode(latLng, sourceType, new LocationMapApi.GeoCodeCallback() {
                @Override
                public void onGeoCodeFound(List<PoiInfo> list) {
                    showAddressList();

                    if(list != null) {
                        // When nothing is chosen yet (after a drag, for example), the first place
                        // returned becomes the selection. A selection set earlier, such as the
                        // current fix or a search result, is kept.
                        if(selectedPoi == null) {
                            selectedPoi = list.get(0);
                        }

                        // A new adapter pins currentPoi, which is null after a drag or a search. A
                        // reused adapter keeps its pinned place and scrolls back to the top, so
                        // the new results start in view.
                        if(poiAdapter == null) {
                            poiAdapter = new PoiAdapter(mContext, list, currentPoi, sourceType);
                            poiAdapter.selectPoi(selectedPoi);
                            addressListView.setAdapter(poiAdapter);
                        }else {
                            poiAdapter.setSourceType(sourceType);
                            poiAdapter.setPois(list);
                            poiAdapter.selectPoi(selectedPoi);
                            addressListView.setSelection(0);
                            addressListView.smoothScrollToPosition(0);
                        }

                        poiAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onGeoCodeEmpty() {
                    showErrorMessage(getString(R.string.location_search_no_result));
                }

                @Override
                public void onGeoCodeError() {
                    String baseMsg = getString(R.string.location_loading_error);
                    String loadingMsg = getString(R.string.location_loading_error_retry);

                    SpannableString msg = new SpannableString(baseMsg + loadingMsg);
                    msg.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // The retry repeats the same search with the same point and source
                            // type, showing the spinner while it runs.
                            showLoading();
                            searchNearby(latLng, sourceType);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(mContext.getResources().getColor(R.color.c_1));
                            ds.setUnderlineText(false);
                        }
                    }, baseMsg.length(), msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    showErrorSpan(msg);
                    errorText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // A default of -1 marks a missing coordinate; only pairs where both values are
                    // zero or above move the map.
                    double latitude = data.getDoubleExtra("latitude", -1);
                    double longitude = data.getDoubleExtra("longitude", -1);
                    String name = data.getStringExtra("name");
                    String address = data.getStringExtra("addr");
                    LogUtil.d("LocationMap", "search result: " + name + " | " + address);
                    if(latitude >= 0 && longitude >= 0) {
                        LatLng latLng = new LatLng(latitude, longitude);

                        // The move below must not clear the chosen place or start its own search;
                        // onMapStatusFinish sets it back to true.
                        autoLocate = false;
                        mapController.moveMapTo(latLng);
                        // The search result becomes the selection directly, so the geocode below
                        // keeps it rather than choosing the first nearby place.
                        PoiInfo info = new PoiInfo();
                        info.name = name;
                        info.address = address;
                        info.location = latLng;
                        selectedPoi = info;

                        searchNearby(latLng, 202);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Location updates restart on every resume; onDestroy stops them, while onPause leaves
        // them running.
        mapController.startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        mapController.stopLocationUpdates();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> permission, Object[] extra) {
        // With location services off, a dialog shows the message and closes the screen. With no
        // network, the error text is shown and no location is requested. Otherwise the spinner
        // stays up until the first fix or failure.
        if(!MapNavigator.getInstance().isLocationEnabled(mContext)) {
            FinishDialog.showErrorAndFinish(mContext, getString(R.string.face_to_face_create_no_open_gps));
        }else if (!NetworkUtils.isConnected(mContext)) {
            showErrorMessage(getString(R.string.location_network_error));
        } else {
            showLoading();
            mapController.startLocationUpdates();
            requestMyLocation();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> permission, Object[] extra, boolean[] shouldRationale) {
        // do nothing
    }
}
