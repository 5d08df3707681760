/*
 * Wraps a delete-member reply, keeping the base response fields and its XML body unparsed.
 */
package com.baidu.hi.bean.response;

public class GroupDeleteMemberResponse extends BaseResponse {
    public GroupDeleteMemberResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
    }
}
