/*
 * Holds two values read from the base response at construction: t as timeout with -1 passed as the
 * fallback, and q as quota with 0.
 */
package com.baidu.hi.bean.response;

public class ValueResponse extends BaseResponse {
    public final int timeout;
    public final long quota;

    public ValueResponse(BaseResponse response) {
        super(response);
        this.xml = response.getXml();
        this.setLogId(response.getLogId());
        timeout = response.getIntOr("t", -1);
        quota = response.getLongOr("q", 0);
    }
}
