package com.baidu.hi.bean.response;

/**
 * Response with plain data.
 */
public class PassThroughResponse5 extends BaseResponse {
    public PassThroughResponse5(final BaseResponse resp) {
        super(resp);

        // Keeps the body as is; nothing is parsed from it.
        this.xml = resp.getXml();
    }
}
