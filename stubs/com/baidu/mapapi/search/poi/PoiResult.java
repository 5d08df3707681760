// Stand-in for the maker's map SDK (com.baidu.mapapi): the places found by a search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    private final List<PoiInfo> allPoi;
    private final int totalPoiNum;

    public PoiResult(ERRORNO error, List<PoiInfo> allPoi, int totalPoiNum) {
        super(error);
        this.allPoi = allPoi;
        this.totalPoiNum = totalPoiNum;
    }

    /** null when the search found nothing. */
    public List<PoiInfo> getAllPoi() {
        return allPoi;
    }

    public int getTotalPoiNum() {
        return totalPoiNum;
    }
}
