/*
 * Wraps a reply whose XML body is kept as-is, with no parsing beyond the base response.
 */
package com.baidu.hi.bean.response;

public class PassThroughResponse extends BaseResponse {

    public PassThroughResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
    }

}
