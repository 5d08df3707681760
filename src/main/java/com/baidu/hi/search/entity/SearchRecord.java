/*
 * Holds one saved search: an id, a key, the source text, a map of extra options and a timestamp.
 * The map can be built from JSON text through MapJsonUtils and turned back into JSON by
 * getExtrasJson, so it can be stored as text. Both constructors and setExtras copy the map they
 * are given. getExtras hands out the live internal map, so edits made through it change the
 * record.
 */
package com.baidu.hi.search.entity;

import android.support.annotation.NonNull;

import com.baidu.hi.utils.MapJsonUtils;

import java.util.HashMap;

/**
 * 搜索记录实体类
 *
 */

public class SearchRecord {
    private long id;
    private String key;
    /** 原字符串 */
    private String sourceText;
    /**
     * 附加搜索选项, 构造和设置时都会复制一份
     */
    private HashMap<String, String> extras;
    private long timestamp;

    @SuppressWarnings("unused")
    private SearchRecord() {}

    /**
     * 由extras的json文本构造
     */
    public SearchRecord(long id, @NonNull String key, @NonNull String sourceText,
                        @NonNull String extrasJsonText, long timestamp) {
        // Parses the JSON text into a map and delegates to the map constructor, which makes its
        // own copy.
        this(id, key, sourceText, MapJsonUtils.fromJson(extrasJsonText), timestamp);
    }

    /**
     * 完整入参构造函数
     */
    public SearchRecord(long id, @NonNull String key, @NonNull String sourceText,
                        @NonNull HashMap<String, String> search, long timestamp) {
        this.id = id;
        this.key = key;
        this.sourceText = sourceText;
        // The copy keeps later changes to the caller's map out of this record. Passing a null map
        // throws NullPointerException from the HashMap copy constructor.
        this.extras = new HashMap<>(search);
        this.timestamp = timestamp;
    }

    public long getId() { return this.id; }

    public String getKey() { return this.key; }

    /**
     * @return 原文
     */
    public String getSourceText() { return this.sourceText; }

    /**
     * 返回的是引用, 并非复制
     * @return 附加Search选项
     */
    public HashMap<String, String> getExtras() { return this.extras; }

    /**
     * @param search 附加Search选项
     */
    public void setExtras(HashMap<String, String> search) {
        // Copies the map for the same reason as the constructor, so a null argument also throws
        // here.
        this.extras = new HashMap<>(search);
    }

    /**
     * 取出extras的json表现
     */
    public String getExtrasJson() {
        // Serializes the map as it is now, including any edits made through getExtras.
        return MapJsonUtils.toJson(this.extras);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
