package com.baidu.hi.bean.response;

public class TextResponse2 extends BaseResponse {
    /**
     * Copies the header fields and body text. The log id is not carried over, so it stays 0.
     */
    public TextResponse2(BaseResponse base) {
        super(base);
        xml = base.getXml();
    }
}
