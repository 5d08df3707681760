/*
 * Builds the friend:set body by hand as text: a friend_set element with one friend child that
 * holds the friend's imid and escaped remark name. The uid header comes from the uid passed in,
 * not from the current account.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.entity.Friend;
import com.baidu.hi.utils.StringUtil;

/**
 * 设置好友命令发送类
 * 
 */
public class FriendSetCommand extends ProtocolCommand {

    /**
     * 当前进行操作的用户id
     */
    private final long uid;
    /**
     * 待操作的好友
     */
    private final Friend friends;


    /**
     * 构造函数
     */
    public FriendSetCommand(long uid, Friend friends) {
        super("friend", "set", "1.0");
        this.uid = uid;
        this.friends = friends;
        // uid is assigned first because addUidAttribute reads it.
        addUidAttribute();
    }

    /**
     * 增加属性uid
     */
    private void addUidAttribute() {
        putHeader("uid", String.valueOf(uid));
    }

    /**
     * 构造content部分
     * 
     * @return String 拼装的好友imid及备注名
     */
    @Override
    protected String buildContent() {

        StringBuilder builder = new StringBuilder();
        builder.append("<friend_set><friend ");
        // A null friend or an imId of 0 gives "<friend_set><friend /></friend_set>". Example: imId
        // 42 with monicker "Bob" gives <friend_set><friend imid="42" monicker="Bob"
        // /></friend_set>.
        if(friends!=null && friends.imId!=0){
            builder.append("imid=\"").append(friends.imId).append("\" ");
            if(friends.monicker !=null && !friends.monicker.isEmpty()){
                // The remark is escaped before it is placed inside quotes; a null or empty remark
                // is sent as monicker="".
                builder.append("monicker=\"").append(StringUtil.escapeXmlWithNewlines(friends.monicker)).append("\" ");
            }else builder.append("monicker=\"\" ");

        }
        builder.append("/></friend_set>");
        return builder.toString();
    }

    public static String getCommandName() {
        return "friend:set";

    }
}
