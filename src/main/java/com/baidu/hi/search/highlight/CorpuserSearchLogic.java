/*
 * Runs paged searches of the company directory. It builds query parameters, sends them through
 * SearchHttpClient's GET search, and turns the parsed corpuser block into highlighted results for
 * a PagedSearchCallback. Only onDataEntity delivers results here, since the onSuccess override is
 * empty. The single instance keeps the last request's tag so that cancelSearch can pass it to
 * HttpClientManager.
 */
package com.baidu.hi.search.highlight;

import android.text.TextUtils;

import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.search.entity.json.CorpuserSearchJsonEntity;
import com.baidu.hi.search.entity.json.SearchDataJsonEntity;

import java.util.Map;

/**
 * <p>Corpuser search logic.
 *
 */
public class CorpuserSearchLogic {

    /**
     * Created lazily inside getInstance under the class lock; volatile makes the written reference
     * visible to other threads.
     */
    private static volatile CorpuserSearchLogic instance = null;
    /**
     * Set to Constant.SEARCH_URL on every search and cleared by cancelSearch; null means there is
     * nothing to cancel.
     */
    private String requestTag = null;

    /**
     * Singleton constructor.
     * 构造函数
     */
    private CorpuserSearchLogic() {
        // nothing
    }

    /**
     * Get singleton instance.
     * 获取单例
     * @return Singleton instance.
     */
    public static CorpuserSearchLogic getInstance() {
        synchronized (CorpuserSearchLogic.class) {
            if (null == instance) {
                instance = new CorpuserSearchLogic();
            }
        }
        return instance;
    }

    /**
     * Search corpuser and callback when response success.
     * 公司通讯录人员搜索
     * @param keywords Search keywords.
     * @param callback Listen response state.
     */
    public void searchCorpusers(final String keywords, final PagedSearchCallback callback) {
        // Full search of the first page with ten items; searchCorpusersBasic differs only in
        // asking for the basic query type.
        searchCorpusers(keywords, 1, 10, callback, true);
    }

    public void searchCorpusersBasic(final String keywords, final PagedSearchCallback callback) {
        searchCorpusers(keywords, 1, 10, callback, false);
    }

    public void searchCorpusers(final String keywords, final int page, final int pageSize,
                                final PagedSearchCallback callback,
                                final boolean full) {
        Map<String, String> params = SearchParams.createSearchParams();
        params.put("q", keywords);
        params.put("type", "corpuser");
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        // The basic query type is written first so that a non-empty Constant.SEARCH_QT, written
        // next, replaces it; while SEARCH_QT is set, full and basic searches send the same qt.
        if (!full) {
            params.put("qt", "basic");
        }
        if (!TextUtils.isEmpty(Constant.SEARCH_QT)) {
            params.put("qt", Constant.SEARCH_QT);
        }
        requestTag = Constant.SEARCH_URL;
        SearchHttpClient.getInstance().search(params, new SearchCallback() {

            @Override
            public void onSuccess(String query, String data) {

            }

            @Override
            public void onDataEntity(final String query, final SearchDataJsonEntity dataEntity) {
                // A response whose data has no corpuser block is reported as code 444 with the
                // no-result message and the requested page.
                if (null == dataEntity.getCorpEntity()) {
                    callback.onSearchFailed(keywords, 444, R.string.search_no_result_fail, page, 0);
                    return;
                }
                final CorpuserSearchJsonEntity corpuserSearchJsonEntity =
                        dataEntity.getCorpEntity();
                // Page and total come from the server's corpuser block, not from the page that was
                // requested.
                callback.onSearchResult(query,
                        SearchHighlighter.toCorpuserResults(corpuserSearchJsonEntity.getItemsEntities()),
                        corpuserSearchJsonEntity.getPage(), corpuserSearchJsonEntity.getTotal());
            }

            @Override
            public void onFailure(int code, int resourceId) {
                callback.onSearchFailed(keywords, code, resourceId, page, 0);
            }
        });
    }

    /**
     * Cancel search.
     * 取消搜索 
     */
    public void cancelSearch() {
        // Makes a second cancel, or a cancel before any search, do nothing.
        if (null == requestTag) {
            return;
        }
        HttpClientManager.getInstance().cancelRequest(requestTag);
        requestTag = null;
    }
}
