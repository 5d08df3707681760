package com.baidu.hi.bean.response;

/**
 * Response with code and XML data.
 */
public class PlainResponse3 extends BaseResponse {
    public PlainResponse3(final BaseResponse resp) {
        super(resp);

        // Keeps the XML as is; nothing is parsed from it.
        this.xml = resp.getXml();
    }
}
