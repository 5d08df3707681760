/*
 * Applies user settings: local toggles stored through SettingDbUtil and user preferences, commands
 * to the server whose results arrive through the CommandReceiver callbacks, cache clearing on a
 * worker thread, do-not-disturb checks and a privacy-agreement exchange over HTTP. Each command
 * records its sequence number when sent (pendingCommands, onlineSeq, pendingSetting). onResponse
 * matches each response's seq against these records to choose which local change to apply and
 * which UI events to send. The do-not-disturb flag loads once from preferences and then lives in
 * memory, and its time window is recomputed at most once a minute unless a setter resets the check
 * time.
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.GroupSetMsgSchemeCommand;
import com.baidu.hi.bean.command.SetDataCommand;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.LogIdBodyResponse;
import com.baidu.hi.bean.response.OkResponse;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SettingDbUtil;
import com.baidu.hi.database.SysMessageDBUtil;
import com.baidu.hi.email.EmailManager;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.group.otto.AppUnreadChangeEvent;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.ui.main.MainDialogPresenter;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面的逻辑处理
 *
 */
public class SettingLogic implements CommandReceiver {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private volatile static SettingLogic instance;
    
    /**
     * Maps the sequence number returned by sendCommand to the group scheme command sent with it.
     * onResponse looks it up to learn which group and scheme were confirmed.
     */
    private final SparseArray<GroupSetMsgSchemeCommand> pendingCommands  = new SparseArray<>();
    
    /**
     * Value requested by the latest sendMultiPeerOnline. It is applied locally only when the
     * response whose seq equals onlineSeq reports code 200.
     */
    private boolean multiPeerOnline;
    private int onlineSeq;
    
    /**
     * Dispatch sequence number and requested helper flag from the latest sendPeerSubscribe. Each
     * call overwrites it, so only the newest request's response is acted on.
     */
    private Pair<Integer, Boolean> pendingSetting;

    /**
     * Null means the flag has not been loaded from preferences yet. isDoNotDisturb and
     * setDoNotDisturb create it lazily.
     */
    private AtomicBoolean doNotDisturb = null;
    /**
     * Cache for isInDndPeriod. dndCheckTime is the wall-clock time of the last recompute, and 0
     * forces a recompute. dndStart and dndEnd are absolute millis built on that day's start.
     */
    private long dndCheckTime = 0L;
    private long dndStart = 0L;
    private long dndEnd = 0L;

    private final String corpassBaseUrl = "http://conf.example/cconf/";
    private final String appId = "com.baidu.hi.duenergy".contains("duenergy") ? "1" : "0";
    private final String privacyKey = "law_l1";
    public boolean privacyAccepted = false;

    private SettingLogic() {
    }

    /**
     * @return 该类的实例化对象
     */
    public static SettingLogic getInstance() {
        if(instance == null) {
            synchronized (SettingLogic.class) {
                if(instance == null) {
                    instance = new SettingLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 设置是否开启声音
     */
    public void setSoundEnabled(boolean flag) {
        // These six toggles only write through SettingDbUtil. None of them sends a command to the
        // server.
        if(flag) {
            SettingDbUtil.getInstance().enableSound();
        } else {
            SettingDbUtil.getInstance().disableSound();
        }
    }

    /**
     * 设置是否开启震动
     */
    public void setShockEnabled(boolean flag) {
        if(flag) {
            SettingDbUtil.getInstance().enableShock();
        } else {
            SettingDbUtil.getInstance().disableShock();
        }
    }

    /**
     * 设置是否消息推送
     */
    public void setPushMessageEnabled(boolean flag) {
        if(flag) {
            SettingDbUtil.getInstance().enablePushMessage();
        } else {
            SettingDbUtil.getInstance().disablePushMessage();
        }
    }

    /**
     * 设置是否详细通知
     */
    public void setShowDetailEnabled(boolean flag) {
        if(flag) {
            SettingDbUtil.getInstance().enableShowDetail();
        } else {
            SettingDbUtil.getInstance().disableShowDetail();
        }
    }

    /**
     * 设置是否同步会话列表
     */
    public void setSyncConversationEnabled(boolean flag) {
        if(flag) {
            SettingDbUtil.getInstance().enableSyncConversation();
        } else {
            SettingDbUtil.getInstance().disableSyncConversation();
        }
    }

    /**
     * 设置是否同步消息
     */
    public void setSyncMessageEnabled(boolean flag) {
        if(flag) {
            SettingDbUtil.getInstance().enableSyncMessage();
        } else {
            SettingDbUtil.getInstance().disableSyncMessage();
        }
    }

    /**
     * 获取配置信息
     */
    NotifySettings getConfigEntity(boolean switcher) {
        // Persists the multi-peer-online choice through SettingDbUtil and returns the resulting
        // settings. onResponse calls it once the server accepts the change.
        if (switcher) {
            return SettingDbUtil.getInstance().enableMultipeerOnline();
        } else {
            return SettingDbUtil.getInstance().disableMultipeerOnline();
        }
    }

    /**
     * 设置群助手，结果在响应中处理
     */
    public void sendPeerSubscribe(boolean helper) {
        // The command gets a 7000 ms timeout and this object as its receiver, so a lost reply
        // leads to onTimeout. The returned seq is stored together with helper so the response can
        // be matched.
        SetDataCommand command = new SetDataCommand(helper, 2);
        command.setTimeout(7000L);
        int setDataSeq = NetManager.getInstance().dispatchCommand(command, this);
        pendingSetting = Pair.create(setDataSeq, helper);
    }

    /**
     * 获取配置实体
     */
    public NotifySettings getCurrentEntity() {
        return SettingDbUtil.getInstance().getSetting();
    }

    /**
     * 清除缓存
     */
    public void clearLocalCache() {
        // Runs on the thread pool. Message tables are emptied first, then conversations are
        // deactivated, then the cache directories are deleted. Events 36883 and 53 are sent only
        // when every step succeeds. Any exception sends 36884 and skips the remaining steps,
        // including the email shutdown.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    //删除聊天记录
                    MessageDBUtil.getInstance().deleteAll();
                    GroupMessageDBUtil.getInstance().deleteAll();
                    SysMessageDBUtil.getInstance().deleteAll();
                    //会话处理
                    ConversationDBUtil.getInstance().deactivateAll();
                    FileUtil.deleteRecursively(new File(Constant.IMAGE_CACHE_DIR), false);
                    FileUtil.deleteRecursively(new File(Constant.VOICE_CACHE_DIR), false);
                    FileUtil.deleteRecursively(new File(Constant.CAMERA_CACHE_DIR), false);

                    UIEvent.getInstance().send(36883);
                    UIEvent.getInstance().send(53);

                    EmailManager.getInstance().shutdown(HiApplication.context);
                } catch (Exception e) {
                    UIEvent.getInstance().send(36884);
                }
            }
        });
    }

    /**
     * 清除云文件缓存
     */
    public void clearCloudCache() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                //云文件数据库处理
                if (SettingDbUtil.getInstance().clearAllCloudFile()) {
                    FileUtil.deleteRecursively(new File(Constant.CLOUD_IMAGE_DIR), false);
                    FileUtil.deleteRecursively(new File(Constant.CLOUD_VOICE_DIR), false);
                    FileUtil.deleteRecursively(new File(Constant.CLOUD_VIDEO_DIR), false);
                    FileUtil.deleteRecursively(new File(Constant.CLOUD_PHOTO_DIR), false);
                    FileUtil.deleteRecursively(new File(Constant.CLOUD_OTHER_DIR), false);

                    UIEvent.getInstance().send(36880);
                } else {
                    UIEvent.getInstance().send(36881);
                }

                try {
                    FileUtil.deleteRecursively(new File(Constant.LOCATION_IMAGE_DIR), false);
                } catch (Exception e1) {
                    LogUtil.e("", "Exception", e1);
                }
            }
        });
    }

    /**
     * 设置群消息接收方式
     */
    public void sendPeerSubscribeTo(long gid, boolean accept) {
        // Does nothing unless login is fully ready. accept selects scheme 1 and refusal selects
        // scheme 3, and either command is kept in pendingCommands by its seq.
        if(HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY) {
            if (accept) {
                GroupSetMsgSchemeCommand command = new GroupSetMsgSchemeCommand(gid, 1);
                int subscribeSeq = NetManager.getInstance().sendCommand(command);
                pendingCommands.put(subscribeSeq, command);
            } else {
                GroupSetMsgSchemeCommand command = new GroupSetMsgSchemeCommand(gid, 3);
                int subscribeSeq = NetManager.getInstance().sendCommand(command);
                pendingCommands.put(subscribeSeq, command);
            }
        }
    }

    /**
     * 设置群消息接收方式
     */
    public void sendPeerCommand(long gid, int scheme) {
        // Connectivity is checked first and sends event 4161 when it fails. A login state that is
        // not ready then returns silently.
        if (!NetworkUtil.checkConnectedWithToast()) {
            UIEvent.getInstance().send(4161);
            return;
        }
        if (HiApplication.getAppStatus2() != HiApplication.AppStatus.LOGIN_READLY) return;

        GroupSetMsgSchemeCommand setPeersCommand = new GroupSetMsgSchemeCommand(gid, scheme);
        int subscribeSeq = NetManager.getInstance().sendCommand(setPeersCommand);
        pendingCommands.put(subscribeSeq, setPeersCommand);
    }

    /**
     * 设置多端在线
     */
    public void sendMultiPeerOnline(boolean multiPeerOnline) {
        LogUtil.d("SettingLogic", "===========>sendMultiPeerOnline()");
        // Both refusals send event 40 and show a toast. The command is not sent in either case.
        if (HiApplication.getAppStatus2() != HiApplication.AppStatus.LOGIN_READLY) {
            UIEvent.getInstance().send(40);
            CommonUtils.showToast(HiApplication.context.getResources().getString(R.string.setting_msg_refuse_no_login_readly));
            return;
        }
        if(!NetworkUtil.isConnected()) {
            UIEvent.getInstance().send(40);
            CommonUtils.showToast(HiApplication.context.getResources().getString(R.string.setting_msg_refuse_no_net));
            return;
        }
        
        SetDataCommand command = new SetDataCommand(multiPeerOnline);
        // Only the latest request's seq is kept. A response to an earlier request then goes to the
        // group-assistant branch of onResponse and is dropped unless its seq matches
        // pendingSetting.
        onlineSeq = NetManager.getInstance().sendCommand(command);
        LogUtil.d("SettingLogic", "===========>setdateseq is " + onlineSeq);
        LogUtil.d("SettingLogic", "===========>network status is " + NetworkUtil.isConnected());
        this.multiPeerOnline = multiPeerOnline;
    }

    /**
     * 监听的命令
     */
    @Override
    public List<String> getKeys() {
        // Returns the keys of the two command types whose responses this receiver handles: group
        // message scheme and set data.
        List<String> keys = new ArrayList<>();
        keys.add(GroupSetMsgSchemeCommand.commandKey());
        keys.add(SetDataCommand.getCommandName());
        return keys;
    }

    /**
     * 超时
     */
    @Override
    public void onTimeout(ProtocolCommand command) {
        // Only set-data commands produce the timeout toast and event 131094. A group scheme
        // command that times out keeps its entry in pendingCommands.
        if(!(command instanceof SetDataCommand)) {
            return;
        }
        
        CommonUtils.showToast(R.string.group_manager_operation_timeout);
        UIEvent.getInstance().send(131094);
    }

    /**
     * 处理响应
     */
    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        // 设置群消息状态的返回
        if(response instanceof OkResponse) {
            // On success the matching command is read and removed, so a repeated response for the
            // same seq finds nothing and sends events without a bundle.
            if(response.code == 200) {

                final GroupSetMsgSchemeCommand keyCommand = pendingCommands.get(response.seq);
                pendingCommands.remove(response.seq);
                Bundle bundle = null;
                if(keyCommand != null) {
                    // The stored scheme is updated in the database, and the conversation is told
                    // about the new scheme for that group.
                    GroupDBUtil.getInstance().updateScheme(keyCommand.gid, keyCommand.scheme);
                    bundle = new Bundle();
                    bundle.putLong("friend_id", keyCommand.gid);
                    ConversationLogic.getInstance().handleConversationEvent(2, keyCommand.gid, keyCommand.scheme, true);
                }
                UIEvent.getInstance().send(53);
                // Event 4113 fires only once no group scheme request is left waiting. For example,
                // with seqs 10 and 11 sent, the reply to 10 leaves one entry and sends nothing.
                // The reply to 11 empties the map and dispatches 4113 with 11's group id.
                if(pendingCommands.size() == 0) {
                    if(bundle != null) {
                        UIEvent.getInstance().dispatch(4113, 0, 0, null, bundle);
                    } else {
                        UIEvent.getInstance().send(4113);
                    }
                }
                UIEvent.getInstance().send(66047);
                HiApplication.getInstance().postBusEvent(new AppUnreadChangeEvent());
            } else {
                // On failure only a toast is shown, and the command's entry stays in
                // pendingCommands.
                CommonUtils.showToast(R.string.group_scheme_setting_failed);
            }

            return;
        }
        
        if(response instanceof LogIdBodyResponse) {
            LogUtil.d("SettingLogic", "user===>set_data");
            if(response.seq == onlineSeq) {
                if (response.code == 200) {
                    //服务器返回OK，更新配置
                    LogUtil.d("SettingLogic", "user===>set_data ok!!!!!!");
                    // After the server accepts, other multi-peer entries are removed and then the
                    // requested value is saved. The settings returned by getConfigEntity are not
                    // used here.
                    PeerInfoManager.getInstance().removeAnotherMultiPeerInfos();

                    getConfigEntity(multiPeerOnline);
                } else {
                    LogUtil.d("SettingLogic", "user===>set_data fail!!!!!!");
                    CommonUtils.showToast(HiApplication.context.getResources().getString(R.string.setting_msg_refuse_failed));
                    UIEvent.getInstance().send(40);
                }
            } else {
                // Uses the helper flag saved at send time. Event 131094 is sent whether the server
                // accepted or refused.
                if(pendingSetting != null && response.seq.equals(pendingSetting.first)) {
                    if (response.code == 200) {
                        CommonUtils.showToast(R.string.waiting_success);
                        SettingDbUtil.getInstance().setGroupAssistant(pendingSetting.second.booleanValue());
                        ConversationLogic.getInstance().refoldAssistant();
                    } else {
                        CommonUtils.showToast(R.string.hint_setting_fail);
                    }
                    UIEvent.getInstance().send(131094);
                }
            }
        }
    }

    /**
     * 设置通过Enter发送消息
     */
    public void setPressEnterSend(boolean enterSend) {
        // Stored per user. isPressEnterSend reads it back and defaults to false when unset.
        PreferenceUtil.putUserBoolean("press_enter_send_msg", enterSend);
    }

    /**
     * 通过Enter 发消息 是否开启
     */
    public boolean isPressEnterSend() {
        return PreferenceUtil.getUserBoolean("press_enter_send_msg", false);
    }


    /**
     * turn on/off do not disturb mode
     * @param enable - true, indicates turn on
     */
    public void setDoNotDisturb(boolean enable) {
        // Updates memory and preferences together. Resetting dndCheckTime makes the next
        // isInDndPeriod recompute its window.
        if (doNotDisturb == null) {
            doNotDisturb = new AtomicBoolean(false);
        }
        doNotDisturb.set(enable);
        dndCheckTime = 0L;
        PreferenceUtil.putUserBoolean("dont_disturb", enable);
    }

    /**
     * check if do-not-disturb mode enabled
     * @return outcome
     */
    public boolean isDoNotDisturb() {
        // Preferences are read only on the first call. After that the in-memory value set by
        // setDoNotDisturb is returned.
        if (doNotDisturb == null) {
            doNotDisturb = new AtomicBoolean(false);
            doNotDisturb.set(PreferenceUtil.getUserBoolean("dont_disturb", false));
        }
        return doNotDisturb.get();
    }

    /**
     * 设置 免打扰 开始时间
     */
    public void setDndStartTime(long value) {
        // value is a millisecond offset from the start of the day, because isInDndPeriod adds it
        // to DateUtils.getDayStartMillis(). Clearing dndCheckTime makes the new start apply at the
        // next check.
        dndCheckTime = 0L;
        PreferenceUtil.putUserLongValue("dont_disturb_start", value);
    }

    /**
     * 获取 免打扰 开始时间
     * @param defaultValue 获取失败时的默认值
     */
    public long getDndStartTime(long defaultValue) {
        return PreferenceUtil.getUserLongOrDefault("dont_disturb_start", defaultValue);
    }

    /**
     * 设置 免打扰 结束时间
     */
    public void setDndEndTime(long value) {
        // Same offset meaning as the start time. Clearing dndCheckTime makes the new end apply at
        // the next check.
        dndCheckTime = 0L;
        PreferenceUtil.putUserLongValue("dont_disturb_end", value);
    }

    /**
     * 获取 免打扰 结束时间
     * @param defaultValue 获取失败时的默认值
     */
    public long getDndEndTime(long defaultValue) {
        return PreferenceUtil.getUserLongOrDefault("dont_disturb_end", defaultValue);
    }

    /**
     * 是否在 免打扰时间 设置之内
     */
    public boolean isInDndPeriod() {

        boolean result = false;
        long current = System.currentTimeMillis();
        LogUtil.I("dontdisturb", "处于免打扰模式，判断是否在时间区内。 " + current);

        // The window is rebuilt at most once per 60 s, or at once after a setter reset
        // dndCheckTime to 0. The defaults are 22:00 for the start and 08:00 for the end, as
        // offsets into the day.
        if (current - dndCheckTime > 60 * 1000L) {
            LogUtil.I("dontdisturb", "处于免打扰模式，更新免打扰时间戳 " + dndCheckTime);

            long today = DateUtils.getDayStartMillis();
            dndStart = today + getDndStartTime(22 * 60 * 60 * 1000L);
            dndEnd = today + getDndEndTime(8 * 60 * 60 * 1000L);
            dndCheckTime = current;
        } else {
            LogUtil.I("dontdisturb", "处于免打扰模式，不需要更新免打扰时间戳 " + dndCheckTime);
        }

        // A start after the end means the window crosses midnight. With the defaults, 23:00 is
        // after the start and 07:00 is before the end, so both are in the window, while 12:00 is
        // not. Equal start and end give false, and both boundary instants are excluded.
        if (dndStart > dndEnd) {
            result = current > dndStart || current < dndEnd;
        } else if (dndStart < dndEnd) {
            result = current > dndStart && current < dndEnd;
        }
        return result;
    }

    public String formatTime(long time) {
        // Formats time with the pattern "HH:mm", used for the range text.
        return DateUtils.formatMillis(time, "HH:mm");
    }

    public boolean isDndActive() {

        //  do-not-disturb mode is active only when
        //  1 mode is on
        //  2 current time is in the time-range
        boolean result = false;

        // The period is checked only when the mode is on, because && short-circuits. The cached
        // window therefore does not refresh while the mode is off.
        if (SettingLogic.getInstance().isDoNotDisturb() && SettingLogic.getInstance().isInDndPeriod()) {
            result = true;
            LogUtil.I("dontdisturb", "处于免打扰模式，且在时间区内。");
        } else {
            LogUtil.I("dontdisturb", "未设置免打扰,活着不在时间去内");
        }
        return result;
    }

    public String getDndRangeText() {
        // Returns null when the mode is off. The range is read from preferences rather than the
        // cache, so with the defaults and a day start at local midnight it reads 22:00~08:00.
        String testText = null;
        if (isDoNotDisturb()) {
            // 获取上次记录的免打扰开始时间
            long today = DateUtils.getDayStartMillis();
            long startTime = today + getDndStartTime(22 * 60 * 60 * 1000L);
            long endTime = today + getDndEndTime(8 * 60 * 60 * 1000L);
            testText = formatTime(startTime) + "~" + formatTime(endTime);
        }
        return testText;
    }

    /**
     * 获取是否开启手机在线信息 Push
     */
    public UserSetDeviceCommand.ONLINE_PUSH_SWITCH getOnlinePushSwitch() {
        // An unset value reads as -1, and any value other than 1 maps to the closed state.
        int onlinePushSwitch = PreferenceUtil.getNotificationIntOrMinusOne("key_online_push_switch");
        return  onlinePushSwitch == 1 ? UserSetDeviceCommand.ONLINE_PUSH_SWITCH.ONLINE_PUSH_OPEN : UserSetDeviceCommand.ONLINE_PUSH_SWITCH.ONLINE_PUSH_CLOSE;
    }

    /**
     * 设置是否开启手机在线信息 push
     */
    public void setOnlinePushSwitch(UserSetDeviceCommand.ONLINE_PUSH_SWITCH onlinePushSwitch) {
        // A null argument leaves the stored value unchanged. Otherwise the enum's numeric value is
        // stored.
        if (onlinePushSwitch != null) {
            PreferenceUtil.putNotificationInt("key_online_push_switch", onlinePushSwitch.getValue());
        }
    }

    public void fetchPrivacyStatus(final MainDialogPresenter presenter) {
        if (!"com.baidu.hi.duenergy".contains("duenergy")) {
            return;
        }

        // The server is asked only when the stored agreement is not valid. An "ec" of 0 in the
        // reply is stored as agreed, and presenter.add() runs only after a reply that parses. A
        // failed request is only logged.
        if (!PreferenceUtil.isUserPrivacyAgreementValid()) {
            Map<String, String> map = new HashMap<>();
            map.put("appid", appId);
            map.put("key", privacyKey);
            HttpClientManager.getInstance().getAsync(corpassBaseUrl + "get", map, null, new HttpCallback() {
                @Override
                public void receive(String data) {
                    try {
                        LogUtil.d("SettingLogic", "query user privacy status: " + data);
                        JSONObject obj = new JSONObject(data);
                        PreferenceUtil.setUserPrivacyAgreed(obj.getInt("ec") == 0);

                        presenter.add();
                    } catch (JSONException e) {
                        LogUtil.e("SettingLogic", "query user privacy json parse error", e);
                    }
                }

                @Override
                public void fail(int status, String message) {
                    LogUtil.e("SettingLogic", "query user privacy failed: " + status);
                }
            });
        }
    }

    public void setPrivacyAccepted() {
        Map<String, String> map = new HashMap<>();
        map.put("appid", appId);
        map.put("key", privacyKey);
        map.put("value", "1");
        // Sends value "1" for the same app id and key. The stored flag follows the server's "ec",
        // so a nonzero ec stores not agreed, and a failed request leaves the flag unchanged.
        HttpClientManager.getInstance().getAsync(corpassBaseUrl + "set", map, null, new HttpCallback() {
            @Override
            public void receive(String data) {
                try {
                    LogUtil.d("SettingLogic", "set user privacy status: " + data);
                    JSONObject obj = new JSONObject(data);
                    PreferenceUtil.setUserPrivacyAgreed(obj.getInt("ec") == 0);
                } catch (JSONException e) {
                    LogUtil.e("SettingLogic", "set user privacy json parse error", e);
                }
            }

            @Override
            public void fail(int status, String message) {
                LogUtil.e("SettingLogic", "set user privacy failed: " + status);
            }
        });
    }
}
