package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.ArrayList;
import java.util.List;

/**
 * A call started again from a call record: the topic, the conference (cid and session id) and the
 * members who were in it.
 */
public class JoinRecordRequest {

    private final long topicId;

    private final long cid;

    private final String sid;

    private final List<ConferenceMember> callMembers;

    public JoinRecordRequest(long topicId, long cid, String sid, List<ConferenceMember> callMembers) {
        this.topicId = topicId;
        this.cid = cid;
        this.sid = sid;
        this.callMembers = callMembers != null ? callMembers : new ArrayList<ConferenceMember>();
    }

    public long getTopicId() {
        return topicId;
    }

    public long getCid() {
        return cid;
    }

    public String getSid() {
        return sid;
    }

    public List<ConferenceMember> getCallMembers() {
        return callMembers;
    }

    /**
     * The imids of the members who are not reached by phone.
     */
    public List<Long> getCallerUid() {
        List<Long> imids = new ArrayList<>();
        for (ConferenceMember member : callMembers) {
            if (!member.isPhoneMember()) {
                imids.add(member.imid);
            }
        }
        return imids;
    }

    /**
     * The numbers of the members reached by phone.
     */
    public List<String> getPhones() {
        List<String> phones = new ArrayList<>();
        for (ConferenceMember member : callMembers) {
            if (member.isPhoneMember()) {
                phones.add(member.phoneNumber);
            }
        }
        return phones;
    }
}
