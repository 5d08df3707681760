/*
 * JSON-mapped holder for a response that carries an integer code, a nested data block and a long
 * lm value. The nested InnerData holds two URL strings, an integer wm, a slogan list and a
 * share_dn list. Every field has a getter and a setter so the JSON library can fill it.
 */
package com.baidu.hi.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

public class CorpPermission extends BaseEntity {

    private int code;

    private InnerData data;
    private long lm;

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(InnerData data) {
        this.data = data;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public InnerData getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public long getLm() {
        return lm;
    }

    /**
     * Static nested type, so it can be created without an outer instance.
     */
    public static class InnerData extends BaseEntity {
        private String ccurl;

        private int wm;

        private String[] culture_slogans;

        private String sdurl;

        /**
         * fastjson maps the key share_dn onto this camelCase field; the fields without the
         * annotation are matched by their getter and setter names, so culture_slogans is read from
         * a key with that exact spelling.
         */
        @JSONField(name = "share_dn")
        private String[] shareDn;

        public void setSdurl(String sdurl) {
            this.sdurl = sdurl;
        }

        public String getSdurl() {
            return sdurl;
        }

        public String getCcurl() {
            return ccurl;
        }

        public void setCcurl(String ccurl) {
            this.ccurl = ccurl;
        }

        public int getWm() {
            return wm;
        }

        public void setWm(int wm) {
            this.wm = wm;
        }

        public String[] getCulture_slogans() {
            return culture_slogans;
        }

        public void setCulture_slogans(String[] culture_slogans) {
            this.culture_slogans = culture_slogans;
        }

        public String[] getShareDn() {
            return shareDn;
        }

        public void setShareDn(String[] shareDn) {
            this.shareDn = shareDn;
        }
    }
}
