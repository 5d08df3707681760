/*
 * Plain data holder with five public fields and no logic.
 */
package com.baidu.hi.attachment.cache;

public class AttachmentsInfo {
    public long createTime;
    public long sessionId;
    public long fromId;
    public long toId;
    public boolean isRead;
}
