/*
 * Declares the map and location operations the UI works with, and the callback interfaces through
 * which each asynchronous result comes back. Every operation returns void and reports found, empty
 * or failed only through one of these callbacks; BaiduLocationMap is the implementation.
 */
package com.baidu.hi.location;

import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public interface LocationMapApi {
    void setLocationOption(LocationClientOption locationOption);
    void setMyLocationConfiguration(MyLocationConfiguration configuration);
    void moveMapTo(LatLng position);
    void animateMapTo(LatLng position);
    void addCenterMarker(LatLng position);
    void setLocationCallback(LocationCallback callback);

    /**
     * type 200 or 201 chooses which leading item is prepended to the sorted list; other values add
     * none.
     */
    void reverseGeocode(LatLng pos, int type, GeoCodeCallback callback);
    /**
     * pagerNum is passed unchanged to the search as its page index.
     */
    void searchPoi(String city, String keyword, int pagerNum, LocationMapApi.PoiSearchCallback callback);

    void setMapStatusCallback(MapStatusCallback callback);

    void startLocationUpdates();
    void stopLocationUpdates();

    interface LocationCallback{
        void onLocationFound(PoiInfo result);
        void onLocationFailed();
    }

    interface GeoCodeCallback{
        void onGeoCodeFound(List<PoiInfo> result);
        void onGeoCodeEmpty();
        void onGeoCodeError();
    }

    interface PoiSearchCallback {
        /**
         * totalnum counts results over all pages and can exceed result.size().
         */
        void onPoiFound(List<PoiInfo> result, int totalnum);
        void onPoiEmpty();
        void onPoiError();
    }

    interface MapStatusCallback{
        void onMapStatusStart();
        /**
         * latLng is null when no map is available.
         */
        void onMapStatusFinish(LatLng latLng);
    }

    interface ShareUrlCallback{
        void onShareUrl(String shareUrl);
        void onShareUrlFailed();
    }
}
