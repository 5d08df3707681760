/*
 * Drives the contact-sync part of login from server timestamps. requestTimestamp sends the
 * timestamp command, and onResponse hands a 200 reply to applyTimestamp. That method compares each
 * time with the saved set and requests users, team info and the block list as needed. Data layers
 * then report back through onDataReceived: a successful TEAM result restarts the friend, group and
 * topic loads. Each of those sets its static loaded flag, and once all three are set the flags are
 * cleared for the next round.
 */
package com.baidu.hi.logic;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.QueryUserCommand;
import com.baidu.hi.bean.command.TimestampUserCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.TimestampResponse;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.eapp.logic.EmployeeGateLogic;
import com.baidu.hi.entity.UpdateTimeInfo;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间戳业务操作类
 */
public class TimestampLogic implements CommandReceiver {

    private static final String TAG = "TimestampLogic";

    private static volatile TimestampLogic sInstance;

    /**
     * Latest server timestamps from applyTimestamp; null until the first reply, which
     * onDataReceived checks before saving from it.
     */
    public static UpdateTimeInfo timestamp;
    /**
     * Set in applyTimestamp when the team time differs from the saved one; cleared after a
     * successful TEAM load.
     */
    public static boolean teamChanged = false;
    public static boolean topicChanged = false;
    //登录过程中，判断所有好友和群是否同步完毕
    private static boolean friendLoaded = false;
    /**
     * Set, together with friendLoaded and groupLoaded, by onDataReceived, and cleared once all
     * three are true or a TEAM reload starts.
     */
    private static boolean topicLoaded = false;
    private static boolean groupLoaded = false;

    public static boolean enabled = true;

    /**
     * 按需获取的开关
     */
    public enum GetType {
        TEAM,
        FRIEND,
        GROUP,
        TOPIC
    }

    /**
     * 单例Logic
     */
    public static TimestampLogic getInstance() {
        if (sInstance == null) {
            synchronized (TimestampLogic.class) {
                if (sInstance == null) {
                    sInstance = new TimestampLogic();
                }
            }
        }
        return sInstance;

    }

    private TimestampLogic() {

    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        // Only the timestamp command's key is listed, so only its responses arrive here.
        keys.add(TimestampUserCommand.getCommandKey());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        // Other response types and non-200 codes change nothing; a failure is only logged.
        if (response instanceof TimestampResponse) {

            if (response.code == 200) {//请求成功
                TimestampResponse rs = (TimestampResponse) response;
                long logId = response.getLogId();
                applyTimestamp(rs, logId);
            } else {
                LogUtil.e(TAG, "获取时间戳失败！【" + response.code + "】");
            }
        }
    }

    /**
     * 请求的接口
     */
    public void requestTimestamp() {
        TimestampUserCommand timestampUserCommand = new TimestampUserCommand();
        NetManager.getInstance().sendCommand(timestampUserCommand);
    }

    /**
     * 处理获取到的时间戳
     */
    private void applyTimestamp(TimestampResponse rs, long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getTimestamp, "[END]end " + logId);

        UpdateTimeInfo tinfo = PreferenceUtil.getSyncTimestamps();
        LogUtil.i(TAG, "logId: " + logId + " Saved TimeStamp : " + tinfo.toString());

        // The comparisons below read the raw response fields against the saved record tinfo, which
        // is not updated here.
        timestamp = new UpdateTimeInfo(rs);

        LogUtil.i(TAG, "logId: " + logId + " got TimeStamp : " + timestamp.toString());

        // 判断群组、黑名单、话题时间是否发生变化
        teamChanged = !(tinfo.teamTime == rs.teamTime);
        // Each change flag is true when the server time differs from the saved one. teamChanged
        // and topicChanged stay in static fields for other code; blockChanged is only used below.
        boolean blockChanged = !(tinfo.blockTime == rs.blockTime);
        topicChanged = !(tinfo.topicTime == rs.topicTime);
        boolean reqQueryUser = (tinfo.queryUserTime != rs.queryUserTime);

        // A full user query runs when the query-user time changed or "common_deleted" is set; that
        // key is removed after sending, so it triggers only once.
        if (reqQueryUser || PreferenceUtil.getGlobalBooleanOrFalse("common_deleted")) {// 更新所有好友
            QueryUserCommand queryUserCommand = new QueryUserCommand();
            queryUserCommand.setLogId(logId);
            NetManager.getInstance().sendCommand(queryUserCommand);
            PreferenceUtil.removeGlobalKey("common_deleted");
        }

        // Team info is requested on every reply, changed or not; its result comes back as a TEAM
        // call to onDataReceived.
        ContactLogic.getInstance().requestTeamInfo(logId);

        if (blockChanged) {// 更新黑名单列表
            ContactLogic.getInstance().requestBlockList(logId);
        }

    }


    /**
     * 群组，联系人各自业务数据层同步完毕回调
     *
     * @param type  类型
     * @param logId 请求ID
     * @param flag  是否成功
     */
    @SuppressWarnings("deprecation")
    public void onDataReceived(GetType type, long logId, boolean flag) {
        // For FRIEND, GROUP and TOPIC, the new time is written to user preferences only when flag
        // is false and a timestamp exists.
        switch (type) {
            case FRIEND:
                if (!flag && timestamp != null) {
                    PreferenceUtil.putUserLong("timestamp_friend",
                            timestamp.friendTime);
                }
                LoginLogger.log(LoginLogger.LogTypeEnum.getFriend, "[END]getFriends end " + logId);
                friendLoaded = true;
                tryCompleteLogin(logId);

                LogUtil.d(TAG, "XPLogin::好友列表返回成功");
                EmployeeGateLogic.setFriendListReady(true);
                EmployeeGateLogic.queryStep(1);
                break;
            case GROUP:
                if (!flag && timestamp != null) {
                    PreferenceUtil.putUserLong("timestamp_group", timestamp.groupTime);
                }
                LoginLogger.log(LoginLogger.LogTypeEnum.getGroup, "[END]getGroups end " + logId);
                groupLoaded = true;
                // Group corps are requested as soon as groups arrive, before the completion check.
                XPLoginLogic.getInstance().requestGroupCorps();
                tryCompleteLogin(logId);
                break;
            case TOPIC:
                if (!flag && timestamp != null) {
                    PreferenceUtil.putUserLong("timestamp_topic", timestamp.topicTime);
                }
                LoginLogger.log(LoginLogger.LogTypeEnum.getTopic, "[END]getTopic end " + logId);
                // Topics are saved and refreshed before their loaded flag is set.
                TopicLogic.getInstance().saveTopicList();
                TopicLogic.getInstance().refreshTopicsAndEntities();
                topicLoaded = true;
                tryCompleteLogin(logId);
                break;
            case TEAM:
                // A failed TEAM load does nothing; success saves the team time and restarts the
                // full load.
                if (flag) {
                    teamChanged = false;
                    if (timestamp != null) {
                        PreferenceUtil.putUserLong("timestamp_team",
                                timestamp.teamTime);
                    }
                    LoginLogger.log(LoginLogger.LogTypeEnum.getTeam, "[END]get team end " + logId);
                    UIEvent.getInstance().send(26);

                    //歇菜，重新来！！！
                    resetLoadedFlags();
                    // The flags and the contact retry count are reset before friends, groups and
                    // topics are requested again, so the new round's callbacks start clean.
                    ContactLogic.retryCount = 0;
                    ContactLogic.getInstance().reset();
                    ContactLogic.getInstance().requestFriends(logId);
                    GroupLogic.getInstance().checkGroupTimestamp(logId);
                    TopicLogic.getInstance().requestTopicFromNet(logId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 准备登录完成回调业务数据
     */
    private static void resetLoadedFlags() {
        friendLoaded = false;
        groupLoaded = false;
        topicLoaded = false;
    }

    /**
     * 判断登录是否可以结束
     */
    private void tryCompleteLogin(long logId) {
        // Once friends, groups and topics have all arrived, the flags are cleared, so a later
        // round must set all three again.
        if (isLoginReady()) {
            resetLoadedFlags();
        }
    }

    /**
     * 判断业务数据是否准备好
     *
     * @return true 或者 false
     */
    private static boolean isLoginReady() {
        LogUtil.d(TAG, "isLoginReady " + friendLoaded + " | " + groupLoaded + " | " + topicLoaded);
        return (friendLoaded && groupLoaded && topicLoaded);
    }

}
