/*
 * Collects the facts of one voice or video call and writes them as a log record into the
 * headObject and bodyObject it inherits from LocalLog. The constructor sets defaults, seeds the
 * rate history with one entry and sets log type 2. Callers then set fields as the call goes on,
 * and prepareContent copies them all out in one pass. Most fields are only set, and only
 * prepareContent reads them back. The rate history is the one field that grows, because
 * addRateChange appends rather than replaces.
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;

/**
 * 流水日志
 */
public class CallReport extends LocalLog {

    /**
     * Head field, fixed to "voip_trace" by the constructor; no setter changes it.
     */
    private String action;

    /**
     * Entrance value 11 is the only one prepareContent treats specially: with it, the three
     * dial-pad and contact counters are added to the body.
     */
    private int entrance;

    //0主叫 1被叫
    private int isCaller;

    //多人通话第一人与畅聊人中是否有一人2.0端
    private int isDual2Multi;

    //2代表音视频会话，1代表agora多人语音会话，0代表单人通话
    private int confType;

    //0：语音，1：视频
    private int callType;

    //被叫加入方式，0是im，1是sms通知，2是push通知（只有是被叫才有值）
    private int joinType;

    //发起请求时间戳
    private long startTime;

    //被叫加入时间戳或主叫加入到通话时间戳
    private long joinTime;

    //通话结束时间戳
    private long exitTime;

    //通话时长
    private int callDuration;

    //会话id
    private long cid;

    //数据中继rid
    private int rid;

    //上报状态机变化 e.g."stateTrack":"1{1}-2{100}-{1}-{2}3{100}-{10}"
    private String stateTrack;

    //发起时返回码
    private int createRcode;

    //发起时返回码(={OK=0}-{IE_NET_TIMEOUT=100})
    private int createPstnRcode;

    //接受时返回码(={OK=0}-{IE_NET_TIMEOUT=100})
    private int joinRcode;

    //服务器主叫被叫是否固话，0 表示用户类型，1 表示固话类型
    private int srv2Pstn;

    //点对点呼叫是否成功
    private int dcr;

    // 点对点呼叫是否成功 code
    private int dcrCode;

    // 点对点呼叫是否成功，msg
    private String dcrMsg;

    //多人通话在线人数
    private int onlineNum;

    //多人通话添加人员数
    private int addmemberNum;

    //主播参与多人或者观众端看直播
    private boolean pusher;

    //音视频质量track , e.g."qulityTrack":"0-200:200-0",
    private String  qulityTrack;

    //码率变化记录，每项为 {码率: 时间戳}
    private final JSONArray rateChange;


    //是否已收到RingRecipt
    private boolean ringRecipt;

    //麦克风状态
    private int micState;

    //麦克风开启和关闭的次数
    private int muteTimes;

    private long extraTime;

    private int pstnReason;

    //中断类型
    private int interruptType;

    //拨号key操作
    private int selectDialPadNum;

    //点击通讯录的次数
    private int selectPhoneContactNum;

    //拨打手机通讯录的次数
    private int selectPhoneBookNum;

    // 结束、错误与成员操作的记录
    private String endReason;
    private int endCode;
    private int createType;
    private int seizeType;
    private int errorType;
    private String errorMessage;
    private long createTime;
    private long endTime;
    private int redirectType;
    private String reportStatus;
    private int role;
    private int addSuccessCount;
    private int inviteSuccessCount;
    private int removeCount;
    private String reportKey;
    private int sdkErrorCode;
    private int callResult;

    //进入通话的时间
    private long talkStartTime;

    //系统通知是否打开
    private boolean notificationEnabled;

    //网络状态
    private int netState;


    /**
     * Fields not assigned here, such as dcrMsg, endReason, errorMessage, reportStatus and
     * reportKey, keep Java defaults. An unset String therefore goes into the body as null, an
     * unset int as 0 and an unset boolean as "0".
     */
    public CallReport(){
        super();
        this.action = "voip_trace";
        this.entrance = 0;
        this.isCaller = 0;
        this.isDual2Multi = 0;
        this.confType = 0;
        this.callType = 0;
        this.joinType = 0;
        this.startTime = 0;
        this.joinTime = 0;
        this.exitTime = 0;
        this.callDuration = 0;
        this.cid = 0;
        this.rid = 0;
        // stateTrack starts as "" and qulityTrack as "0", so both are non-null in the body unless
        // a setter passes null.
        this.stateTrack = "";
        this.createRcode = 0;
        this.createPstnRcode = 0;
        this.joinRcode = 0;
        this.srv2Pstn = 0;
        this.dcr = 0;
        this.onlineNum = 0;
        this.addmemberNum = 0;
        this.qulityTrack = "0";
        // The array must exist before addRateChange runs on the next line. That call seeds the
        // history with level 1, so a fresh report already holds one entry like {"16": construction
        // time in ms}.
        this.rateChange = new JSONArray();
        this.addRateChange(1);
        this.micState = 0;
        this.muteTimes = 0;
        this.extraTime = 0;
        this.setLogType(2);
    }

    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    public void setIsCaller(int isCaller) {
        this.isCaller = isCaller;
    }

    /**
     * Stored as 1 or 0 so the body gets a number; for example, true gives isDual2Multi 1.
     */
    public void setDual2Multi(boolean dual2Multi) {
        this.isDual2Multi = dual2Multi? 1:0;
    }

    public void setConfType(int confType) {
        this.confType = confType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setExitTime(long exitTime) {
        this.exitTime = exitTime;
    }

    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public String getStateTrack() {
        return stateTrack;
    }

    /**
     * The class never builds this track itself; prepareContent writes whatever string was last
     * set.
     */
    public void setStateTrack(String stateTrack) {
        this.stateTrack = stateTrack;
    }

    public void setCreateRcode(int createRcode) {
        this.createRcode = createRcode;
    }

    public void setJoinRcode(int joinRcode) {
        this.joinRcode = joinRcode;
    }

    /**
     * Same 1/0 int form as isDual2Multi; for example, false gives srv2Pstn 0.
     */
    public void setSrv2Pstn(boolean srv2Pstn) {
        this.srv2Pstn = srv2Pstn ? 1 : 0;
    }

    public void setDcr(int dcr) {
        this.dcr = dcr;
    }

    public void setDcrCode(int dcrCode) {
        this.dcrCode = dcrCode;
    }

    public void setDcrMsg(String dcrMsg) {
        this.dcrMsg = dcrMsg;
    }

    public int getOnlineNum() {
        return onlineNum;
    }

    public void setOnlineNum(int onlineNum) {
        this.onlineNum = onlineNum;
    }

    public int getAddmemberNum() {
        return addmemberNum;
    }

    public void setAddmemberNum(int addmemberNum) {
        this.addmemberNum = addmemberNum;
    }

    public String getQulityTrack() {
        return qulityTrack;
    }

    public void setQulityTrack(String qulityTrack) {
        this.qulityTrack = qulityTrack;
    }

    public void setRingRecipt(boolean ringRecipt) {
        this.ringRecipt = ringRecipt;
    }

    public void setPusher(boolean pusher) {
        this.pusher = pusher;
    }

    public void setPstnReason(int reason) {
        this.pstnReason = reason;
    }

    public void setSelectDialPadNum(int keyNum) {
        this.selectDialPadNum = keyNum;
    }

    public void setSelectPhoneContactNum(int contactNum) {
        this.selectPhoneContactNum = contactNum;
    }

    public void setSelectPhoneBookNum(int phoneBookNum) {
        this.selectPhoneBookNum = phoneBookNum;
    }

    //按码率档位记录当前时间戳
    public void addRateChange(int rate) {
        // Maps a rate level to a label and appends {label: current time in ms}. Level 0 gives
        // "48", 1 gives "16", and 2 and 3 both give "8". Any other level, such as 7 or -1, gives
        // "-1". Each call adds a new object, so two calls with level 2 leave two "8" entries, each
        // with its own timestamp.
        JSONObject rateItem = new JSONObject();
        long curTime = System.currentTimeMillis();
        String val;
        switch (rate) {
            case 0:
                val = "48";
                break;
            case 1:
                val = "16";
                break;
            case 2:
                val = "8";
                break;
            case 3:
                val = "8";
                break;
            default:
                val = "-1";
            break;
        }
        rateItem.put(val, curTime);
        // Nothing removes entries, so the history grows by one per call for the life of the report
        // and is written whole as rate_change.
        this.rateChange.add(rateItem);
    }

    public void setMicState(int micState) {
        this.micState = micState;
    }

    public int getMuteTimes() {
        return muteTimes;
    }

    /**
     * The class does not count mic toggles itself; a caller reads getMuteTimes, adds one and sets
     * the result back.
     */
    public void setMuteTimes(int muteTimes) {
        this.muteTimes = muteTimes;
    }

    public long getExtraTime() {
        return extraTime;
    }

    public void setExtraTime(long extraTime) {
        this.extraTime = extraTime;
    }

    public void setInterruptType(int interruptType) {
        this.interruptType = interruptType;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    public void setEndCode(int endCode) {
        this.endCode = endCode;
    }

    public void setCreateType(int createType) {
        this.createType = createType;
    }

    public void setSeizeType(int seizeType) {
        this.seizeType = seizeType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setRedirectType(int redirectType) {
        this.redirectType = redirectType;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setAddSuccessCount(int addSuccessCount) {
        this.addSuccessCount = addSuccessCount;
    }

    public int getAddSuccessCount() {
        return addSuccessCount;
    }

    public void setInviteSuccessCount(int inviteSuccessCount) {
        this.inviteSuccessCount = inviteSuccessCount;
    }

    public int getInviteSuccessCount() {
        return inviteSuccessCount;
    }

    public void setRemoveCount(int removeCount) {
        this.removeCount = removeCount;
    }

    public int getRemoveCount() {
        return removeCount;
    }

    public void setReportKey(String reportKey) {
        this.reportKey = reportKey;
    }

    public String getReportKey() {
        return reportKey;
    }

    public void setSdkErrorCode(int sdkErrorCode) {
        this.sdkErrorCode = sdkErrorCode;
    }

    public void setCallResult(int callResult) {
        this.callResult = callResult;
    }

    public long getTalkStartTime() {
        return talkStartTime;
    }

    public void setTalkStartTime(long talkStartTime) {
        this.talkStartTime = talkStartTime;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public void setNetState(int netState) {
        this.netState = netState;
    }

    /**
     * Writes action into the head and every other field into the body. The key strings here, a mix
     * of camelCase and snake_case, are the output format: renaming a field leaves its key
     * unchanged, but editing a key changes the record.
     */
    @Override
    protected void prepareContent() {
        //先调基类
        super.prepareContent();
        // These puts run after the base call, so a key put here replaces any value the base call
        // left under the same key.
        headObject.put("action", action);
        bodyObject.put("entrance", entrance);
        bodyObject.put("isCaller", isCaller);
        bodyObject.put("isDual2Multi", isDual2Multi);
        bodyObject.put("confType", confType);
        bodyObject.put("callType", callType);
        bodyObject.put("joinType", joinType);
        bodyObject.put("startTime", startTime);
        bodyObject.put("joinTime", joinTime);
        bodyObject.put("exitTime", exitTime);
        bodyObject.put("callDuration", callDuration);
        bodyObject.put("cid", cid);
        bodyObject.put("rid", rid);
        bodyObject.put("stateTrack", stateTrack);
        bodyObject.put("createRcode", createRcode);
        bodyObject.put("createPstnRcode", createPstnRcode);
        bodyObject.put("joinRcode", joinRcode);
        bodyObject.put("srv2Pstn", srv2Pstn);
        bodyObject.put("dcr", dcr);
        bodyObject.put("dcr_code", dcrCode);
        bodyObject.put("dcr_msg", dcrMsg);
        bodyObject.put("onlineNum", onlineNum);
        bodyObject.put("addmemberNum", addmemberNum);
        bodyObject.put("qulityTrack", qulityTrack);
        // rate_change receives the JSONArray itself, with every entry added so far, starting with
        // the constructor's level 1 entry.
        bodyObject.put("rate_change", rateChange);
        bodyObject.put("micState", micState);
        bodyObject.put("muteTimes", muteTimes);
        // md5 takes getIdentity() from the base class; no hash is computed in this class.
        bodyObject.put("md5", getIdentity());
        // pusher, ringRecipt and notificationEnabled go out as the strings "1" or "0", unlike
        // isDual2Multi and srv2Pstn, which are written as ints.
        bodyObject.put("pusher", pusher ? "1" : "0");
        bodyObject.put("ringrecipt", ringRecipt ? "1" : "0");
        bodyObject.put("pstn_reason", pstnReason);
        // interrupt is written as 1 on every call, whatever interruptType holds.
        bodyObject.put("interrupt", 1);
        bodyObject.put("interrupt_type", interruptType);
        bodyObject.put("end_reason", endReason);
        bodyObject.put("end_code", endCode);
        bodyObject.put("create_type", createType);
        bodyObject.put("seize_type", seizeType);
        bodyObject.put("error_type", errorType);
        bodyObject.put("error_msg", errorMessage);
        bodyObject.put("create_time", createTime);
        bodyObject.put("end_time", endTime);
        bodyObject.put("redirect_type", redirectType);
        bodyObject.put("report_status", reportStatus);
        bodyObject.put("role", role);
        bodyObject.put("add_success_num", addSuccessCount);
        bodyObject.put("invite_success_num", inviteSuccessCount);
        bodyObject.put("remove_num", removeCount);
        bodyObject.put("report_key", reportKey);
        bodyObject.put("sdk_error_code", sdkErrorCode);
        bodyObject.put("call_result", callResult);
        bodyObject.put("notification", notificationEnabled ? "1" : "0");
        bodyObject.put("net_state", netState);
        // Dial counters go out only for entrance 11 and only when non-zero, so a count of 0 leaves
        // the key out instead of writing 0. For example, entrance 11 with dial pad 3, contacts 0
        // and phone book 2 adds only select_dial_pad_num 3 and select_phone_book_num 2.
        if (entrance == 11) {
            if(selectDialPadNum != 0) {
                bodyObject.put("select_dial_pad_num", selectDialPadNum);
            }
            if(selectPhoneContactNum != 0) {
                bodyObject.put("select_phone_contact_num", selectPhoneContactNum);
            }
            if(selectPhoneBookNum != 0) {
                bodyObject.put("select_phone_book_num", selectPhoneBookNum);
            }
        }

    }

}
