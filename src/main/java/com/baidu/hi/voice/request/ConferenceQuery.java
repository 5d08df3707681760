package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceCall;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-party call to create: the topic (group) it belongs to, the imids and phone numbers to
 * call, and the media and extra flags.
 */
public class ConferenceQuery {

    private final long topicId;

    private final List<Long> imids;

    private final List<ContactItem> phones;

    private final boolean mediaFlag;

    private final boolean extraFlag;

    public ConferenceQuery(long topicId, List<Long> imids, List<String> phones, boolean mediaFlag,
                           boolean extraFlag) {
        this.topicId = topicId;
        this.imids = imids != null ? new ArrayList<>(imids) : new ArrayList<Long>();
        this.phones = ContactItem.fromPhones(phones);
        this.mediaFlag = mediaFlag;
        this.extraFlag = extraFlag;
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
     * The phone numbers as items, for the member counts.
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

    public void clearPhones() {
        phones.clear();
    }

    public boolean isMediaFlag() {
        return mediaFlag;
    }

    public boolean isExtraFlag() {
        return extraFlag;
    }

    /**
     * A call in progress may be replaced only by a query for the same conference.
     */
    public boolean canReplace(ConferenceCall call) {
        return call != null && !call.isDoubleConf() && topicId != 0L && call.getId() == topicId;
    }

    @Override
    public String toString() {
        return "ConferenceQuery{topicId=" + topicId + ", imids=" + imids + ", phones=" + phones + '}';
    }
}
