// Stand-in for the maker's map SDK (com.baidu.mapapi): searches places. With no map service to ask, a search finds nothing (NETWORK_ERROR, no places).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** false when the city or keyword is missing. */
    public boolean searchInCity(PoiCitySearchOption option) {
        if (option == null || option.city == null || option.keyword == null) {
            return false;
        }
        if (listener != null) {
            listener.onGetPoiResult(new PoiResult(SearchResult.ERRORNO.NETWORK_ERROR, null, 0));
        }
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
