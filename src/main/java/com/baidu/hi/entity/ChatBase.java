package com.baidu.hi.entity;

/**
 * 城际群聊天基类
 */
public class ChatBase {

    /**
     * 城际群名或主会场话题群名
     */
    public String groupContactKey;

    /**
     * 城际群或主会场话题群的时间
     */
    public long groupContactTime;

    /**
     * 城际群或话题群最近未读数
     */
    public int groupContactUnreadCount;

    /**
     * 城际群或主会场话题群最近阅读时间
     */
    public long groupContactLastRead;

    /**
     * 城际群id
     */
    public long gid;

    /**
     * 最后一条消息的时间
     */
    public long lastUpdate;
    
    /**
     * 表示从后台取到的创建时间
     */
    public long sendTime;
    
    /**
     * 上次的群聊消息阅读时间
     */
    public long lastRead;
}
