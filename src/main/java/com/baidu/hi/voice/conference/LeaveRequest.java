/*
 * Builds the leave request for a conference. All data goes into parameters, which fillParams sets
 * once from the constructor, and buildBody returns null.
 */
package com.baidu.hi.voice.conference;

/**
 * 客户端发送离开语音群消息
 */
public class LeaveRequest extends BaseMessage {

    /**
     * 类型
     */
    public final int type;

    public final long id;

    public final long cid;

    /**
     * 离开原因
     */
    public final int reason;

    /**
     * 是否保持连接
     */
    private final int keepAliveFlag;

    /**
     * 标记位：离开是用于视频呼叫转接，还是普通离开
     */
    private final String scene;
    /**
     * 会话ID
     */
    private final String sessionId;


    /**
     * 离开语音群请求
     * @param type 类型
     * @param reason 原因
     */
    public LeaveRequest(int type, long id, long cid, String sid,
                        int reason, boolean isTransfer ) {
        super("leave");
        this.type = type;
        this.id = id;
        this.cid = cid;
        this.reason = reason;
        // keepalive is fixed at 0 for every leave request built here.
        this.keepAliveFlag = 0;
        // isTransfer true sends scene "transfer"; false sends "default".
        scene = isTransfer ? "transfer" : "default";
        sessionId = sid;
        // Called last, after every field it reads has been assigned.
        fillParams();
    }

    /**
     * 设置参数
     */
    private void fillParams() {
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        addParam("reason", String.valueOf(reason));
        addParam("keepalive", String.valueOf(keepAliveFlag));
        addParam("scene", scene);
        addParam("sid", sessionId);
    }

    @Override
    protected String buildBody() {
        return null;
    }

    /**
     * @return 离开群组命令
     */
    public static String getLeaveCommand() {
        return getCommand() + ":" + "leave";
    }

    /**
     * @return 离开群组notify命令
     */
    public static String getLeaveNotifyCommand() {
        // Gives the leave command with "_notify" appended.
        return getLeaveCommand() + "_" + "notify";
    }

}
