/*
 * Wraps a map view, a device location client and three search services (keyword POI search,
 * reverse geocoding and location share links) behind LocationMapApi. Each asynchronous SDK result
 * is turned into calls on a small callback interface. A location fix flows from LocationReceiver
 * into the map (my-location dot and camera) and into lastLocation, which reverseGeocode with type
 * 200 later prepends to its results. Each search method installs a fresh result listener on its
 * shared search object before firing the request. For location, a caller registers the receiver
 * with startLocationUpdates and then starts the client with setLocationCallback; the client stops
 * itself after each result.
 */
package com.baidu.hi.location;

import android.content.Context;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.location.geo.MapNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.share.LocationShareURLOption;
import com.baidu.mapapi.search.share.OnGetShareUrlResultListener;
import com.baidu.mapapi.search.share.ShareUrlResult;
import com.baidu.mapapi.search.share.ShareUrlSearch;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduLocationMap implements LocationMapApi {


    /**
     * Stays null with the one-argument constructor, which makes setLocationOption and
     * setLocationCallback do nothing; startLocationUpdates also does nothing then, because
     * locationListener is null too.
     */
    private LocationClient locationClient = null;

    /**
     * Null with the one-argument constructor; the map-related public methods check it and skip
     * their work when it is null.
     */
    private BaiduMap baiduMap;

    private Context context;

    private LocationReceiver locationListener;

    /**
     * Set by setLocationCallback and called by LocationReceiver once per delivered fix or failure.
     */
    private LocationCallback locationCallback;

    //搜索相关
    private PoiSearch poiSearch;

    private ShareUrlSearch shareUrlSearch;

    private GeoCoder geoCoder;

    public BaiduLocationMap(Context context) {
        this.context = context;
        poiSearch = PoiSearch.newInstance();
        shareUrlSearch = ShareUrlSearch.newInstance();
        geoCoder = GeoCoder.newInstance();
    }

    /**
     * Only this constructor creates the location client and receiver, so live location works only
     * for instances built with a map.
     */
    public BaiduLocationMap(Context context,BaiduMap baiduMap){
        this.context = context;
        this.baiduMap = baiduMap;
        locationClient  = new LocationClient(context.getApplicationContext());
        poiSearch = PoiSearch.newInstance();
        shareUrlSearch = ShareUrlSearch.newInstance();
        geoCoder = GeoCoder.newInstance();
        locationListener = new LocationReceiver();
    }

    class LocationReceiver extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Accepts GPS, network and offline fixes plus loc types 65 and 68; a null location or
            // any other type is reported through onLocationFailed.
            if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeOffLineLocation
                    || location.getLocType() == 65 || location.getLocType() == 68)) {
                //Receive Location
                LogUtil.e("LocationMap","LocType:" + location.getLocType());
                LogUtil.d("LocationMap","精度: " + location.getRadius());
                // Turns on the my-location layer before setting its data, so the accuracy circle
                // built from the radius is drawn at the fix.
                baiduMap.setMyLocationEnabled(true);
                //定位圆圈的精度
                MyLocationData locData = MapNavigator.getInstance().buildLocationData(
                        location.getLatitude(),location.getLongitude(),location.getRadius());
                baiduMap.setMyLocationData(locData);

                //地图移动到定位点中心
                LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                baiduMap.setMapStatus(MapNavigator.getInstance().buildMapStatus(ll));

                //回调
                lastLocation = new PoiInfo();
                // A new PoiInfo replaces the previous fix each time, named with a fixed resource
                // string; reverseGeocode with type 200 may later overwrite that name.
                lastLocation.location = new LatLng(location.getLatitude(),location.getLongitude());
                lastLocation.address = location.getAddrStr();
                lastLocation.city = location.getCity();
                lastLocation.name = context.getString(R.string.location_display_msg);
                LogUtil.d("LocationMap","addr: " + lastLocation.address + " city: "+lastLocation.city);
                locationCallback.onLocationFound(lastLocation);
            }else{
                locationCallback.onLocationFailed();
            }
            // Stopping after every result, success or failure, makes each start a single request;
            // calling setLocationCallback again starts the client for another fix.
            locationClient.stop();
        }

    }

    /**
     * Most recent successful fix, shared with reverseGeocode; while it is null, type 200 adds no
     * leading item.
     */
    private PoiInfo lastLocation;

    @Override
    public void setLocationOption(LocationClientOption locationOption) {
        try {
            if (locationClient != null) {
                locationClient.setLocOption(locationOption);
            }
        }catch (Exception e){
            LogUtil.e("LocationMap","",e);
        }
    }

    @Override
    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        try {
            if (baiduMap != null) {
                baiduMap.setMyLocationConfiguration(configuration);
            }
        }catch (Exception e){
            LogUtil.e("LocationMap","",e);
        }
    }

    @Override
    public void moveMapTo(LatLng ll) {
        try {
            if (baiduMap != null) {
                baiduMap.setMapStatus(MapNavigator.getInstance().buildMapStatus(ll));
            }
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }
    }

    @Override
    public void animateMapTo(LatLng ll) {
        try {
            if (baiduMap != null) {
                baiduMap.animateMapStatus(MapNavigator.getInstance().buildMapStatus(ll));
            }
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }
    }

    /**
     * 地图中心点添加图标
     * @param position
     */
    @Override
    public void addCenterMarker(LatLng position) {
        try {
            if (baiduMap != null) {
                // Each call adds a new overlay; markers added earlier are not removed here.
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.location_center_marker);
                MarkerOptions options = new MarkerOptions().position(position)
                        .icon(descriptor)
                        .visible(true)
                        .zIndex(9);
                baiduMap.addOverlay(options);
            }
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }
    }

    @Override
    public void setLocationCallback(LocationCallback callback) {
        try {
            if (locationClient != null) {
                // The callback is stored only when a client exists and start did not throw;
                // otherwise the caller gets no location result at all.
                locationClient.start();
                this.locationCallback = callback;
            }
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }

    }

    @Override
    public void reverseGeocode(final LatLng pos, final int type, final GeoCodeCallback callback) {
        // Each call replaces the coder's listener, so with overlapping calls only the latest
        // callback, with its pos and type, sees the next result.
        if (geoCoder == null) {
            callback.onGeoCodeError();
            return;
        }

        //Reverse Geocode
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // RESULT_NOT_FOUND counts as an empty answer rather than an error; a null result
                // or any other error code goes to onGeoCodeError.
                if (reverseGeoCodeResult != null
                        && (reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR
                        || reverseGeoCodeResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)) {
                    if (reverseGeoCodeResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND ||
                            reverseGeoCodeResult.getPoiList().isEmpty()) {
                        callback.onGeoCodeEmpty();
                    } else {
                        List<PoiInfo> sources = reverseGeoCodeResult.getPoiList();
                        List<PoiInfo> result = new ArrayList<>();
                        //check result
                        for(PoiInfo item:sources){
                            // Copies name into a blank address or address into a blank name, so an
                            // entry with either text ends up with both; entries without
                            // coordinates are dropped because the distance sort needs them.
                            if (!StringUtil.hasNonBlankText(item.address) && StringUtil.hasNonBlankText(item.name)) {
                                item.address = item.name;
                            }else if(StringUtil.hasNonBlankText(item.address)
                                    && !StringUtil.hasNonBlankText(item.name)){
                                item.name = item.address;
                            }
                            if (item.location != null) {
                                result.add(item);
                            }

                            LogUtil.d("LocationMap", "geo name: " +
                                    item.name + " addr:" + item.address);
                        }
                        //sort
                        Collections.sort(result, new Comparator() {
                            // Orders nearest first by distance from the queried position, e.g.
                            // POIs 300 m and 80 m away end up as [80 m, 300 m].
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareDistance((PoiInfo)o1, (PoiInfo)o2);
                            }

                            public int compareDistance(PoiInfo o1, PoiInfo o2) {
                                return Double.compare(DistanceUtil.getDistance(o1.location, pos),
                                        DistanceUtil.getDistance(o2.location, pos));
                            }
                        });
                        // Reached when every POI lacked a location.
                        if (result.isEmpty()) {
                            callback.onGeoCodeEmpty();
                            return;
                        }
                        ReverseGeoCodeResult.AddressComponent addressInfo =
                                reverseGeoCodeResult.getAddressDetail();
                        // Label for the leading item: nearest POI name followed by city and
                        // district in parentheses, e.g. name "A", city "B", district "C" gives
                        // "A(BC)"; blank parts are left out, so both blank gives "A()".
                        PoiInfo firstItem = result.get(0);
                        StringBuilder sb = new StringBuilder(firstItem.name);
                        sb.append("(");
                        if(StringUtil.hasNonBlankText(addressInfo.city)){
                            sb.append(addressInfo.city);
                        }
                        if(StringUtil.hasNonBlankText(addressInfo.district)){
                            sb.append(addressInfo.district);
                        }
                        sb.append(")");
                        // type 200: prepend the last own location, type 201: prepend the queried position
                        if (type == 200 && lastLocation != null) {
                            // The own-location item takes the label only when the nearest POI is
                            // under 1000 m from it, yet it is prepended either way; the new name
                            // stays on the shared object until the next fix replaces it.
                            if (DistanceUtil.getDistance(firstItem.location, lastLocation.location) < 1000.0d) {
                                lastLocation.name = sb.toString();
                            }
                            result.add(0, lastLocation);
                        } else if (type == 201){
                            // Type 201 builds the leading item from the queried position and the
                            // full formatted address; other types, or type 200 before any fix, add
                            // no leading item.
                            PoiInfo rootItem = new PoiInfo();
                            rootItem.location = pos;
                            rootItem.name = sb.toString();
                            rootItem.address = reverseGeoCodeResult.getAddress();
                            result.add(0, rootItem);
                        }
                        callback.onGeoCodeFound(result);
                    }
                } else {
                    callback.onGeoCodeError();
                }
            }
        });
        try {
            // The result arrives later in the listener above; if this call throws, the exception
            // is only logged and the callback is never called.
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(pos));
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }
    }

    @Override
    public void startLocationUpdates() {
        if (locationListener != null) {
            // Registers the receiver only; the client itself is started by setLocationCallback.
            locationClient.registerLocationListener(locationListener);
        }
    }

    @Override
    public void stopLocationUpdates() {
        if (locationListener != null) {
            locationClient.unRegisterLocationListener(locationListener);
        }
    }

    /**
     * 关键字搜索
     * @param city
     * @param keyword
     * @param pageNum
     * @param callback
     */
    @Override
    public void searchPoi(String city, String keyword, int pageNum,
                          final PoiSearchCallback callback) {
        if (poiSearch == null) {
            callback.onPoiError();
            return;
        }
        // Replaces any earlier listener, so only the latest call's callback receives the next
        // result.
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                if (result == null) {
                    LogUtil.e("LocationMap","搜索失败");
                    callback.onPoiError();
                } else if (result.getAllPoi() == null || result.getAllPoi().isEmpty()) {
                    callback.onPoiEmpty();
                } else {
                    List<PoiInfo> sources = result.getAllPoi();
                    List<PoiInfo> poiData = new ArrayList<>();

                    for (PoiInfo item : sources) {
                        // Bus lines, subway lines and entries without coordinates are dropped, so
                        // the delivered list can be shorter than the page, or even empty, while
                        // onPoiFound is still called.
                        if(item.type != PoiInfo.POITYPE.BUS_LINE
                                && item.type != PoiInfo.POITYPE.SUBWAY_LINE
                                && item.location != null){
                            if (!StringUtil.hasNonBlankText(item.address)
                                    && StringUtil.hasNonBlankText(item.name)) {
                                item.address = item.name;
                            }else if(StringUtil.hasNonBlankText(item.address)
                                    && !StringUtil.hasNonBlankText(item.name)){
                                item.name = item.address;
                            }
                            poiData.add(item);
                        }
                    }
                    LogUtil.d("LocationMap", "poisearch: total:" + result.getTotalPoiNum());
                    // The total passed on is the service's count over all pages, not the size of
                    // the filtered list.
                    callback.onPoiFound(poiData,result.getTotalPoiNum());
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

            }
        });
        // A blank or null city falls back to this default, and cityLimit(false) lets results come
        // from outside the given city.
        if (!StringUtil.hasNonBlankText(city)) {
            city = "北京";
        }
        LogUtil.d("LocationMap","city: "+city
                +" | keyword: "+keyword+" | pagenum: "+pageNum);
        try {
            poiSearch.searchInCity(new PoiCitySearchOption()
                    .city(city)
                    .keyword(keyword)
                    .pageNum(pageNum)
                    .cityLimit(false));
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }

    }

    @Override
    public void setMapStatusCallback(final MapStatusCallback callback) {
        // Without a map the callback gets onMapStatusFinish(null) at once, so callers must handle
        // a null center.
        if (baiduMap == null) {
            callback.onMapStatusFinish(null);
            return;
        }
        try {
            baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus) {
                    callback.onMapStatusStart();
                }

                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

                }

                @Override
                public void onMapStatusChange(MapStatus mapStatus) {

                }

                @Override
                public void onMapStatusChangeFinish(MapStatus mapStatus) {
                    // Reports the map's center point once a status change has finished.
                    callback.onMapStatusFinish(mapStatus.target);
                }
            });
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }
    }

    /**
     * Not declared in LocationMapApi, so callers need this concrete type to request share links.
     */
    public void requestLocationShareUrl(LatLng latLng,String name,String describe,final ShareUrlCallback callback){
        if (shareUrlSearch == null) {
            callback.onShareUrlFailed();
            return;
        }
        shareUrlSearch.setOnGetShareUrlResultListener(new OnGetShareUrlResultListener() {
            @Override
            public void onGetPoiDetailShareUrlResult(ShareUrlResult shareUrlResult) {

            }

            @Override
            public void onGetLocationShareUrlResult(ShareUrlResult shareUrlResult) {
                // A null result or a blank URL counts as failure; the other two share result kinds
                // are ignored.
                if (shareUrlResult != null && StringUtil.hasNonBlankText(shareUrlResult.getUrl())) {
                    callback.onShareUrl(shareUrlResult.getUrl());
                } else {
                    callback.onShareUrlFailed();
                }
            }

            @Override
            public void onGetRouteShareUrlResult(ShareUrlResult shareUrlResult) {

            }
        });
        try {
            shareUrlSearch.requestLocationShareUrl(new LocationShareURLOption()
                    .name(name)
                    .snippet(describe)
                    .location(latLng));
        }catch (Exception e){
            LogUtil.d("LocationMap","",e);
        }

    }

}
