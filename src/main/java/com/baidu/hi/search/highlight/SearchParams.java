/*
 * Supplies the shared defaults for search requests: the highlight and paging parameters that each
 * query starts from, and the clientVer header sent with it.
 */
package com.baidu.hi.search.highlight;

import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HttpHeader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 *     保存搜索参数
 * </p>
 */
public class SearchParams {

    /**
     * Built once when the class loads, so the package version is read a single time.
     */
    private static final HttpHeader[] HEADERS = new HttpHeader[] {
            new HttpHeader("clientVer", "android-" + UserAccount.getPackageVersion())
    };

    /**
     * Create default search params.
     * 创建默认搜索参数 
     * @return Search params.
     */
    public static Map<String, String> createSearchParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Matches are wrapped in em tags with fragments of 100; page 1 and size 10 are defaults
        // that callers overwrite.
        params.put("hl.pre", "<em>");
        params.put("hl.post", "</em>");
        params.put("hl.fragsize", String.valueOf(100));
        params.put("page", String.valueOf(1));
        params.put("pageSize", String.valueOf(10));
        return params;
    }

    /**
     * Create default search headers.
     * 获取请求包头
     * @return Default headers
     */
    public static HttpHeader[] getHeaders() {
        // Returns a new array so callers cannot replace entries in the shared one; the header
        // objects themselves are shared.
        return Arrays.copyOf(HEADERS, HEADERS.length);
    }
}
