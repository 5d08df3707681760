/*
 * Holds one chat group's data as plain public fields and moves it between Android components
 * through a Parcel. The display helpers choose a name by preferring remark over groupName. The
 * head helpers turn the raw head string into an image file name under one shared rule: a
 * three-part semicolon form becomes first.third, a name with exactly one dot stays as it is, and
 * anything else gains .jpg. writeToParcel and readFromParcel share a fixed field order, and
 * CREATOR rebuilds instances through the package-private Parcel constructor. Only part of the
 * state travels; any field left out comes back at its initializer value.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.utils.StringUtil;

import java.util.List;

/**
 * group record.
 */
public class Group implements Parcelable {

    /**
     * gid.
     */
    public long gid;

    /**
     * group name.
     */
    public String groupName;

    /**
     * 群聊天状态.
     */
    @SuppressWarnings("unused")
    public int chatOpt = 0;

    /**
     * 希望返回的消息页数.
     */
    @SuppressWarnings("unused")
    public int msgObtainPages = -1;

    /**
     * 期望返回的消息数据的起始消息Index.
     */
    @SuppressWarnings("unused")
    public int msgObtainIndex = 0;

    /**
     * 未读消息的起始id.
     */
    @SuppressWarnings("unused")
    public long msgReadId = 0;

    /**
     * 未读消息结束的id.
     */
    @SuppressWarnings("unused")
    public long msgReadSbmi = 0;

    /**
     * 群主uuid.
     */
    public long ownerId;

    /**
     * remark.
     */
    public String remark;

    /**
     * group bulletin.
     */
    public String bulletin;

    /**
     * 群描述.
     */
    public String desc;

    /**
     * 静默加入 1：静默 0：非静默.
     */
    private int quietJoin;

    /**
     * 静默退出或者是被踢 1：静默  0：非静默.
     */
    private int quietQuit;

    /**
     * group tag.
     */
    public String tag;

    public int timestamp;

    public int memberTimestamp;

    public long contactsTimestamp;

    public int friendlyLevel;

    public int ban;

    public String head;

    public int scheme = 1;

    public String orderName;

    /**
     * Neither id list is written to the Parcel, so a Group rebuilt through CREATOR has both lists
     * null.
     */
    public List<Long> menagerIdList;

    public List<Long> memberIdList;

    public int class1;

    public int class2;

    public long cardTimestamp;

    public int corpId;

    public int watermark = 1;

    /**
     * 备用属性.
     */
    public int extraFlag = 0;

    /**
     * 群默认构造函数.
     */
    public Group() {

    }

    /**
     * 群构造函数.
     *
     * @param in
     */
    Group(Parcel in) {
        // Fields not read here keep their declared initializers, for example msgObtainPages stays
        // -1 and cardTimestamp stays 0.
        readFromParcel(in);
    }

    /**
     * 获取群名称.
     * @return String 群名称，优先显示群备注
     */
    public String getDisplayName() {
        // Falls through two checks: remark wins when StringUtil.isNotBlank accepts it, then
        // groupName, and the placeholder "--" is used when neither passes, so the result is never
        // null.
        return StringUtil.isNotBlank(remark)
                ? remark
                : StringUtil.isNotBlank(groupName)
                ? groupName
                : "--";
    }

    /**
     * 获取关联群名称.
     *
     * @param displayRemark 备注
     * @param defaultGroupName 群名
     * @return String 优先取备注名称
     */
    public static String getDisplayName(String displayRemark, String defaultGroupName) {
        // Unlike the instance method there is no placeholder here: when the remark is rejected,
        // defaultGroupName is returned as given, even if it is null or blank.
        return StringUtil.isNotBlank(displayRemark) ? displayRemark : defaultGroupName;
    }

    /**
     * 解析群头像.
     * @return String 群头像名称
     */
    /**
     * The cache key of a group's head image.
     */
    public static String getGroupKey(long gid) {
        // For example, gid 42 yields "group_42".
        return "group_" + gid;
    }

    public String getHeadFileName() {
        // Returns an empty string rather than null when head is blank, which differs from
        // normalizeHeadName.
        String headFileName = "";
        if (StringUtil.isNotBlank(head)) {
            String[] items = head.split(";");
            if (items.length == 3) {
                // Example: head "abc;x;png" splits into three items and gives "abc.png"; the
                // middle item is dropped.
                headFileName = items[0] + "." + items[2];
            } else if (head.split("\\.").length == 2) {
                // A head such as "abc.png" splits on the literal dot into exactly two parts and is
                // kept unchanged; "a.b.png" has three parts and would fall through to the .jpg
                // branch.
                headFileName = head;
            } else {
                headFileName = head + ".jpg";
            }
        }
        return headFileName;
    }

    /**
     * 获取群头像文件分组.
     *
     * @return 文件名称分组（文件名称？.类型后缀）
     */
    public String[] getHeadFileParts() {
        // Stays null for a blank head, so callers must check for null before indexing.
        String[] fileParts = null;
        if (StringUtil.isNotBlank(head)) {
            fileParts = new String[2];
            String[] items = head.split(";");
            if (items.length == 3) {
                // Example: "abc;x;png" gives ["abc", "png"].
                fileParts[0] = items[0];
                fileParts[1] = items[2];
            } else {
                items = head.split("\\.");
                if (items.length == 2) {
                    // The split array itself is returned here, so "abc.png" gives ["abc", "png"].
                    fileParts = items;
                } else {
                    // In this branch the second element is ".jpg" with its leading dot, unlike the
                    // other two branches.
                    fileParts[0] = head;
                    fileParts[1] = ".jpg";
                }
            }
        }
        return fileParts;
    }

    /** Group head url, as the image loader takes it: the normalized head file name. */
    public static String getHeadUrl(String head) {
        // Delegates directly, so the URL is the normalized name and null for a blank head.
        return normalizeHeadName(head);
    }

    /**
     * The head key (file name) at [0] and the head URL at [1]; null when the group has no head.
     */
    public String[] getHeadInfo() {
        if (StringUtil.isNotBlank(head)) {
            // Both elements come from the same splitting rules, so for any head that passes the
            // check they are equal strings.
            return new String[]{getHeadFileName(), getHeadUrl(head)};
        }
        return null;
    }

    /**
     * 格式化群头像.
     *
     * @param portraitName 群头像（名称;文件名称？.类型后缀）
     * @return String 格式化之后的（文件名称）
     */
    public static String normalizeHeadName(String portraitName) {
        // This follows the same three cases as getHeadFileName but returns null instead of "" for
        // a blank input; for example, "pic" becomes "pic.jpg".
        if (StringUtil.isNotBlank(portraitName)) {
            String[] items = portraitName.split(";");
            if (items.length == 3) {
                portraitName = items[0] + "." + items[2];
            } else if (portraitName.split("\\.").length != 2) {
                portraitName = portraitName + ".jpg";
            }
        } else {
            portraitName = null;
        }
        return portraitName;
    }

    /**
     * 设置群入群提示.
     *
     * @param quietJoin 1：静默 0：非静默
     */
    public void setQuietJoin(int quietJoin) {
        this.quietJoin = quietJoin;
    }

    /**
     * 设置群退群提示.
     *
     * @param quietQuit 1：静默 0：非静默
     */
    public void setQuietQuit(int quietQuit) {
        this.quietQuit = quietQuit;
    }

    /**
     * 判断是否是静默退出.
     *
     * @return true：静默 false：非静默
     */
    public boolean isQuietQuit() {
        // Only the exact value 1 counts as quiet; 0, 2 or any other value reads as not quiet.
        return quietQuit == 1;
    }

    /**
     * 获取是否是静默加入.
     *
     * @return 0：非静默 1：静默
     */
    public int getQuietJoin() {
        return quietJoin;
    }

    /**
     * 获取是否是静默退出.
     *
     * @return 0：非静默 1：静默
     */
    public int getQuietQuit() {
        return quietQuit;
    }

    /**
     * 群是否是第三方scheme (scheme == 3).
     */
    public boolean isThirdScheme() {
        return scheme == 3;
    }

    @Override
    public String toString() {
        return "Group{" +
                "gid=" + gid +
                ", groupName='" + groupName + '\'' +
                ", chatOpt=" + chatOpt +
                ", msgObtainPages=" + msgObtainPages +
                ", msgObtainIndex=" + msgObtainIndex +
                ", msgReadId=" + msgReadId +
                ", msgReadSbmi=" + msgReadSbmi +
                ", ownerId=" + ownerId +
                ", remark='" + remark + '\'' +
                ", bulletin='" + bulletin + '\'' +
                ", desc='" + desc + '\'' +
                ", tag='" + tag + '\'' +
                ", timestamp=" + timestamp +
                ", member_timestamp=" + memberTimestamp +
                ", contacts_timestamp=" + contactsTimestamp +
                ", friendlyLevel=" + friendlyLevel +
                ", ban=" + ban +
                ", head='" + head + '\'' +
                ", scheme=" + scheme +
                ", orderName='" + orderName + '\'' +
                ", menagerIdList=" + menagerIdList + 
                ", memberIdList=" + memberIdList +
                ", class1=" + class1 +
                ", class2=" + class2 +
                ", cardTimestamp=" + cardTimestamp +
                ", corpId=" + corpId +
                ", quietJoin=" + quietJoin +
                ", quietQuit=" + quietQuit +
                ", watermark=" + watermark +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match readFromParcel field for field, because a Parcel carries
        // values without names. Adding or moving a field on only one side shifts every later read.
        out.writeLong(gid);
        out.writeString(groupName);
        out.writeInt(chatOpt);
        out.writeLong(ownerId);
        out.writeString(remark);
        out.writeString(bulletin);
        out.writeString(desc);
        out.writeString(tag);
        out.writeInt(timestamp);
        out.writeInt(friendlyLevel);
        out.writeInt(ban);
        out.writeString(head);
        out.writeInt(scheme);
        out.writeString(orderName);
        out.writeInt(class1);
        out.writeInt(class2);
        out.writeInt(memberTimestamp);
        out.writeLong(contactsTimestamp);
        out.writeInt(corpId);
        out.writeInt(quietJoin);
        out.writeInt(quietQuit);
        out.writeInt(watermark);
        out.writeInt(extraFlag);
    }

    public static final Parcelable.Creator<Group> CREATOR =
            new Parcelable.Creator<Group>() {
                @Override
                public Group createFromParcel(Parcel in) {
                    return new Group(in);
                }

                @Override
                public Group[] newArray(int size) {
                    return new Group[size];
                }
            };

    /**
     * The read order mirrors writeToParcel exactly, so any change here needs the matching change
     * there.
     */
    private void readFromParcel(Parcel in) {
        this.gid = in.readLong();
        this.groupName = in.readString();
        this.chatOpt = in.readInt();
        this.ownerId = in.readLong();
        this.remark = in.readString();
        this.bulletin = in.readString();
        this.desc = in.readString();
        this.tag = in.readString();
        this.timestamp = in.readInt();
        this.friendlyLevel = in.readInt();
        this.ban = in.readInt();
        this.head = in.readString();
        this.scheme = in.readInt();
        this.orderName = in.readString();
        this.class1 = in.readInt();
        this.class2 = in.readInt();
        this.memberTimestamp = in.readInt();
        this.contactsTimestamp = in.readLong();
        this.corpId = in.readInt();
        this.quietJoin = in.readInt();
        this.quietQuit = in.readInt();
        this.watermark = in.readInt();
        this.extraFlag = in.readInt();
    }
}
