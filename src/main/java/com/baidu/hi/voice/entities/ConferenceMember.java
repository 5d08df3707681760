package com.baidu.hi.voice.entities;

import android.support.annotation.IntDef;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A member of a call or conference, as the conference messages describe it: who it is (imid, lid,
 * names, corp, phone numbers), its leg state ("state" in the member lists), its conference status
 * ("status": 0/100 offline, 1 called, 3 rejected, 4 in the conference, 1000 add cancelled) and
 * mute type, and the reasons and texts that the server gave for it.
 */
public class ConferenceMember {

    /**
     * 0: microphone on (self), 1: muted by the manager, 2: microphone off (self),
     * 100: unmuted by the manager.
     */
    @IntDef({0, 1, 2, 100})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MuteType {
    }

    /** Client ability flag: the member's client can't be muted by the manager. */
    public static final int ABILITY_NO_MUTE = 1;

    /** Client ability flag: the member's client can't have its invitation cancelled. */
    public static final int ABILITY_NO_CANCEL_ADD = 2;

    /** Client ability flag: the member can't be called again from its avatar. */
    public static final int ABILITY_NO_RECALL = 4;

    public long imid;
    public String lid;
    public String nickname;
    public String scene;
    /** -1 when the member isn't reached by phone */
    public int phoneType = -1;
    public String phoneNumber;
    public String version;
    public String name;
    public String showName;
    public String baiduId;
    public long corpId;
    public String corpName;
    public String mobile;
    public String tel;
    public String avatar;
    public String bindPhoneNumber;
    public String directTalkInfo;
    public String inviteType;
    public String manage;
    public String role;
    public String originalPhone;
    public String plat;
    public String position;
    public boolean speaking;

    /** The id a create answer's first member gives (CallProtocolChannel), kept apart from imid. */
    private long uid;
    private int mute;
    private boolean pstnDisabled;
    private int pstnFlag;
    private int abilities;
    private boolean owner;
    private int state;
    private int status;
    private int cancelReason;
    private int hangupReason;
    private int rejectReason;
    private int rejectCode;
    private int statusCode;
    private int leaveReason;
    private int zombieReason;
    private int disposeType;
    private int resultCode;
    private int type;
    private int taskId;
    private int callType;
    private int clientType;
    private int mediaFlag;
    private int mediaType;
    private int networkType;
    private int networkDelay;
    private long updateTime;
    private long inviteTime;
    private boolean ringReceived;
    private boolean desktopOnline;
    private boolean ready;
    private String hostName;
    private String hostAvatar;
    private String chineseTip;
    private String englishTip;
    private String chineseTts;
    private String englishTts;
    private String noticeZh;
    private String noticeEn;

    /**
     * Types 1 and 2 keep the microphone closed; 0 and 100 open it.
     */
    public static boolean isMuted(@MuteType int muteType) {
        return muteType == 1 || muteType == 2;
    }

    /**
     * Only the user's own muting (type 2) counts in the mute statistics.
     */
    public static boolean shouldCountMute(@MuteType int muteType) {
        return muteType == 2;
    }

    public boolean isMuted() {
        return isMuted(mute);
    }

    @MuteType
    public int getMute() {
        return mute;
    }

    public void setMute(@MuteType int mute) {
        this.mute = mute;
    }

    public long getImid() {
        return imid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    /**
     * The name to show: the display name, else the real name, else the nickname, else the phone
     * number, else the imid.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(showName)) {
            return showName;
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        return String.valueOf(imid);
    }

    /**
     * A member reached by phone carries a phone type and a number.
     */
    public boolean isPhoneMember() {
        return phoneType >= 0 && !TextUtils.isEmpty(phoneNumber);
    }

    public boolean isPhoneUser() {
        return isPhoneMember();
    }

    /**
     * A member on the app's own client (not reached by phone).
     */
    public boolean isHiClient() {
        return !isPhoneMember();
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isJoined() {
        return status == 4;
    }

    public boolean isInCall() {
        return status == 1 || status == 4;
    }

    public boolean isRinging() {
        return state == 1;
    }

    public boolean isDisconnected() {
        return status == 0 || status == 100;
    }

    public boolean isInvalid() {
        return imid <= 0 && TextUtils.isEmpty(phoneNumber);
    }

    public boolean isTransferred() {
        return "transfer_invitee".equals(inviteType) || "transfer_invitee".equals(role);
    }

    public boolean hasAudio() {
        return status == 4;
    }

    public void setAbilities(int abilities) {
        this.abilities = abilities;
    }

    public int getAbilities() {
        return abilities;
    }

    public boolean isMuteUnsupported() {
        return (abilities & ABILITY_NO_MUTE) != 0;
    }

    public boolean isCancelAddUnsupported() {
        return (abilities & ABILITY_NO_CANCEL_ADD) != 0;
    }

    public boolean isRecallDisabled() {
        return (abilities & ABILITY_NO_RECALL) != 0;
    }

    /**
     * Puts the leg back to its start: no state, no ring receipt, not ready.
     */
    public void resetState() {
        state = 0;
        ringReceived = false;
        ready = false;
    }

    /**
     * A copy of who the member is, without the leg state, for the ring receipt.
     */
    public ConferenceMember copyForReceipt() {
        ConferenceMember copy = new ConferenceMember();
        copy.imid = imid;
        copy.lid = lid;
        copy.nickname = nickname;
        copy.name = name;
        copy.showName = showName;
        copy.baiduId = baiduId;
        copy.corpId = corpId;
        copy.corpName = corpName;
        copy.mobile = mobile;
        copy.tel = tel;
        copy.avatar = avatar;
        copy.phoneType = phoneType;
        copy.phoneNumber = phoneNumber;
        copy.originalPhone = originalPhone;
        copy.version = version;
        copy.scene = scene;
        copy.plat = plat;
        return copy;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The status that a notice sets (4 joined, 6 left, 1000 add cancelled): the same value as
     * getStatus, which the grid draws.
     */
    public int getCommand() {
        return status;
    }

    public void setCommand(int command) {
        this.status = command;
    }

    public int getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(int cancelReason) {
        this.cancelReason = cancelReason;
    }

    public int getHangupReason() {
        return hangupReason;
    }

    public void setHangupReason(int hangupReason) {
        this.hangupReason = hangupReason;
    }

    public int getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(int rejectReason) {
        this.rejectReason = rejectReason;
    }

    public int getRejectCode() {
        return rejectCode;
    }

    public void setRejectCode(int rejectCode) {
        this.rejectCode = rejectCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getLeaveReason() {
        return leaveReason;
    }

    public void setLeaveReason(int leaveReason) {
        this.leaveReason = leaveReason;
    }

    public int getZombieReason() {
        return zombieReason;
    }

    public void setZombieReason(int zombieReason) {
        this.zombieReason = zombieReason;
    }

    public int getDisposeType() {
        return disposeType;
    }

    public void setDisposeType(int disposeType) {
        this.disposeType = disposeType;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public int getMediaFlag() {
        return mediaFlag;
    }

    public void setMediaFlag(int mediaFlag) {
        this.mediaFlag = mediaFlag;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getNetworkDelay() {
        return networkDelay;
    }

    public void setNetworkDelay(int networkDelay) {
        this.networkDelay = networkDelay;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getInviteTime() {
        return inviteTime;
    }

    public void setInviteTime(long inviteTime) {
        this.inviteTime = inviteTime;
    }

    public boolean isRingReceived() {
        return ringReceived;
    }

    public void setRingReceived(boolean ringReceived) {
        this.ringReceived = ringReceived;
    }

    public boolean isDesktopOnline() {
        return desktopOnline;
    }

    public void setDesktopOnline(boolean desktopOnline) {
        this.desktopOnline = desktopOnline;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostAvatar() {
        return hostAvatar;
    }

    public void setHostAvatar(String hostAvatar) {
        this.hostAvatar = hostAvatar;
    }

    public String getChineseTip() {
        return chineseTip;
    }

    public void setChineseTip(String chineseTip) {
        this.chineseTip = chineseTip;
    }

    public String getEnglishTip() {
        return englishTip;
    }

    public void setEnglishTip(String englishTip) {
        this.englishTip = englishTip;
    }

    public String getChineseTts() {
        return chineseTts;
    }

    public void setChineseTts(String chineseTts) {
        this.chineseTts = chineseTts;
    }

    public String getEnglishTts() {
        return englishTts;
    }

    public void setEnglishTts(String englishTts) {
        this.englishTts = englishTts;
    }

    public String getNoticeZh() {
        return noticeZh;
    }

    public void setNoticeZh(String noticeZh) {
        this.noticeZh = noticeZh;
    }

    public String getNoticeEn() {
        return noticeEn;
    }

    public void setNoticeEn(String noticeEn) {
        this.noticeEn = noticeEn;
    }

    @Override
    public String toString() {
        return "ConferenceMember{imid=" + imid + ", state=" + state + ", status=" + status + '}';
    }

    /**
     * Whether calls to this member may not be turned into phone calls.
     */
    public boolean isPstnDisabled() {
        return pstnDisabled;
    }

    public void setPstnDisabled(boolean pstnDisabled) {
        this.pstnDisabled = pstnDisabled;
    }

    /**
     * Non-zero when the member can be reached by phone.
     */
    public int getPstnFlag() {
        return pstnFlag;
    }

    public void setPstnFlag(int pstnFlag) {
        this.pstnFlag = pstnFlag;
    }
}
