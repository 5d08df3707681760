// Stand-in for the maker's map SDK (com.baidu.mapapi): makes marker images.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
