/*
 * Copies the details of a group member change straight from the base response's named values into
 * final fields. The XML body is kept but not parsed.
 */
package com.baidu.hi.bean.response;

/**
 * 群成员变更通知回复包
 */
public class TopicMemberChangeNotifyResponse extends BaseResponse {

    /**
     * 操作 lid
     */
    public final String lid;

    /**
     * 操作者昵称
     */
    public final String nickname;

    /**
     * 群名
     */
    public final String topicName;

    /**
     * 原始 mid
     */
    public final long msgKeyOne;

    /**
     * 操作 uid
     */
    public final long uid;

    /**
     * 群 id
     */
    public final long topicId;

    /**
     * 改变后的群主
     */
    public final long newOwner;

    /**
     * 构造函数
     * @param resp BaseResponse
     */
    public TopicMemberChangeNotifyResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        // Every field is final, so each is assigned here exactly once. The value for an absent key
        // is whatever the BaseResponse getters return.
        topicId = resp.getLong("topic_id");
        msgKeyOne = resp.getLong("s_basemsgid");
        uid = resp.getLong("uid");
        lid = resp.getString("lid");
        nickname = resp.getString("nickname");
        topicName = resp.getString("topic_name");
        newOwner = resp.getLong("new_owner");
    }
}
