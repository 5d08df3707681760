package com.baidu.hi.search.highlight;

import com.baidu.hi.search.entity.json.SearchDataJsonEntity;

/**
 * <p>
 *     设置callback，用于回调结果
 * </p>
 */
interface SearchCallback {

    /**
     * success callback.
     * 回调成功
     * @param query search keywords
     * @param data  json data
     */
    void onSuccess(String query, String data);

    /**
     * entity callback.
     * 回调实体
     * @param query    search keywords
     * @param dataEntity json entity
     */
    void onDataEntity(String query, SearchDataJsonEntity dataEntity);

    /**
     * failure callback.
     * 回调失败 
     * @param code       error code, 444 when there is no result
     * @param resourceId message description
     */
    void onFailure(int code, int resourceId);
}
