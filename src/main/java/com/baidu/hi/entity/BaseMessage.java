package com.baidu.hi.entity;

import com.baidu.hi.BaseEntity;

/**
 * Base of the stored chat messages: which side sent it, whether it was read, and the other party.
 */
public abstract class BaseMessage extends BaseEntity {

    public abstract boolean isReadOrNot();

    public abstract void setReadOrNot(boolean readOrNot);

    public abstract long getOppositeUid();

    public abstract void setOppositeUid(long oppositeUid);
}
