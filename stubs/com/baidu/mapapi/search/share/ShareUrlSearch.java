// Stand-in for the maker's map SDK (com.baidu.mapapi): makes share links. With no map service to ask, a request gets no link (NETWORK_ERROR).
package com.baidu.mapapi.search.share;

import com.baidu.mapapi.search.core.SearchResult;

public class ShareUrlSearch {
    private OnGetShareUrlResultListener listener;

    private ShareUrlSearch() {
    }

    public static ShareUrlSearch newInstance() {
        return new ShareUrlSearch();
    }

    public void setOnGetShareUrlResultListener(OnGetShareUrlResultListener listener) {
        this.listener = listener;
    }

    /** false when no point was given. */
    public boolean requestLocationShareUrl(LocationShareURLOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        if (listener != null) {
            listener.onGetLocationShareUrlResult(new ShareUrlResult(SearchResult.ERRORNO.NETWORK_ERROR, null));
        }
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
