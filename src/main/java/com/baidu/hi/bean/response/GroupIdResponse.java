/*
 * Exposes the group id carried by a reply, read once from the base response's gid value at
 * construction.
 */
package com.baidu.hi.bean.response;

public class GroupIdResponse extends BaseResponse {
    private final long gid;

    public GroupIdResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
        this.gid = resp.getLong("gid");;
    }

    public long getGid() {
        return gid;
    }
}
