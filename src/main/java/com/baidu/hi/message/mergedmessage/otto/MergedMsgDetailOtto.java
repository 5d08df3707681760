package com.baidu.hi.message.mergedmessage.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.message.mergedmessage.entity.MergedMessageEntity;

/**
 * A merged message fetched from the server, for the screen that shows it.
 */
public class MergedMsgDetailOtto extends BaseEvent {

    private final MergedMessageEntity mergedMessageEntity;

    public MergedMsgDetailOtto(MergedMessageEntity mergedMessageEntity) {
        this.mergedMessageEntity = mergedMessageEntity;
    }

    public MergedMessageEntity getMergedMessageEntity() {
        return mergedMessageEntity;
    }

    @Override
    public String toString() {
        return "MergedMsgDetailOtto{" + mergedMessageEntity + '}';
    }
}
