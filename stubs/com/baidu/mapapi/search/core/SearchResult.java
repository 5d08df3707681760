// Stand-in for the maker's map SDK (com.baidu.mapapi): what a map search answered.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_KEYWORD, AMBIGUOUS_ROURE_ADDR, NOT_SUPPORT_BUS,
        NOT_SUPPORT_BUS_2CITY, ST_EN_TOO_NEAR, KEY_ERROR, NETWORK_ERROR, NETWORK_TIME_OUT,
        PERMISSION_UNFINISHED, SEARCH_SERVER_INTERNAL_ERROR
    }

    public ERRORNO error = ERRORNO.NO_ERROR;

    public SearchResult() {
    }

    public SearchResult(ERRORNO error) {
        this.error = error;
    }
}
