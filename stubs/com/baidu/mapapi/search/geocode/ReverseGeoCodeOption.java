// Stand-in for the maker's map SDK (com.baidu.mapapi): the point to look up.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    LatLng location;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }
}
