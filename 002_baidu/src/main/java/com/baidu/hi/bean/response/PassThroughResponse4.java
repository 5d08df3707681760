package com.baidu.hi.bean.response;

/**
 * 透传参数
 */
public class PassThroughResponse4 extends BaseResponse {

    public PassThroughResponse4(BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}
