/*
 * Carries an invitation into the call held in one slot: the topic, the imids and numbers to
 * invite, and two flags. Both lists are fixed at construction. The imids are copied, and null
 * gives an empty list. The numbers become items through ContactItem.fromPhones, which drops null
 * and blank ones. hasImids and hasPhones report these lists after that step, so ["", " "] gives
 * hasPhones false.
 */
package com.baidu.hi.voice.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Members to invite into the call of a slot: imids and phone numbers, whether the two-party call
 * turns into a multi-party one, and the extra flag.
 */
public class InviteRequest {

    private final int slot;

    private final long topicId;

    private final List<Long> imids;

    private final List<ContactItem> phones;

    private final boolean doubleToMulti;

    private final boolean extraFlag;

    public InviteRequest(int slot, long topicId, List<Long> imids, List<String> phones,
                         boolean doubleToMulti, boolean extraFlag) {
        this.slot = slot;
        this.topicId = topicId;
        // Copying keeps later changes to the caller's list out of this request.
        this.imids = imids != null ? new ArrayList<>(imids) : new ArrayList<Long>();
        this.phones = ContactItem.fromPhones(phones);
        this.doubleToMulti = doubleToMulti;
        this.extraFlag = extraFlag;
    }

    public int getSlot() {
        return slot;
    }

    public long getTopicId() {
        return topicId;
    }

    public List<Long> getImids() {
        return imids;
    }

    public List<ContactItem> getPhones() {
        return phones;
    }

    /**
     * Returns the same list object as getPhones.
     */
    public List<ContactItem> getContactItems() {
        return phones;
    }

    public boolean hasImids() {
        return !imids.isEmpty();
    }

    public boolean hasPhones() {
        return !phones.isEmpty();
    }

    public boolean isDoubleToMulti() {
        return doubleToMulti;
    }

    public boolean isExtraFlag() {
        return extraFlag;
    }
}
