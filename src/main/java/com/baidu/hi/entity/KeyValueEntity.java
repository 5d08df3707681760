package com.baidu.hi.entity;

/**
 * One row of the key-value table: a typed key (for example "asr_text" with an md5 key) and its
 * content.
 */
public class KeyValueEntity {

    public String key;

    public String type;

    public String content;

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
