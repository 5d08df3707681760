/*
 * Holds one system message about a request between two accounts: the request type, the sender and
 * the target, the validation text, the processing status and who finished it, the create, finish
 * and message times, and the display fields. It comes in from JSON, where @JSONField annotations
 * map lowercase keys such as fromuid, basemsgid and vid onto the fields. It moves between Android
 * components as a Parcelable: the Parcel constructor and writeToParcel list the same 25 fields in
 * the same order. compareTo orders messages by their msgTime string read as a number.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;
import com.baidu.hi.utils.CommonUtils;

public class SysMessage extends BaseEntity implements Parcelable, Comparable<SysMessage> {

    /**
     * Used only as the prefix in toString.
     */
    private static final String TAG = "SysMessage";
    /**
     * 版本号
     */
    private int verType;

    /**
     * 请求类型
     */
    @JSONField(name = "reqtype")
    private int reqType;

    /**
     * 申请人账户
     */
    @JSONField(name = "from")
    private String fromAccount;
    /**
     * 申请对象账户
     */
    @JSONField(name = "to")
    private String toAccount;
    /**
     * 是否需要验证
     */
    @JSONField(name = "autovalidate")
    private int autoValidate;

    /**
     * 是否双向好友
     */
    @JSONField(name = "is_bifriends")
    private int isBiFriends;
    /**
     * 处理状态
     */
    private int status;

    /**
     * 申请时间
     */
    @JSONField(name = "createtime")
    private long createTime;

    /**
     * 处理时间
     */
    @JSONField(name = "finishtime")
    private long finishTime;

    /**
     * 消息唯一标识符
     */
    @JSONField(name = "basemsgid")
    private long baseMsgId;
    /**
     * 申请验证信息
     */
    private String message;
    /**
     * 申请人userid
     */
    @JSONField(name = "fromuid")
    private long fromUid;
    /**
     * 发送者昵称
     */
    @JSONField(name = "fromname")
    private String fromName;
    /**
     * 申请对象UID
     * */
    @JSONField(name = "touid")
    private long toUid;

    /**
     * 申请对象姓名
     */
    @JSONField(name = "toname")
    private String toName;

    /**
     * 已完成处理返回结果
     */
    private String finisher;
    /**
     * 序列号
     */
    @JSONField(name = "seqid")
    private int seqId;

    /**
     * 完成处理人UID
     */
    @JSONField(name = "finisheruid")
    private long finisherUid;
    /**
     * 完成处理人昵称
     */
    @JSONField(name = "finishername")
    private String finisherName;

    /**
     * 系统消息唯一标识id
     */
    @JSONField(name = "vid")
    private long id;

    /**
     * 系统消息返回时间
     */
    private String msgTime;

    /**
     * 消息界面展示的类型
     */
    private int displayType = -1;

    /**
     * 消息界面展示是的文字
     */
    private String displayMsg;

    /**
     * Read from and written to the JSON key "pictype". It crosses the Parcel right after
     * finisherName.
     */
    @JSONField(name = "pictype")
    private int picType;

    /**
     * Read from and written to the JSON key "picurl" rather than "picture".
     */
    @JSONField(name = "picurl")
    private String picture;

    /**
     * Fields keep their Java defaults except displayType, which starts at -1.
     */
    public SysMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no names, so
     * adding, removing or reordering a field in only one of the two shifts every later value into
     * the wrong field.
     */
    protected SysMessage(Parcel in) {
        verType = in.readInt();
        // id comes second, right after verType, not in declaration order; writeToParcel also
        // writes it second.
        id = in.readLong();
        reqType = in.readInt();
        fromAccount = in.readString();
        toAccount = in.readString();
        finisher = in.readString();
        seqId = in.readInt();
        autoValidate = in.readInt();
        isBiFriends = in.readInt();
        status = in.readInt();
        createTime = in.readLong();
        finishTime = in.readLong();
        baseMsgId = in.readLong();
        message = in.readString();
        fromUid = in.readLong();
        fromName = in.readString();
        toUid = in.readLong();
        toName = in.readString();
        finisherUid = in.readLong();
        finisherName = in.readString();
        picType = in.readInt();
        picture = in.readString();
        // msgTime travels as a string, so a null value survives the round trip, and compareTo
        // later has to parse it.
        msgTime = in.readString();
        // The written value replaces the -1 default, so a message that was parceled keeps whatever
        // displayType it had.
        displayType = in.readInt();
        displayMsg = in.readString();

    }

    /**
     * Android looks for this static field named CREATOR to rebuild SysMessage objects from a
     * Parcel.
     */
    public static final Creator<SysMessage> CREATOR = new Creator<SysMessage>() {
        @Override
        public SysMessage createFromParcel(Parcel in) {
            return new SysMessage(in);
        }

        @Override
        public SysMessage[] newArray(int size) {
            // Returns an array of nulls of the requested size; the framework fills it.
            return new SysMessage[size];
        }
    };

    public int getVerType() {
        return verType;
    }

    public void setVerType(int verType) {
        this.verType = verType;
    }

    public int getReqType() {
        return reqType;
    }

    public void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getToAccount() {
        return toAccount;
    }

    public void setToAccount(String toAccount) {
        this.toAccount = toAccount;
    }

    public int getAutoValidate() {
        return autoValidate;
    }

    public void setAutoValidate(int autoValidate) {
        this.autoValidate = autoValidate;
    }

    public int getIsBiFriends() {
        return isBiFriends;
    }

    public void setIsBiFriends(int isBiFriends) {
        this.isBiFriends = isBiFriends;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getFromUid() {
        return fromUid;
    }

    public void setFromUid(long fromUid) {
        this.fromUid = fromUid;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public long getToUid() {
        return toUid;
    }

    public void setToUid(long toUid) {
        this.toUid = toUid;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getFinisher() {
        return finisher;
    }

    public void setFinisher(String finisher) {
        this.finisher = finisher;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public long getFinisherUid() {
        return finisherUid;
    }

    public void setFinisherUid(long finisherUid) {
        this.finisherUid = finisherUid;
    }

    public String getFinisherName() {
        return finisherName;
    }

    public void setFinisherName(String finisherName) {
        this.finisherName = finisherName;
    }

    /**
     * Holds the value of the JSON key "vid".
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgTime() {
        return msgTime;
    }

    /**
     * compareTo parses this value as a decimal long, so only set a numeric string on messages that
     * will be sorted.
     */
    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public int getDisplayType() {
        return displayType;
    }

    /**
     * Overrides the -1 default from the no-argument constructor.
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    public int getPicType() {
        return picType;
    }

    public void setPicType(int picType) {
        this.picType = picType;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    @Override
    public String toString() {

        // Puts "SysMessage" in front of whatever BaseEntity's toString produces.
        return TAG + super.toString();
    }

    /**
     * Both msgTime values are parsed as decimal longs. A null or non-numeric msgTime on either
     * message throws NumberFormatException, so only sort messages whose msgTime is set. The other
     * message's time is passed to CommonUtils.compare first and this one's second.
     */
    @Override
    public int compareTo(@NonNull SysMessage sysMessage) {
        long oldTime = Long.parseLong(sysMessage.getMsgTime());
        long newTime = Long.parseLong(getMsgTime());
        return CommonUtils.compare(oldTime, newTime);
    }

    @Override
    public int describeContents() {

        // 0 means the parceled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor: verType, id, reqType,
        // then the rest down to displayMsg. Keep both in step.
        dest.writeInt(verType);
        dest.writeLong(id);
        dest.writeInt(reqType);
        dest.writeString(fromAccount);
        dest.writeString(toAccount);
        dest.writeString(finisher);
        dest.writeInt(seqId);
        dest.writeInt(autoValidate);
        dest.writeInt(isBiFriends);
        dest.writeInt(status);
        dest.writeLong(createTime);
        dest.writeLong(finishTime);
        dest.writeLong(baseMsgId);
        dest.writeString(message);
        dest.writeLong(fromUid);
        dest.writeString(fromName);
        dest.writeLong(toUid);
        dest.writeString(toName);
        dest.writeLong(finisherUid);
        dest.writeString(finisherName);
        dest.writeInt(picType);
        dest.writeString(picture);
        // Written after picture and before displayType, matching the reader.
        dest.writeString(msgTime);
        dest.writeInt(displayType);
        dest.writeString(displayMsg);
    }
}
