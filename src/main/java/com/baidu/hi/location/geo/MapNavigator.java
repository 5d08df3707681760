/*
 * Gathers map helpers for a location screen. It checks that a location provider is on and builds
 * SDK location data, camera updates and a static map image URL. It also lists installed apps that
 * can view geo: URIs and launches one of three navigation apps through URI schemes. The open
 * methods share fillUrlTemplate for placeholder substitution, and two of them first run the point
 * through convertToBd09ll, falling back to the raw coordinates when it returns null.
 */
package com.baidu.hi.location.geo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class MapNavigator {
    private static MapNavigator instance;

    public static MapNavigator getInstance() {
        if (instance == null) {
            instance = new MapNavigator();
        }
        return instance;
    }

    /**
     * Returns true when either the GPS or the network provider is enabled, so network-only
     * positioning counts as enabled.
     */
    public boolean isLocationEnabled(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //是否gps打开
        boolean isOpenGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //是否网络定位打开
        boolean isOpenWifi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isOpenGps || isOpenWifi;

    }

    /**
     * Direction is fixed at 100 whatever the caller's heading; accuracy, latitude and longitude
     * pass straight through.
     */
    public MyLocationData buildLocationData(double latitude, double longitude, float accuracy) {
        return new MyLocationData.Builder()
                .accuracy(accuracy)
                .direction(100)
                .latitude(latitude)
                .longitude(longitude)
                .build();
    }

    /**
     * Centres the camera on the point at zoom level 18.
     */
    public MapStatusUpdate buildMapStatus(LatLng latLng) {
        MapStatus status = new MapStatus.Builder()
                .zoom(18)
                .target(latLng)
                .build();
        return MapStatusUpdateFactory.newMapStatus(status);
    }

    /**
     * 构建静态地图图片链接
     * @param latitude 纬度
     * @param longitude 经度
     * @return 地图链接
     */
    public String buildStaticMapUrl(double latitude, double longitude){
        String staticMapUrl = null;
        try {
            String groupUrl = "http://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&zoom=18&scale=2&width=344&height=344&center={lng},{lat}";
            // The template takes longitude before latitude: latitude 39.9 and longitude 116.4 give
            // center=116.4,39.9.
            staticMapUrl = groupUrl.replace("{lng}", String.valueOf(longitude)).replace("{lat}", String.valueOf(latitude));

        } catch (Exception e) {
            LogUtil.e("LocationMapLogic","",e);
            e.printStackTrace();
        }
        return  staticMapUrl;
    }

    public List<String> findMapApps(Context context, LatLng latLng) {
        List<String> list = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        Uri uri = Uri.parse("geo:" + latLng.latitude + "," + latLng.longitude);
        // Asks for every activity that can view a geo: URI for this point, so the result reflects
        // only apps installed now.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), 0);
        if (activities != null) {
            for (ResolveInfo ri : activities) {
                String pkg = ri.activityInfo.packageName;
                if (!StringUtil.hasNonBlankText(pkg)) {
                    continue;
                }
                // This package's label is inserted at index 0 while the other two are appended, so
                // when present it comes first; unrecognised packages are skipped, and an empty
                // list means none matched.
                if(pkg.equals("com.baidu.BaiduMap")){//百度地图的包名
                    list.add(0,context.getString(R.string.location_app_baidu));
                }else if(pkg.equals("com.autonavi.minimap")){//高德地图
                    list.add(context.getString(R.string.location_app_gaode));
                }else if(pkg.equals("com.tencent.map")){//腾讯地图的包名
                    list.add(list.size(),context.getString(R.string.location_app_tengxun));
                }
            }
        }
        return list;
    }

    public void openBaiduMap(Context context, double latitude, double longitude, String markerName) {
        // Unlike the other two open methods, the point goes into the URI without conversion.
        String uri = fillUrlTemplate("baidumap://map/direction?src=Baidu|BaiduHi&destination=latlng:{lat},{lng}|name:{name}&mode=driving",
                latitude, longitude, markerName);
        LogUtil.d("LocationMapLogic", "open baidu: " + uri);
        Intent intent = new Intent();
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    public void openGaodeMap(Context context, double latitude, double longitude, String markerName) {
        LatLng llBD09MC = convertToBd09ll(new LatLng(latitude, longitude));
        // A null result from the converter keeps the original latitude and longitude.
        if(llBD09MC == null){
            llBD09MC = new LatLng(latitude,longitude);
        }
        String uri = fillUrlTemplate("androidamap://route?sourceApplication=BaiduHi&dlat={lat}&dlon={lng}&dname={name}&dev=0&t=0",
                llBD09MC.latitude, llBD09MC.longitude, markerName);
        LogUtil.d("LocationMapLogic", "open gaode: " + uri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    public void openTencentMap(Context context, double latitude, double longitude, String markerName) {
        LatLng llBD09MC = convertToBd09ll(new LatLng(latitude, longitude));
        if(llBD09MC == null){
            llBD09MC = new LatLng(latitude,longitude);
        }
        // Same conversion and fallback as openGaodeMap; tocoord gets latitude then longitude.
        String uri = fillUrlTemplate("qqmap://map/routeplan?type=drive&tocoord={lat},{lng}&to={name}&coord_type=1&referer=BaiduHi",
                llBD09MC.latitude, llBD09MC.longitude, markerName);
        LogUtil.d("LocationMapLogic", "open tengxun: " + uri);
        Intent intent = new Intent();
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    public String fillUrlTemplate(String template, double latitude, double longitude, String markerName) {
        String uri = "";
        try {
            // Replaces every {lat}, {lng} and {name}; for example lat 1.5 and lng 2.5 turn
            // "{lat},{lng}" into "1.5,2.5". A null markerName makes String.replace throw a
            // NullPointerException, which is logged and leaves the returned uri empty.
            uri = template.replace("{lat}", String.valueOf(latitude)).replace("{lng}", String.valueOf(longitude)).replace("{name}", markerName);
        } catch (Exception e) {
            LogUtil.e("LocationMapLogic", "", e);
        }
        return uri;
    }

    /** 百度LatLng 转化高德坐标*/
    private LatLng convertToBd09ll(LatLng info) {
        // Only the source type BD09LL is set, so the target is the converter's default; both
        // callers treat a null result as failure.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.BD09LL);
        converter.coord(info);
        return converter.convert();
    }
}
