/*
 * Carries the server's answer to a search: a response code, an error message, the original query
 * text and the parsed message collection. Only code and msgCollection have getters. message and
 * query can be read back only through toString, which prints all four fields.
 */
package com.baidu.hi.search.entity;

import com.baidu.hi.search.entity.json.MsgCollectionJsonEntity;

/**
 * 服务器返回的数据实体
 *
 */
public class SearchResponse {

    /**
     * 服务器返回的响应码
     */
    private int code;
    /**
     * 错误信息
     */
    private String message;
    /**
     * 原始查询文本
     */
    private String query;
    /**
     * 搜索结果
     */
    private MsgCollectionJsonEntity msgCollection;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public MsgCollectionJsonEntity getMsgCollection() {
        return msgCollection;
    }

    public void setMsgCollection(MsgCollectionJsonEntity msgCollection) {
        this.msgCollection = msgCollection;
    }


    @Override
    public String toString() {
        // msgCollection is printed through its own toString, and a null field prints as "null".
        return "Results [code=" + code + ", message=" + message + ", query=" + query + ", msgCollection=" + msgCollection + "]";
    }

}
