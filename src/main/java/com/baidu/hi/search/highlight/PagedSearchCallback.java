package com.baidu.hi.search.highlight;

import java.util.List;

/**
 * Results of a paged server search, already turned into the items the screens list.
 */
public interface PagedSearchCallback<T> {

    /**
     * @param query    the keywords searched
     * @param results  the items of this page
     * @param page     the page they are on
     * @param totalHit how many items the search found in all
     */
    void onSearchResult(String query, List<T> results, int page, int totalHit);

    /**
     * @param query      the keywords searched
     * @param code       error code, 444 when there is no result
     * @param resourceId message to show
     * @param page       the page asked for
     * @param totalHit   how many items were found before (0 when unknown)
     */
    void onSearchFailed(String query, int code, int resourceId, int page, int totalHit);
}
