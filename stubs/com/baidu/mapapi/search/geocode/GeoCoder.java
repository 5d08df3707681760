// Stand-in for the maker's map SDK (com.baidu.mapapi): looks up what lies at a point. With no map service to ask, every lookup answers NETWORK_ERROR.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** false when no point was given. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        if (listener != null) {
            listener.onGetReverseGeoCodeResult(
                    new ReverseGeoCodeResult(SearchResult.ERRORNO.NETWORK_ERROR, option.location));
        }
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
