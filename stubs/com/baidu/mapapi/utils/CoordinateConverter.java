// Stand-in for the maker's map SDK (com.baidu.mapapi): turns a point of a source coordinate system into the map's; the map's own system (BD09LL) goes through unchanged.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        BD09LL
    }

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        this.from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        this.coord = latLng;
        return this;
    }

    /** null when no point or source system was given. */
    public LatLng convert() {
        if (coord == null || from == null) {
            return null;
        }
        return new LatLng(coord.latitude, coord.longitude);
    }
}
