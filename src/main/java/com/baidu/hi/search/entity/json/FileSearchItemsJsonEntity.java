/*
 * Describes one hit of the file search, read by fastjson as an element of FileSearchJsonEntity's
 * items list. The outer fields describe the message that carried the file; the nested Extends
 * holds the file's own fields plus two flags. Every member is a plain field with a getter and
 * setter and no checks, so keys the answer omits keep Java defaults (0, false, null).
 */
package com.baidu.hi.search.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * One file found by the file search: the message that carried it and, in anExtends, the file
 * itself.
 */
public class FileSearchItemsJsonEntity extends BaseEntity {
    private long id;
    /** the file name as sent */
    private String body;
    private long from;
    private String fromName;
    private long chatId;
    /**
     * Kept as the text the server sends; nothing here parses it into a time value, unlike
     * Extends.dt, which is a number.
     */
    private String createTime;
    /**
     * A long, so file sizes above 2 GB fit; 0 when the answer omits the key.
     */
    private long size;
    private String tag;
    /**
     * "extends" is a Java keyword and cannot be a field name, so the annotation binds that JSON
     * key to anExtends; without the key getAnExtends returns null.
     */
    @JSONField(name = "extends")
    private Extends anExtends;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Extends getAnExtends() {
        return anExtends;
    }

    public void setAnExtends(Extends anExtends) {
        this.anExtends = anExtends;
    }

    /**
     * The file: name (fn), id (fid), md5 (fm), uploader (up), type (ft), upload time (dt), and the
     * two states the app works out for it.
     */
    public static class Extends extends BaseEntity {
        /**
         * Each short field takes the JSON key of the same name; the annotation-free mapping means
         * a renamed field would stop being filled.
         */
        private String fn;
        private String fid;
        private String fm;
        private String up;
        private int ft;
        private long dt;
        /**
         * canDelete and alreadyDownload have setters like the other fields, so fastjson also fills
         * them when the answer happens to carry keys of these names; otherwise they stay false
         * until the app sets them.
         */
        private boolean canDelete;
        private boolean alreadyDownload;

        public String getFn() {
            return fn;
        }

        public void setFn(String fn) {
            this.fn = fn;
        }

        public String getFid() {
            return fid;
        }

        public void setFid(String fid) {
            this.fid = fid;
        }

        public String getFm() {
            return fm;
        }

        public void setFm(String fm) {
            this.fm = fm;
        }

        public String getUp() {
            return up;
        }

        public void setUp(String up) {
            this.up = up;
        }

        public int getFt() {
            return ft;
        }

        public void setFt(int ft) {
            this.ft = ft;
        }

        public long getDt() {
            return dt;
        }

        public void setDt(long dt) {
            this.dt = dt;
        }

        public boolean isCanDelete() {
            return canDelete;
        }

        public void setCanDelete(boolean canDelete) {
            this.canDelete = canDelete;
        }

        public boolean isAlreadyDownload() {
            return alreadyDownload;
        }

        public void setAlreadyDownload(boolean alreadyDownload) {
            this.alreadyDownload = alreadyDownload;
        }
    }
}
