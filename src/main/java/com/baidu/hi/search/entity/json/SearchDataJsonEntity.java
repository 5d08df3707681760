/*
 * Represents the data node of a server search reply. Each category (friend, group, public account,
 * stranger, corp user) arrives as a raw JSON string. Each string setter parses its text with
 * fastjson into the matching typed entity before it stores the string. As a result, the typed
 * getters are filled as a side effect of setting the text. The typed setters replace only the
 * parsed entity and leave the stored string alone, so the two can disagree if both are set.
 */
package com.baidu.hi.search.entity.json;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseEntity;

/**
 * 服务器返回数据的data节点
 *
 */

public class SearchDataJsonEntity extends BaseEntity {

    private String friend;// 搜索好友的JSON数据
    private FriendsSearchJsonEntity friendEntity;
    private String group;// 搜索群组的JSON数据
    private GroupSearchJsonEntity groupEntity;
    private String pubaccount;// 搜索公众号的JSON数据
    private PublicAccountSearchJsonEntity pubaccountEntity;
    private String stranger;// 搜索陌生人的JSON数据
    private StrangerSearchJsonEntity strangerEntity;
    private String corpuser;// 搜索企业号的JSON数据
    private CorpuserSearchJsonEntity corpEntity;

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        // A null or empty string skips parsing and leaves the earlier entity in place. For
        // example, setting "" after a real value keeps the old parsed object while friend becomes
        // empty.
        if (!TextUtils.isEmpty(friend)) {
            friendEntity = JSON.parseObject(friend, FriendsSearchJsonEntity.class);
        }
        // The string is assigned only after parsing succeeds. If fastjson throws on malformed
        // text, both friend and friendEntity keep their previous values.
        this.friend = friend;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        if (!TextUtils.isEmpty(group)) {
            groupEntity = JSON.parseObject(group, GroupSearchJsonEntity.class);
        }
        this.group = group;
    }

    public String getPubaccount() {
        return pubaccount;
    }

    public void setPubaccount(String pubaccount) {
        if (!TextUtils.isEmpty(pubaccount)) {
            // PublicAccountSearchJsonEntity declares no fields of its own, so this parse yields
            // only what its BaseEntity parent defines.
            pubaccountEntity = JSON.parseObject(pubaccount, PublicAccountSearchJsonEntity.class);
        }
        this.pubaccount = pubaccount;
    }

    public String getStranger() {
        return stranger;
    }

    public void setStranger(String stranger) {
        if (!TextUtils.isEmpty(stranger)) {
            strangerEntity = JSON.parseObject(stranger, StrangerSearchJsonEntity.class);
        }
        this.stranger = stranger;
    }

    public String getCorpuser() {
        return corpuser;
    }

    public void setCorpuser(String corpuser) {
        if (!TextUtils.isEmpty(corpuser)) {
            // Same parse-then-store pattern as the other setters. Here the parsed result goes to
            // corpEntity.
            corpEntity = JSON.parseObject(corpuser, CorpuserSearchJsonEntity.class);
        }
        this.corpuser = corpuser;
    }

    public FriendsSearchJsonEntity getFriendEntity() {
        return friendEntity;
    }

    /**
     * Replaces the parsed entity only. getFriend still returns whatever text was last set.
     */
    public void setFriendEntity(FriendsSearchJsonEntity friendEntity) {
        this.friendEntity = friendEntity;
    }

    public GroupSearchJsonEntity getGroupEntity() {
        return groupEntity;
    }

    public void setGroupEntity(GroupSearchJsonEntity groupEntity) {
        this.groupEntity = groupEntity;
    }

    public PublicAccountSearchJsonEntity getPubaccountEntity() {
        return pubaccountEntity;
    }

    public void setPubaccountEntity(PublicAccountSearchJsonEntity pubaccountEntity) {
        this.pubaccountEntity = pubaccountEntity;
    }

    public StrangerSearchJsonEntity getStrangerEntity() {
        return strangerEntity;
    }

    public void setStrangerEntity(StrangerSearchJsonEntity strangerEntity) {
        this.strangerEntity = strangerEntity;
    }

    public CorpuserSearchJsonEntity getCorpEntity() {
        return corpEntity;
    }

    public void setCorpEntity(CorpuserSearchJsonEntity corpEntity) {
        this.corpEntity = corpEntity;
    }

}
