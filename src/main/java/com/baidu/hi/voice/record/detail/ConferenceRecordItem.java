/*
 * Wraps one ConferenceRecord as a row of the call-record detail list, caching a display name, a
 * group flag, the formatted begin time and a summary label when it is built. getHeaderText joins a
 * direction prefix, that time and the label. getStatusText walks the record's inherited state
 * checks in a fixed order and returns either a fixed status string or a duration formatted by
 * formatDuration. RecordDetailAdapter reads getName and isGroup to choose a header row or a body
 * row, and calls the two text methods for body rows.
 */
package com.baidu.hi.voice.record.detail;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.voice.record.list.RecordInfo;
import com.baidu.hi.voice.record.logic.ConferenceRecord;
import com.baidu.hi.widget.showcase.ShowcaseDateUtils;

/**
 * 对应音视频通话记录详情中的一条单条记录信息
 */

class ConferenceRecordItem extends RecordInfo {
    private final String name;
    private boolean group;
    private final String time;
    private final String recordSummary;

    ConferenceRecordItem(String name, ConferenceRecord record, boolean group) {
        super(record);
        this.name = name;
        this.group = group;
        this.time = ShowcaseDateUtils.formatHourMinute(record.getBeginTime());
        this.recordSummary = getClassLabel(record);

    }

    String getHeaderText() {
        // The prefix depends only on isCreator and is joined directly to time and summary, with no
        // separators added here.
        String textTip = isCreator() ? HiApplication.context.getString(R.string.void_record_out)
                : HiApplication.context.getString(R.string.void_record_in);
        return textTip + time + recordSummary;
    }

    /**
     * 根据通话详情记录获取对应的显示信息
     * @return 对应的文案信息
     */
    String getStatusText() {
        String tip;
        final boolean selfJoin = hasJoined();
        // An abnormal leave returns here: code 3 gives the rejected text, 1, 2 and 100 the
        // no-response text, 4 a duration from conference begin to last leave, and any other code
        // "--".
        if (hasLeftAbnormally()) {
            switch (getLeaveStatus()) {
                case 3:
                    tip = HiApplication.context.getString(R.string.voip_record_rejected);
                    break;
                case 1:
                case 2:
                case 100:
                    tip = HiApplication.context.getString(R.string.void_record_not_response);
                    break;
                case 4:
                    final long duration = getLastLeaveTime() - conferenceRecord.getBeginTime();
                    tip = formatDuration(duration);
                    break;
                default:
                    tip = "--";
                    break;
            }

            return tip;
        }

        long networkTime =getLastLeaveTime();
        // A last leave time of zero or less counts as absent, so the conference end time is used;
        // e.g. a last leave of 0 and an end of 90000 give 90000.
        long lastleaveTime = networkTime > 0 ? networkTime : conferenceRecord.getEndTime();
        long duration;
        // For the creator the first matching check wins, in this order; only a creator who joined
        // and matched none of them reaches the duration, measured from conference begin.
        if (isCreator()) {
            if(isSystemCall()){
                return "";// 系统通话记录不显示时长
            }

            if (hasSingleEventType()) {
                return HiApplication.context.getString(R.string.voip_record_create_failed);
            }

            if (wasCancelledByCreator()) {
                return HiApplication.context.getString(R.string.voip_record_canceled);
            }

            if (hasOtherRejected()) {
                return HiApplication.context.getString(R.string.double_rejected_caller);
            }

            if (!selfJoin && hasLeftNormally()) {
                return HiApplication.context.getString(R.string.double_rejected_caller);
            }

            if (!selfJoin) {
                return HiApplication.context.getString(R.string.void_record_allnot_response);
            }

            duration = lastleaveTime - conferenceRecord.getBeginTime();
        } else {
            if (!selfJoin && wasRejected()) {
                return HiApplication.context.getString(R.string.voip_record_rejected);
            }
            if (!selfJoin && wasLeft()) {
                return HiApplication.context.getString(R.string.voip_record_rejected);
            }

            if (!selfJoin) {
                return HiApplication.context.getString(R.string.void_record_not_response);
            }

            // A joined participant is timed from a positive join time, otherwise from conference
            // begin, e.g. join 30000 and leave 90000 give 60000 ms.
            long joinTime = getJoinTime();
            if (joinTime > 0) {
                duration = lastleaveTime - joinTime;
            } else {
                duration = lastleaveTime - conferenceRecord.getBeginTime();
            }
        }

        tip = formatDuration(duration);

        return tip;
    }

    /**
     * 根据时长信息构造显示字符串
     * @param duration 显示时长
     * @return 对应时长转换为的显示字符串
     */
    private String formatDuration(long duration) {
        String tip;
        // Integer division drops the milliseconds, and anything under 60 seconds, negatives
        // included, uses the seconds string. E.g. 125000 ms gives minutes 2 and seconds1 5 for the
        // minutes-and-seconds string; 120000 ms gives seconds1 0 and the minutes-only string.
        final long seconds = duration / 1000L;
        if (seconds < 60L) {
            tip = HiApplication.context.getString(R.string.void_record_detail_second, seconds);

        } else {
            int time = (int) seconds;
            int minutes = time / 60;
            int seconds1 = time % 60;
            if (seconds1 == 0) {
                tip = HiApplication.context.getString(R.string.void_record_detail_mintue, minutes);

            } else {
                tip = HiApplication.context.getString(R.string.void_record_detail_passtime, minutes, seconds1);

            }
        }
        return tip;
    }

    @Override
    public String toString() {
        // Group rows are labelled by name, other rows by the raw begin time value.
        return group ? "group:" + name : String.valueOf(conferenceRecord.getBeginTime());
    }

    public String getName() {
        return name;
    }

    public boolean isGroup() {
        return group;
    }
}
