/*
 * Adds list-row data to RecordInfo. Construction computes two values once: a label made of the
 * call class and the formatted begin date, and a participant total used to pick a background
 * color. getName rebuilds the member list on every read before returning the name. The remaining
 * accessors select members by type or read meeting devices from the underlying record.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;
import com.baidu.hi.widget.showcase.ShowcaseDateUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordItem extends RecordInfo {

    /**
     * Set once, so a label such as a time of day is not refreshed when the calendar day changes.
     */
    private String info;
    /**
     * Holds the participant total from computeMemberCount, not an identifier read from the record.
     */
    private long confId;

    /**
     * super builds the members and events first, so conferenceRecord is already set for the two
     * steps below.
     */
    public RecordItem(@NonNull ConferenceRecord record) {
        super(record);
        buildInfo();
        computeMemberCount();
    }

    private void buildInfo() {
        info = getClassLabel(conferenceRecord) + " " + formatDate();
    }

    /**
     * Each list is counted only when it is non-null and non-empty; for example, 3 member ids, 1
     * phone and no rooms give 4.
     */
    private void computeMemberCount() {
        int count = 0;
        if (conferenceRecord.getConfMembers() != null && !conferenceRecord.getConfMembers().isEmpty()) {
            count = count + conferenceRecord.getConfMembers().size();
        }
        if (conferenceRecord.getPhones() != null && !conferenceRecord.getPhones().isEmpty()) {
            count = count + conferenceRecord.getPhones().size();
        }
        if (conferenceRecord.getRoomId() != null && !conferenceRecord.getRoomId().isEmpty()) {
            count = count + conferenceRecord.getRoomId().size();
        }
        confId = count;
    }

    @NonNull
    public ConferenceRecord getRecord() {
        return conferenceRecord;
    }

    /**
     * Every call re-runs the contact lookups and clears and refills the shared members list before
     * the name is returned.
     */
    public String getName() {
        refreshMembers();
        return name;
    }

    public String getInfo() {
        return info;
    }

    /**
     * The total is never negative, so the remainder is 0 to 9; a total of 14 gives 4 and
     * record_call_4, and 9 reaches the default branch.
     */
    public int getBackgroundColor() {
        int color = R.color.record_call_9;
        try {
            switch ((int) (confId % 10)) {
                case 0:
                    color = R.color.record_call_0;
                    break;
                case 1:
                    color = R.color.record_call_1;
                    break;
                case 2:
                    color = R.color.record_call_2;
                    break;
                case 3:
                    color = R.color.record_call_3;
                    break;
                case 4:
                    color = R.color.record_call_4;
                    break;
                case 5:
                    color = R.color.record_call_5;
                    break;
                case 6:
                    color = R.color.record_call_6;
                    break;
                case 7:
                    color = R.color.record_call_7;
                    break;
                case 8:
                    color = R.color.record_call_8;
                    break;
                default:
                    color = R.color.record_call_9;
                    break;
            }
        } catch (Exception e) {
            LogUtil.e("VoipRecord", "getMultiBackgroundColor confId:" + confId, e);
        }
        return color;
    }

    /**
     * Works on the raw member id strings, not on members: for a non-group call it returns the
     * contact for the first id that differs from one's own. A non-numeric id logs the error and
     * returns null without trying later ids.
     */
    @Nullable
    public Friend getFriendEntity() {
        String myId = String.valueOf(AccountUtil.getInstance().getImid());
        if (!isGroupCall()) {
            List<String> confMembers = conferenceRecord.getConfMembers();
            for (int i = 0; i < confMembers.size(); i++) {
                String imid = confMembers.get(i);
                if (!myId.equals(imid)) {
                    try {
                        long id = Long.valueOf(imid);
                        return VoipRecordLogic.getInstance().getContact(id);
                    } catch (Exception e) {
                        LogUtil.e("VoipRecord", "getFriendsId:" + imid, e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @NonNull
    public List<Long> getImids() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            Member member = members.get(i);
            // Only members whose type is 0 contribute an imid.
            if (member.getType() == 0) {
                ids.add(member.getImid());
            }
        }
        return ids;
    }

    @NonNull
    public List<String> getOtherInfos() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            Member member = members.get(i);
            // Types 1 to 3 are collected; refreshMembers gives phone contacts type 2 or 3.
            if (member.getType() == 1 || member.getType() == 2 || member.getType() == 3) {
                ids.add(member.getOtherInfo());
            }
        }
        return ids;
    }

    public boolean hasMeetingDevice() {
        for (Member member : members) {
            // Type 4 is the type refreshMembers gives to meeting devices.
            if (member.getType() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the record's meeting members directly and keeps each entity that passes one of the
     * three device-kind checks.
     */
    @NonNull
    public List<MeetingEntity> getMeetingDevices() {
        List<MeetingEntity> ids = new ArrayList<>();
        if (conferenceRecord != null) {
            List<MeetingEntity> meetingMembers = conferenceRecord.getMeetingMembers();
            if (meetingMembers != null) {
                for (MeetingEntity meetingEntity : meetingMembers) {
                    if (meetingEntity.isHiboxDevice() || meetingEntity.isHiTvDevice() || meetingEntity.isCiscoDevice()) {
                        ids.add(meetingEntity);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Yesterday is tested first and gives a fixed string. A begin time on the same day as now
     * shows hour and minute, one in the same year shows "M-d" (for example "3-5"), and anything
     * older shows "yyyy-M-d".
     */
    private String formatDate() {
        String result;
        if (ShowcaseDateUtils.isYesterday(conferenceRecord.getBeginTime())) {
            result = HiApplication.getInstance().getString(R.string.yestoday);
        } else if (ShowcaseDateUtils.isSameDay(conferenceRecord.getBeginTime(), System.currentTimeMillis())) {
            result = ShowcaseDateUtils.formatHourMinute(conferenceRecord.getBeginTime());
        } else if (ShowcaseDateUtils.isSameYear(conferenceRecord.getBeginTime(), System.currentTimeMillis())) {
            result = ShowcaseDateUtils.formatTime("M-d", conferenceRecord.getBeginTime());
        } else {
            result = ShowcaseDateUtils.formatTime("yyyy-M-d", conferenceRecord.getBeginTime());
        }
        return result;
    }
}
