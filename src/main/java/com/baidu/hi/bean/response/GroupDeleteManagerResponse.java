/*
 * Wraps a delete-manager reply, keeping the base response fields and its XML body unparsed.
 */
package com.baidu.hi.bean.response;

public class GroupDeleteManagerResponse extends BaseResponse {
    public GroupDeleteManagerResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
    }
}
