package com.baidu.hi.group.card;

/**
 * A member's card in a group: name, phone, email and remark the member set for that group.
 */
public class GroupCard {

    public long gid;

    public long uid;

    public String name;

    public String phone;

    public String email;

    public String remark;

    /** whether the card was loaded for its member */
    public boolean initialized;
}
