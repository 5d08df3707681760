/*
 * Models a group chat topic: id, names, avatar, owner, limits, read positions and various flags.
 * The display helpers fall back from customName to name to a localized default read through
 * HiApplication.context. joinMemberNames builds a name from TopicMember usernames instead.
 * Seventeen fields travel through a Parcel in a fixed order shared by writeToParcel and
 * readFromParcel. Equality and hashing rest on tid alone.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Topic implements Parcelable {

    public long tid = 0;
    public String name;
    public String head;
    public String customName;
    public String orderName;
    public long ownerId = 0;
    public int visibility = 1;
    public int extraFlag = 0;
    /**
     * Field initializers also run for the Parcel constructor, so values not carried in the Parcel
     * (scheme, priority, unreadFlag and the rest) come back at these defaults.
     */
    public int memberLimit = 100;
    public String remark;
    public String extraInfo;
    public String extraDesc;
    /**
     * isCorpTopic tests this for 3, so the default of 1 counts as not a corporate topic.
     */
    public int scheme = 1;

    public int chatOpt = 0;

    // 已读序列号
    public long msgReadId = 0;
    public long msgReadSubmit = 0;

    public int priority = 0;
    public long lastActive = 0;

    public int unreadFlag = 0;

    public int watermark = 1;

    public int corpId;
    public int topicType;
    public int timestamp;
    public int extraLevel;
    public int extraState;
    public long extraValue;
    public int extraType;

    /**
     * Only the public no-argument constructor creates this list; a Topic rebuilt from a Parcel has
     * memberIds null.
     */
    public List<Long> memberIds;

    /** member count (now_num) */
    public int notifyFlag;

    /** sticky on top (sticky_on_top) */
    public int muteFlag;

    /** show nicknames (show_nicknames) */
    public int pinFlag;

    /** my nickname in the topic (my_nickname) */
    public String description;

    /** my background (my_background) */
    public String announcement;

    /** member number timestamp (member_num_timestamp) */
    public int groupType;

    /** member status timestamp (mem_status_timestamp) */
    public long syncTime;

    /**
     * Android looks for this static field named CREATOR to rebuild Topic objects from a Parcel.
     */
    public static final Creator<Topic> CREATOR = new Creator<Topic>() {

        @Override
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    /**
     * after your custom with data same to writeToParcel (写入顺序和获取顺序一致)
     */
    Topic(Parcel source) {
        readFromParcel(source);
    }

    public Topic() {
        // Starts with an empty member list so callers can add ids without a null check.
        memberIds = new ArrayList<>();
    }

    @Override
    public String toString() {
        // Calls getDisplayName, so printing a topic whose names are blank reads a string resource
        // through HiApplication.context.
        return "Topic[tid=" + tid + ", name=" + getDisplayName() + ", chat_opt=" + chatOpt + ", msgReadId="
                + msgReadId + ", msgReadSbmi=" + msgReadSubmit + ", ownerId=" + ownerId
                + ", remark=" + remark + ", timestamp="
                + timestamp + ", head=" + head + ", orderName=" + orderName + ", watermark="
                + watermark + "]";
    }

    /**
     * StringUtil.isNotBlank skips a null, empty or blank customName and name. Example: customName
     * "  " and name "Team" returns "Team". If both are blank, the localized topic_default_name is
     * returned.
     */
    public String getDisplayName() {
        if (StringUtil.isNotBlank(customName)) {
            return customName;
        } else if (StringUtil.isNotBlank(name)) {
            return name;
        } else {
            return HiApplication.context.getString(R.string.topic_default_name);
        }
    }

    /**
     * Same order as getDisplayName, but ends with "" instead of a resource string, so it needs no
     * application context.
     */
    public String getNameOrEmpty() {
        if (StringUtil.isNotBlank(customName)) {
            return customName;
        } else if (StringUtil.isNotBlank(name)) {
            return name;
        } else {
            return "";
        }
    }

    /**
     * 将群聊中最前面的N个用户名，拼接成一个字符串，作为群聊名
     */
    public static String joinMemberNames(List<TopicMember> acc) {
        // Joins the usernames of up to the first 8 members with non-blank names, using the
        // localized comma resource as separator. Null members and blank names are skipped and do
        // not count toward the 8.
        StringBuilder memberNames = new StringBuilder();
        int namesJoined = 0;
        if (acc != null) {
            for (int i = 0; i < acc.size(); i++) {
                // Once 8 names are joined, the loop breaks instead of scanning the rest of the
                // list.
                if (namesJoined < 8) {
                    TopicMember member = acc.get(i);
                    if (member != null) {
                        String username = member.getUsername();
                        if (StringUtil.isNotBlank(username)) {
                            if (memberNames.length() > 0) {
                                memberNames.append(HiApplication.context.getString(R.string.topic_name_comma));
                            }
                            memberNames.append(username);
                            ++namesJoined;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        String res = memberNames.toString();
        if (StringUtil.isNotBlank(res)) {
            // Any result longer than 30 characters is cut to its first 29; a 35-character join
            // gives 29 characters. A null or empty list, or one without any usable name, yields
            // topic_default_name.
            if (res.length() > 30) {
                res = res.substring(0, 29);
            }
        } else {
            res = HiApplication.context.getString(R.string.topic_default_name);
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Carries exactly these 17 fields. name, scheme, memberIds and the others are not written,
        // so on the reading side name is null and display falls back to customName or the default
        // string.
        dest.writeLong(tid);
        dest.writeString(head);
        dest.writeString(customName);
        dest.writeString(orderName);
        dest.writeLong(ownerId);
        dest.writeInt(visibility);
        dest.writeInt(extraFlag);
        dest.writeInt(memberLimit);
        dest.writeString(remark);
        dest.writeString(extraInfo);
        dest.writeString(extraDesc);
        dest.writeInt(chatOpt);
        dest.writeLong(msgReadId);
        dest.writeLong(msgReadSubmit);
        dest.writeInt(timestamp);
        dest.writeInt(corpId);
        dest.writeInt(watermark);
    }

    private void readFromParcel(Parcel in) {
        tid = in.readLong();
        // Each read must match the type and position of the matching write in writeToParcel; one
        // mismatch misreads every field after it.
        head = in.readString();
        customName = in.readString();
        orderName = in.readString();
        ownerId = in.readLong();
        visibility = in.readInt();
        extraFlag = in.readInt();
        memberLimit = in.readInt();
        remark = in.readString();
        extraInfo = in.readString();
        extraDesc = in.readString();
        chatOpt = in.readInt();
        msgReadId = in.readLong();
        msgReadSubmit = in.readLong();
        timestamp = in.readInt();
        corpId = in.readInt();
        watermark = in.readInt();
    }

    /**
     * 拼接成我们需要的头像文件名，格式为filename;suffix;filetype.
     */
    public String getHeadFileName() {
        // Returns null for a null or blank head. Examples: "abc;x;png" has three ';' parts and
        // becomes "abc.png"; "abc.png" has two '.' parts and is returned as is; "abc" or "a.b.c"
        // get ".jpg" appended.
        String formatHead = null;
        if (StringUtil.isNotBlank(head)) {
            String[] headInfo = head.split(";");

            if (headInfo.length == 3) {
                formatHead = headInfo[0] + "." + headInfo[2];
            } else {
                headInfo = head.split("\\.");
                if (headInfo.length == 2) {
                    formatHead = head;
                } else {
                    formatHead = head + ".jpg";
                }
            }
        }
        return formatHead;
    }

    public boolean isCorpTopic() {
        // True only for scheme 3.
        if (scheme == 3) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Topic topic = (Topic) o;

        // Two topics with the same tid are equal even if every other field differs.
        return tid == topic.tid;

    }

    @Override
    public int hashCode() {
        // Consistent with equals because it depends only on tid. Example: tid 1 gives 32. Ids
        // above the int range wrap when cast.
        return (int) (31 + tid);
    }

    /**
     * The name shown for the topic: its custom name, else its automatic name.
     */
    public String getTitle() {
        // Unlike getDisplayName, this does no blank check and has no default: a whitespace
        // customName is returned as is, and if customName is empty the result is name, which may
        // be null.
        return customName != null && customName.length() > 0 ? customName : name;
    }

    public String getHeadIcon() {
        return head;
    }
}
