/*
 * Describes one group hit of the group search, read by fastjson as an element of
 * GroupSearchJsonEntity's items list; each field has a plain getter and setter with no checks.
 */
package com.baidu.hi.search.entity.json;

import com.baidu.hi.BaseEntity;
import java.util.List;

/**
 * One group or topic found by the group search.
 */
public class GroupItemsJsonEntity extends BaseEntity {
    private long gid;
    private String name;
    private String picurl;
    private String picmd5;
    /**
     * The list as read from the answer; null when the key is absent, and no length limit is
     * applied here.
     */
    private List<String> memberName;
    /**
     * 0 when the answer omits the key, which reads the same as an explicit 0.
     */
    private int matchLevel;

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPicmd5() {
        return picmd5;
    }

    public void setPicmd5(String picmd5) {
        this.picmd5 = picmd5;
    }

    public List<String> getMemberName() {
        return memberName;
    }

    public void setMemberName(List<String> memberName) {
        this.memberName = memberName;
    }

    public int getMatchLevel() {
        return matchLevel;
    }

    public void setMatchLevel(int matchLevel) {
        this.matchLevel = matchLevel;
    }
}
