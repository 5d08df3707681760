// Stand-in for the maker's map SDK (com.baidu.mapapi): a link to share a place.
package com.baidu.mapapi.search.share;

import com.baidu.mapapi.search.core.SearchResult;

public class ShareUrlResult extends SearchResult {
    private final String url;

    public ShareUrlResult(ERRORNO error, String url) {
        super(error);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
