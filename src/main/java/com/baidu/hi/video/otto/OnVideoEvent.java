package com.baidu.hi.video.otto;

import com.baidu.hi.BaseEvent;

/**
 * Bus event for one video message; msgId identifies the video, and eventCode holds one of the
 * EVENT_CODE constants.
 */
public class OnVideoEvent extends BaseEvent {

    /** 视频播放状态变化事件码. */
    public static final int EVENT_CODE_STATE_CHANGE = 0;
    /** 视频下载进度变化事件码. */
    public static final int EVENT_CODE_PROGRESS_CHANGE = 1;
    /** 视频过期事件码. */
    public static final int EVENT_CODE_EXPIRATOIN = 2;
    /** 全屏预览窗口关闭或者切换到另外一个视频事件码. */
    public static final int EVENT_CODE_PREVIEW_CLOSE = 3;
    /** 视频的消息id, 以此可以辨认出是不是同一个视频. */
    public final long msgId;
    /** 视频消息的类型, 私信消息或者是群消息. */
    public final int msgType;
    /** 私信聊天或者是群聊天id. */
    public final long chatId;
    /** 事件码. */
    public final int eventCode;
    /** 事件返回的消息. */
    public String eventMsg;
    /** 当前的下载进度. */
    public float progress;
    /** video文件的path. */
    public String videoPath;
    /** video文件大小. */
    public long videoSize;

    /**
     * video 事件总线事件构造函数.
     * @param chatId 会话id
     * @param msgId 消息id
     * @param msgType 消息类型
     * @param eventCode 事件码
     * @param progress 事件返回进度
     */
    public OnVideoEvent(long chatId,
                        long msgId,
                        int msgType,
                        int eventCode,
                        float progress) {
        // Constructor for progress events: eventMsg stays null, and videoPath and videoSize stay
        // unset until assigned.
        super();
        this.chatId = chatId;
        this.msgId = msgId;
        this.msgType = msgType;
        this.eventCode = eventCode;
        this.progress = progress;
    }

    /**
     * video 事件总线事件构造函数.
     * @param chatId 会话id
     * @param msgId 消息id
     * @param msgType 消息类型
     * @param eventCode 事件码
     * @param eventMsg 事件消息内容
     */
    public OnVideoEvent(long chatId,
                        long msgId,
                        int msgType,
                        int eventCode,
                        String eventMsg) {
        // Constructor for message events: progress stays 0, so listeners should read progress only
        // for EVENT_CODE_PROGRESS_CHANGE.
        super();
        this.chatId = chatId;
        this.msgId = msgId;
        this.msgType = msgType;
        this.eventCode = eventCode;
        this.eventMsg = eventMsg;
    }
}
