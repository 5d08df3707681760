/*
 * Wraps one conference record for the call history, recording once whether the current account
 * created the call and grouping the stored JSON event log by its "op" value. It also builds a
 * member list and a display name joined with "、". The query methods scan the grouped events to
 * answer how the current user took part (joined, rejected, missed, left), and several of them
 * answer differently for the creator. refreshMembers re-reads account, contact and employee
 * lookups on every call, and subclasses in the package share the members list and name it fills.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存音视频信息的实体类
 *
 */

public class RecordInfo {

    /**
     * Event lists keyed by op string such as "join", "leave", "reject" or "cancel", each in the
     * order of the JSON array; entries with prejoin "1" never appear here.
     */
    private final HashMap<String, List<RecordSummary>> eventsByType;
    /**
     * Fixed at construction by comparing the record's creator string with the current imid written
     * in decimal, so "0123" would not match 123.
     */
    private final boolean creator;
    /**
     * Rebuilt in place by refreshMembers in this order: parsed imid members other than self, then
     * phone members, then meeting devices, then self last for group calls.
     */
    @NonNull
    final List<Member> members = new ArrayList<>();
    /**
     * Display names in the same order as members, separated by "、", for example "A、B、C".
     */
    String name;

    protected ConferenceRecord conferenceRecord;

    /**
     * parseEvents runs before refreshMembers, but neither depends on the other's output; creator
     * must be set first because the event queries read it.
     */
    protected RecordInfo(ConferenceRecord conferenceRecord) {
        this.eventsByType = new HashMap<>();
        this.conferenceRecord = conferenceRecord;
        String myId = String.valueOf(AccountUtil.getInstance().getImid());
        creator = conferenceRecord.getConfCreator().equals(myId);
        parseEvents(conferenceRecord);
        refreshMembers();
    }

    /**
     * 填充成员列表
     */
    void refreshMembers() {
        List<String> confMembers = conferenceRecord.getConfMembers();
        // Cleared first because RecordItem.getName calls this again on every read; without it
        // members would pile up as duplicates.
        members.clear();
        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 0; i < confMembers.size(); i++) {
            try {
                // An id that does not parse is logged and skipped, so it adds neither a member nor
                // a name.
                long id = Long.parseLong(confMembers.get(i));
                if (id == AccountUtil.getInstance().getImid()) {
                    //过滤掉自己
                    continue;
                }
                Friend friend = VoipRecordLogic.getInstance().getContact(id);
                Member m;
                if (friend != null) {
                    // When the friend has no employee name, the corp is authed and the cache holds
                    // no named employee, a query is started but not awaited; this pass still uses
                    // the friend as it is.
                    if (TextUtils.isEmpty(friend.employeeName) && CorpLogic.getInstance().isCurrentCorpAuthed()) {
                        EmployeeEntity employee = EmployeeCache.getInstance().getEmployee(id);
                        if (employee == null || TextUtils.isEmpty(employee.getName())) {
                            EmployeeLogic.getInstance().queryEmployee(id);
                        }
                    }
                    m = new Member(friend);
                } else {
                    // No contact found: the member is built from the numeric id alone.
                    m = new Member(id, "", String.valueOf(id), "");
                }
                members.add(m);
                String name = m.getName();
                // A separator goes before every name except the first.
                if (nameBuilder.length() != 0) {
                    nameBuilder.append("、");
                }
                nameBuilder.append(name);

            } catch (NumberFormatException e) {
                LogUtil.e("VoipRecord", "processRecord id error", e);
            }
        }

        if (conferenceRecord.getPhones() != null && !conferenceRecord.getPhones().isEmpty()) {
            List<String> phones = conferenceRecord.getPhones();
            for (String phone : phones) {
                Contact contact = PhoneContactLogic.getInstance().findContactWithFallback(phone);
                Member m;
                if (nameBuilder.length() > 0) {
                    nameBuilder.append("、");
                }
                if (contact != null) {
                    // A blank contact name falls back to the contact's first cellphone, which is
                    // also stored as the member's number.
                    String name = StringUtil.isNotBlank(contact.getName()) ? contact.getName() : contact.getCellphone()[0];
                    // Contact type 2 gives member type 2; any other contact type gives type 3.
                    if (contact.getType() == 2) {
                        m = new Member(name, contact.getCellphone()[0], 2);
                    } else {
                        m = new Member(name, contact.getCellphone()[0], 3);
                    }
                    nameBuilder.append(name);
                } else {
                    // An unmatched phone uses the raw number both as the shown name and as the
                    // member value.
                    m = new Member(phone, phone);
                    nameBuilder.append(phone);
                }
                members.add(m);
            }
        }
        List<MeetingEntity> meetingDevices = conferenceRecord.getMeetingDeviceExceptHibox();
        if (!meetingDevices.isEmpty()) {
            for (MeetingEntity meeting : meetingDevices) {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append("、");
                }
                // Meeting devices become type 4 members carrying the display name and the room id.
                Member m = new Member(meeting.getDisplayName(), meeting.getRoomIdXp(), 4);
                nameBuilder.append(meeting.getDisplayName());
                members.add(m);
            }
        }

        //补充自己到多人通话里
        if (isGroupCall()) {
            long imid = AccountUtil.getInstance().getNowUser().imid;
            Friend selfFriend = VoipRecordLogic.getInstance().getContact(imid);
            Member selfFake;
            if (selfFriend != null) {
                selfFake = new Member(selfFriend);
            } else {
                selfFake = new Member(imid, "", String.valueOf(imid), "");
            }

            if (nameBuilder.length() > 0) {
                nameBuilder.append("、");
            }
            nameBuilder.append(selfFake.getName());
            members.add(selfFake);
        }

        this.name = nameBuilder.toString();
    }

    public boolean isGroupCall() {
        // getOtherMembers excludes self, so the answer is the same before and after self is
        // appended. A one-to-one call with a single other member gives false, as does any confType
        // other than 0.
        return conferenceRecord.getConfType() == 0 && getOtherMembers().size() > 1;
    }

    public boolean isCreator() {
        return creator;
    }

    /**
     * Maps confClass -1 to system, 1 to video and 0 to voip; any other value gets the unknown
     * label.
     */
    protected String getClassLabel(ConferenceRecord record) {
        switch (record.getConfClass()) {
            case -1:
                return HiApplication.context.getString(R.string.voip_record_class_system);
            case 1:
                return HiApplication.context.getString(R.string.voip_record_class_video);
            case 0:
                return HiApplication.context.getString(R.string.voip_record_class_voip);
            default:
                return HiApplication.context.getString(R.string.voip_record_class_unknown);
        }
    }

    /**
     * 解析存储的通话事件记录
     */
    private void parseEvents(ConferenceRecord record) {
        String items = record.getRecords();
        // A null or blank log leaves the event map empty, so every event query falls back to its
        // default.
        if (!StringUtil.hasNonBlankText(items)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(items);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // "op" and "uid" are required; if one is missing, the JSONException ends the loop
                // and keeps only the entries parsed before it.
                String op = item.getString("op");
                String uidStr = item.getString("uid");
                // A missing reason or status becomes Integer.MIN_VALUE, which matches none of the
                // reason codes the queries test for.
                int reason = item.optInt("reason", Integer.MIN_VALUE);
                String prejoin = item.optString("prejoin", null);
                long time = item.optLong("time", 0);
                boolean mock = item.optBoolean("mock", false);
                if ("1".equals(prejoin)) {
                    continue;
                }
                int status = item.optInt("status", Integer.MIN_VALUE);
                RecordSummary event = new RecordSummary(op, uidStr, reason, time, mock, status, prejoin);
                List<RecordSummary> events = eventsByType.get(op);
                if (events == null) {
                    events = new ArrayList<>();
                    eventsByType.put(op, events);
                }
                events.add(event);
            }
        } catch (JSONException e) {
            LogUtil.e("RecordVisable", "processEvent", e);
        }

    }

    /**
     * Returns the time of the first self "join" in log order; returns 0 if there is none or it has
     * no time.
     */
    protected long getJoinTime() {
        List<RecordSummary> joins = eventsByType.get("join");
        if (joins != null) {
            for (RecordSummary summary : joins) {
                if (summary.isSelf()) {
                    return summary.getTime();
                }
            }
        }

        return 0;
    }

    /**
     * Scans backwards, so it returns the most recent self "leave" with reason 15, or 0.
     */
    protected long getLastLeaveTime() {
        List<RecordSummary> leaves = eventsByType.get("leave");
        if (leaves != null) {
            for (int i = leaves.size() - 1; i >= 0; i--) {
                RecordSummary summary = leaves.get(i);
                if (summary.isSelf() && summary.getReason() == 15) {
                    return summary.getTime();
                }
            }
        }
        return 0;
    }

    /**
     * For the creator, a join by anyone counts; other users count only their own join.
     */
    protected boolean hasJoined() {
        if (isCreator()) {
            List<RecordSummary> joins = eventsByType.get("join");
            if (joins != null && joins.size() > 0) {
                return true;
            }
            return false;
        } else {
            List<RecordSummary> joins = eventsByType.get("join");
            if (joins != null) {
                for (RecordSummary summary : joins) {
                    if (summary.isSelf()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Only non-creators can get true, and only from a self reject with reason 1.
     */
    protected boolean wasRejected() {
        if (isCreator()) {
            return false;
        }
        List<RecordSummary> rejects = eventsByType.get("reject");
        if (rejects != null) {
            for (RecordSummary summary : rejects) {
                if (summary.isSelf() && summary.getReason() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same rule as wasRejected, but applied to "leave" events.
     */
    protected boolean wasLeft() {
        if (isCreator()) {
            return false;
        }
        List<RecordSummary> rejects = eventsByType.get("leave");
        if (rejects != null) {
            for (RecordSummary summary : rejects) {
                if (summary.isSelf() && summary.getReason() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies only to a creator in a non-group call: true at the first reject by someone else
     * whose reason is not 4.
     */
    protected boolean hasOtherRejected() {
        if (isCreator() && !isGroupCall()) {
            List<RecordSummary> rejects = eventsByType.get("reject");
            if (rejects != null) {
                for (RecordSummary summary : rejects) {
                    if (summary.isSelf() || summary.getReason() == 4) {
                        continue;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies only to a creator in a non-group call: true when another participant left with
     * reason 1.
     */
    protected boolean hasLeftNormally() {
        if (isCreator() && !isGroupCall()) {
            List<RecordSummary> leaves = eventsByType.get("leave");
            if (leaves != null) {
                for (RecordSummary summary : leaves) {
                    if (summary.isSelf() || summary.getReason() != 1) {
                        continue;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for a creator whose log holds exactly one distinct op, for example a log made only of
     * "cancel" entries.
     */
    protected boolean hasSingleEventType() {
        return isCreator() && eventsByType.size() == 1;
    }

    protected boolean isSystemCall() {
        return hasSingleEventType() && conferenceRecord.getConfClass() == -1;
    }

    /**
     * Matches a self "leave" that is marked as group and has reason 15, for creators and
     * non-creators alike.
     */
    protected boolean hasLeftAbnormally() {
        List<RecordSummary> leaves = eventsByType.get("leave");
        if (leaves != null) {
            for (RecordSummary summary : leaves) {
                if (summary.isSelf() && summary.isGroup() && summary.getReason() == 15) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the status of the first such group leave, or Integer.MIN_VALUE when there is none or
     * it had no status.
     */
    protected int getLeaveStatus() {
        List<RecordSummary> leaves = eventsByType.get("leave");
        if (leaves != null) {
            for (RecordSummary summary : leaves) {
                if (summary.isSelf() && summary.isGroup() && summary.getReason() == 15) {
                    return summary.getStatus();
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Any self join means not missed. Otherwise the first self event found decides: a reject with
     * reason 4 or a non-group leave with reason 15 gives true, and any other self event gives
     * false. If there are no self events at all, the result is true; for example, a log holding
     * only other people's joins counts as missed.
     */
    public boolean wasMissed() {
        List<RecordSummary> joins = eventsByType.get("join");
        if (joins != null) {
            for (RecordSummary i : joins) {
                if (i.isSelf()) {
                    return false;
                }
            }
        }
        //自己没有join时，看一下是否有reject或leave
        for (List<RecordSummary> li : eventsByType.values()) {
            for (RecordSummary i : li) {
                if (i.isSelf() && "reject".equals(i.getTitle()) && i.getReason() == 4) {
                    return true;
                }
                if (i.isSelf() && !i.isGroup() && "leave".equals(i.getTitle()) && i.getReason() == 15) {
                    return true;
                }
                if (i.isSelf()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the first "cancel" entry is examined, and it counts only for the creator when its
     * reason is 1.
     */
    protected boolean wasCancelledByCreator() {
        if (isCreator()) {
            List<RecordSummary> cancels = eventsByType.get("cancel");
            if (cancels != null && cancels.size() > 0) {
                RecordSummary first = cancels.get(0);
                return first.getReason() == 1;
            }
        }
        return false;
    }


    @Nullable
    public Member getFirstOtherMember() {
        // A group call has no single peer, so it gets null; otherwise the result is the first
        // member that is not self, or null if there is none.
        if (isGroupCall()) {
            return null;
        }
        for (int i = 0; i < members.size(); i++) {
            Member member = members.get(i);
            if (!isSelf(member)) {
                return member;
            }
        }
        return null;
    }

    private boolean isSelf(Member member) {
        long myImid = AccountUtil.getInstance().getImid();
        return member.getImid() == myImid;
    }

    @NonNull
    public List<Member> getMembers() {
        // Returns the internal list itself, so callers see later refreshes and any changes they
        // make affect this record.
        return members;
    }

    public List<Member> getMembersSelfFirst() {
        List<Member> result = new ArrayList<>();
        for (Member m : members) {
            if (isSelf(m)) {
                // Self is moved to index 0 while the others keep their relative order.
                result.add(0, m);
            } else {
                result.add(m);
            }
        }
        return result;
    }

    public List<Member> getOtherMembers() {
        // Returns a new list, so filtering never changes members.
        List<Member> result = new ArrayList<>();
        for (Member m : members) {
            if (!isSelf(m)) {
                result.add(m);
            }
        }
        return result;
    }

}
