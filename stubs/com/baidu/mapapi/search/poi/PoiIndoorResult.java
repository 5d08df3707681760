// Stand-in for the maker's map SDK (com.baidu.mapapi): the places found inside a building.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
