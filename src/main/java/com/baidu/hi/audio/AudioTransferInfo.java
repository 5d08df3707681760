package com.baidu.hi.audio;

/**
 * 语音传输数据结构
 *
 */
public class AudioTransferInfo {
    // 音频对象
    public AudioObject audioObject;

    // 是否正在上传
    public boolean isUpload;

    // 是否已经完毕
    public boolean isFinish;

    // 上传音频文件对应的URI
    public String filePath;

    // 显示名称
    public String displayName = "";

    // 发送时间
    public long sendTime;

    // 音频文件名字
    public String fileName;

    // 音频文件消息的key
    private long msgKeyOne = 0;

    // 发送者ID
    public long fromId;

    // 群名缓存
    private String groupNameCache = "";

    // 群ID
    private long groupId = 0;

    // 缓存的群名称
    public String groupName;

    // 消息类型
    public int msgType;

    // 会话ID
    public long chatId;
}
