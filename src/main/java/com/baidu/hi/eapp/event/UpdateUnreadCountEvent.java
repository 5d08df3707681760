/*
 * Immutable event with three public final fields, two agent ids and an unread count, all fixed in
 * the constructor; toString prints all three for logging.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

public class UpdateUnreadCountEvent extends BaseEvent {

    public final long appAgentId;

    public final long agentId;

    public final int unreadCount;

    public UpdateUnreadCountEvent(long appAgentId, long agentId, int unreadCount) {
        this.appAgentId = appAgentId;
        this.agentId = agentId;
        this.unreadCount = unreadCount;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UpdateUnreadCountEvent{");
        sb.append("appAgentId=").append(appAgentId);
        sb.append(", agentId=").append(agentId);
        sb.append(", unreadCount=").append(unreadCount);
        sb.append('}');
        return sb.toString();
    }
}
