/*
 * Reads the group id, the new owner and the base message id straight from the source response's
 * fields into final values, without any XML parsing.
 */
package com.baidu.hi.bean.response;

public class GroupOwnerChangeResponse extends BaseResponse {
    public final long gid;
    public final long newOwner;
    public final long baseMsgId;

    public GroupOwnerChangeResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();

        gid = other.getLong("gid");
        newOwner = other.getLong("new_owner");
        baseMsgId = other.getLong("s_basemsgid");
    }
}
