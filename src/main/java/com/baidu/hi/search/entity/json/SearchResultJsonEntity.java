package com.baidu.hi.search.entity.json;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseEntity;

/**
 * The answer of the search server: code 0 for success, the query it answers, and the data as JSON
 * text, which is also read into dataEntity.
 */
public class SearchResultJsonEntity extends BaseEntity {
    private int code;
    private String query;
    private String data;
    private SearchDataJsonEntity dataEntity;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        if (!TextUtils.isEmpty(data)) {
            dataEntity = JSON.parseObject(data, SearchDataJsonEntity.class);
        }
        this.data = data;
    }

    public SearchDataJsonEntity getDataEntity() {
        return dataEntity;
    }
}
