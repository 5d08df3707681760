/*
 * Holds the parsed body of the white-list answer: a status code and a data object that wraps the
 * list of hosts.
 */
package com.baidu.hi.proxy.entity;

import java.util.List;

/**
 * 白名单接口的响应：{"code":200,"data":{"whitelist":["host", ...]}}
 */
public class WhiteListResponse {

    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * Stays null until setWhitelist is called, so a reader has to check before iterating.
         */
        private List<String> whitelist;

        public List<String> getWhitelist() {
            return whitelist;
        }

        public void setWhitelist(List<String> whitelist) {
            this.whitelist = whitelist;
        }
    }
}
