/*
 * Holds one participant of a call record: either a friend with an id and avatar, or a stranger,
 * phone contact, phone number or meeting known by a name and an info string. The type fixed at
 * construction decides which fields carry meaning and which branches the dialogs and list rows
 * take for the member.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.NonNull;

import com.baidu.hi.entity.Friend;

public class Member {

    /**
     * These are plain int constants, read through getType and compared with ==. The typed
     * constructor stores any other int unchanged.
     */
    public @interface MemberType {
        // 好友
        int MEMBER = 0;
        // 陌生人
        int STRANGER = 1;
        // 手机联系人
        int PHONE_CONTACT = 2;
        // 手机号码
        int PHONE_NUMBER = 3;
        // 会议
        int MEETING = 4;
    }

    @MemberType
    private final int type;

    /**
     * imid and avatarUrl are not final because the non-friend constructors leave them at 0 and
     * null.
     */
    private long imid;

    private String avatarUrl;

    private final String name;

    private final String otherInfo;

    /**
     * 构造方法:好友
     */
    public Member(@NonNull Friend friend) {
        type = MemberType.MEMBER;
        imid = friend.getImid();
        avatarUrl = friend.headphoto;
        name = friend.getDisplayName();
        // For friends, otherInfo holds the phone, so one getter serves every type.
        otherInfo  = friend.getPhone();
    }

    /**
     * 构造方法:好友
     */
    public Member(final long imid, final String avatarUrl,
                  final String name, final String phone) {
        type = MemberType.MEMBER;
        this.imid = imid;
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.otherInfo = phone;

    }

    /**
     * 构造方法:陌生人
     */
    public Member(final String name, final String stranger) {
        type = MemberType.STRANGER;
        this.name = name;
        this.otherInfo = stranger;
    }

    /**
     * 构造方法:陌生人 手机联系人 手机号码
     */
    public Member(final String name, final String otherInfo, final int type) {
        this.type = type;
        this.name = name;
        this.otherInfo  = otherInfo;
    }

    /**
     * 成员ID
     */
    public long getImid() {
        return imid;
    }

    /**
     * 成员头像
     * @return URL
     */
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * 成员姓名
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * 成员其他信息(电话等)
     * @return 其他信息字段
     */
    public String getOtherInfo() {
        return otherInfo;
    }

    /**
     * 成员类型
     */
    @MemberType
    public int getType() {
        return type;
    }

    /**
     * 是否为电话成员(手机联系人、手机号)
     */
    public boolean isPhoneMember() {
        // Strangers are excluded, so callers that treat them like phone members check STRANGER
        // separately.
        return type == MemberType.PHONE_CONTACT || type == MemberType.PHONE_NUMBER;
    }

}
