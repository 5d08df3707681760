package com.baidu.hi.bean.command;

/**
 * What a verify code is asked for, with the type number the verify request sends.
 */
public enum VerifyCodeType {
    VerifyCodeAddFriend(1),
    VerifyCodeDeleteFriend(2),
    VerifyCodeCreateGroup(3),
    VerifyCodeJoinGroup(4),
    VerifyCodeQuitGroup(5),
    VerifyCodeTransferGroup(6),
    VerifyCodeTmpSession(7),
    VerifyCodeCreateTopic(8),
    VerifyCodeJoinTopic(9);

    private final int value;

    VerifyCodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
