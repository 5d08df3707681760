package com.baidu.hi.listener;

import android.util.SparseArray;

import com.baidu.hi.utils.UnifiedSearchReport;

import java.util.HashMap;

/**
 * @ClassName: SearchListener
 */
public interface SearchListener {

    /**
     * 搜索结果回调
     *
     * @param keyword
     * @param result
     * @param searchProcess
     */
    void onSearchResult(String keyword, SparseArray<HashMap<String, String>> result,
            UnifiedSearchReport.SearchProcess searchProcess);

    /**
     * 搜索错误
     *
     * @param msg
     */
    void onSearchError(String msg);

    /**
     * Delivers updated results for keyword. Unlike onSearchResult, no SearchProcess report is
     * included.
     */
    void onSearchUpdate(String keyword, SparseArray<HashMap<String, String>> searchResult);
}
