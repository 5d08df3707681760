// Stand-in for the maker's map SDK (com.baidu.mapapi): what an overlay added to the map is made from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
