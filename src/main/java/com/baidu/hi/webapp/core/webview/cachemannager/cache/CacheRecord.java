/*
 * Describes one cached web package: the app agent id that keys it, a domain, version, size in
 * bytes, local file path, a list of resource names, and integer type and status codes. The
 * constructor copies every value from a Builder, whose own constructor takes the five required
 * values while type and status default to 0 and resources to null.
 */
package com.baidu.hi.webapp.core.webview.cachemannager.cache;

import java.util.ArrayList;

/**
 * 类名称：CacheRecord    <br/>
 * 方法功能：缓存实体   <br/>
 */
public class CacheRecord {

    /**
     * 服务号id
     */
    public final long appAgentId;
    /**
     * 前缀地址
     */
    public final String domain;
    /**
     * The only non-final field, so it can be updated in place on a record already held in
     * CacheManager's map.
     */
    public long version;
    public final long sizeBytes;
    /**
     * 缓存文件在本地的存储路径
     */
    public final String filePath;
    /**
     * 缓存文件列表
     */
    public final ArrayList<String> resources;
    /**
     * 类型
     */
    public final int type;
    /**
     * 状态
     */
    public final int status;

    CacheRecord(Builder builder) {
        appAgentId = builder.appAgentId;
        domain = builder.domain;
        version = builder.version;
        sizeBytes = builder.sizeBytes;
        filePath = builder.filePath;
        // The builder's list is assigned, not copied, so later changes to that list show through
        // the record.
        resources = builder.resources;
        type = builder.type;
        status = builder.status;
    }

    public static class Builder {
        final long appAgentId;
        final String domain;
        final long version;
        final long sizeBytes;
        final String filePath;
        ArrayList<String> resources;
        int type;
        int status;

        public Builder(
                final long appAgentId, final String domain, final long version, final long sizeBytes, final String filePath) {
            this.appAgentId = appAgentId;
            this.domain = domain;
            this.version = version;
            this.sizeBytes = sizeBytes;
            this.filePath = filePath;
            resources = null;
            type = 0;
            status = 0;
        }

        public Builder withType(int type) {
            this.type = type;
            return this;
        }

        public Builder withStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder withResources(ArrayList<String> resources) {
            this.resources = resources;
            return this;
        }

        /**
         * Each call creates a new record from the builder's current values, so one builder can
         * produce several records.
         */
        public CacheRecord build() {
            return new CacheRecord(this);
        }
    }
}
