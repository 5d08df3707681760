/*
 * Holds the current user's corp membership and verification logic as a lazily created singleton,
 * reading the user from AccountUtil and corp rows through CorpDBUtil. Server event notifications
 * arrive in onResponse under the key returned by getKeys, are wrapped into a list and passed to
 * processEvents, which routes each event by its source to the auth, issue-command, read-receipt or
 * manager handlers. Those handlers update the account, the corp table and several caches, then
 * announce results as bus events through HiApplication. saveCorpAuth and the "authed" event both
 * end in notifyAuthChanged, which either closes the auth web page or wipes Beep data. The authed
 * flag is read and written only under authLock.
 */
package com.baidu.hi.eapp.logic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.event.RefreshCookieEvent;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.CorpEventResponse;
import com.baidu.hi.beep.BeepListenerAdapter;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.CorpDBUtil;
import com.baidu.hi.eapp.entity.CorpAuthEntity;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.EAppEvent;
import com.baidu.hi.eapp.entity.EappAuthEntity;
import com.baidu.hi.eapp.entity.ISSUE_COMMAND_TYPE;
import com.baidu.hi.eapp.entity.IssueCommandEntity;
import com.baidu.hi.eapp.entity.SetLogLevelEntity;
import com.baidu.hi.eapp.entity.UploadLogEntity;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.event.CloseHiAppEvent;
import com.baidu.hi.eapp.event.CorpJoinEvent;
import com.baidu.hi.eapp.event.GetCorpDetailEvent;
import com.baidu.hi.eapp.event.GetManageAuthorityEvent;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.update.AppUpdater;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.XPLoginLogic;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.proxy.manager.WhiteListManager;
import com.baidu.hi.pinevent.PinEventSyncManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UploadUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.webapp.utils.WebAppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CorpLogic implements CommandReceiver {

    /**
     * Volatile so that the unsynchronized null check in getInstance sees a fully constructed
     * object.
     */
    private static volatile CorpLogic instance = null;

    /**
     * Endpoint for the current corp's details, posted to by requestCorpInfo.
     */
    private static final String corpGetUrl = Constant.EAPP_SERVER_URL + "corp/get";

    /**
     * Set to true by saveCorpAuth whenever an auth entity is supplied; isCorpUserAuthed(true)
     * refuses to report true while this is false.
     */
    private boolean authed = false;

    /**
     * Dedicated monitor for authed, so reads and writes from different threads are ordered without
     * locking the singleton itself.
     */
    private final Object authLock = new Object();

    /**
     * 获取CorpLogic 唯一实例化对象
     */
    public static CorpLogic getInstance() {
        // Double-checked locking; the second check inside the lock keeps two racing callers from
        // building two instances.
        if (null == instance) {
            synchronized (CorpLogic.class) {
                if (null == instance) {
                    instance = new CorpLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 构造函数
     */
    private CorpLogic() {

    }

    /**
     * True for a user with a corp id above zero who is not a corp employee, the opposite employee
     * test from isCurrentCorpAuthed. With isCheck set, the authed flag must also be true: corpId
     * 5, not an employee and authed false gives false when isCheck is true but true when it is
     * false.
     */
    public boolean isCorpUserAuthed(boolean isCheck) {
        if (isCheck && !CorpLogic.getInstance().isAuthed()) {
            return false;
        }

        boolean corpUserAuthed = false;
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        if (null != userAccount && userAccount.getCorpId() > 0 && !userAccount.isCorpEmployee()) {
            corpUserAuthed = true;
        }

        return corpUserAuthed;
    }

    public void requestCorpInfo() {
        // Only corp employees fetch corp details; getNowUser is dereferenced directly, so a
        // logged-in user is required here.
        boolean isEmployeeCorp = AccountUtil.getInstance().getNowUser().isCorpEmployee();
        if (!isEmployeeCorp) {
            return;
        }

        // Posts with no body; success and failure both arrive through the callback, and only
        // receive can post an event.
        HttpClientManager.getInstance().postJsonObject(corpGetUrl, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    // Only a 200 code with a corp object writes to the database, but the
                    // GetCorpDetailEvent below is posted for any parsed code, so listeners must
                    // check the code they receive.
                    if (code == 200) {
                        JSONObject corpObject = jsonObject.optJSONObject("corp");
                        if (null != corpObject) {
                            String corpId = corpObject.optString("id");
                            String corpName = corpObject.optString("name");
                            String corpSimpleName = corpObject.optString("shortName");
                            String corpLogo = corpObject.optString("logo");
                            String corpQrcode = corpObject.optString("qrcodeUrl");

                            // Only non-blank fields are put, so an empty name or logo in the reply
                            // leaves the stored value as it was. The short name goes to corp_name
                            // and the full name to corp_entire_name.
                            ContentValues contentValues = new ContentValues();
                            if (StringUtil.hasNonBlankText(corpSimpleName)) {
                                contentValues.put("corp_name", corpSimpleName);
                            }
                            if (StringUtil.hasNonBlankText(corpName)) {
                                contentValues.put("corp_entire_name", corpName);
                            }
                            if (StringUtil.hasNonBlankText(corpLogo)) {
                                contentValues.put("corp_logo", corpLogo);
                            }
                            if (StringUtil.hasNonBlankText(corpQrcode)) {
                                contentValues.put("corp_qrcode", corpQrcode);
                            }
                            // Updates the row whose _id matches the id string from the reply.
                            CorpDBUtil.getInstance().update(contentValues, "_id", corpId);
                        }
                    }

                    HiApplication.getInstance().postBusEvent(new GetCorpDetailEvent(code));
                } catch (JSONException e) {
                    LogUtil.d("CorpLogic", "Failed to parse corp info !");
                }
            }

            @Override
            public void fail(int i, String s) {
                // A transport failure only logs; no GetCorpDetailEvent is posted in this case.
                LogUtil.d("CorpLogic", "Failed to get corp info !");
            }
        });
    }

    /**
     * 获取当前用户企业号信息
     *
     * @return 当前用户企业号信息
     */
    public CorpInfoEntity getCurrentCorp() {
        // Returns null when no user is logged in; a user whose corp id is 0 or below also yields
        // null through getCorpById.
        UserAccount currentUserAccount = AccountUtil.getInstance().getNowUser();
        if (null != currentUserAccount) {
            return getCorpById(currentUserAccount.getCorpId());
        }

        return null;
    }

    /**
     * 返回当前用户是否 当前用户在当前企业号内成功验证
     *
     * @return 是否验证成功
     */
    public boolean isCurrentCorpAuthed() {
        UserAccount currentUserAccount = AccountUtil.getInstance().getNowUser();

        // Verified here means the corp employee flag is set on a user whose corp id is positive.
        return null != currentUserAccount && currentUserAccount.getCorpId() > 0 && currentUserAccount.isCorpEmployee();
    }

    /**
     * 当前用户是否有所属企业号
     *
     * @return 是否有所属企业号
     */
    public boolean hasCurrentCorp() {
        UserAccount currentUserAccount = AccountUtil.getInstance().getNowUser();

        return null != currentUserAccount && currentUserAccount.getCorpId() > 0;
    }

    /**
     * 当前用户是否为企业号管理员
     *
     * @return 是否为企业号管理员
     */
    public boolean isTopManager() {
        UserAccount account = AccountUtil.getInstance().getNowUser();
        // Requires corp id 1 plus an employee info object whose top-manager flag is set; a user in
        // any other corp gets false.
        return null != account && account.getCorpId() == 1L
            && null != account.getEmployeeInfo() && account.getEmployeeInfo().isTopMgr();
    }

    /**
     * Calls (the "call" entries of the contact pickers) belong to the corp: only a user verified
     * in the current corp has them.
     */
    public boolean isCallEnabled() {
        return isCurrentCorpAuthed();
    }

    /**
     * A top manager's calls are restricted: the dial panel, phone contacts and phone book show only
     * where the server's voip switches turn them on (VoipConfig.voipTopmgrShow*).
     */
    public boolean isCallRestricted() {
        return isTopManager();
    }

    /**
     * Meetings are searched and shown only for a user verified in the current corp.
     */
    public boolean isMeetingEnabled() {
        return isCurrentCorpAuthed();
    }

    /**
     * The corp's recommended apps are shown only for a user verified in the current corp.
     */
    public boolean isRecommendEnabled() {
        return isCurrentCorpAuthed();
    }

    /**
     * 当前用户是不否官方企业成员
     *
     * @return 是官方企业成员
     */
    public boolean isOfficialCorp() {
        // Unlike isOfficialCorpAuthed, this checks only the corp id kept by AccountUtil, not
        // whether the user is a verified employee.
        return AccountUtil.getInstance().getCorpId() == 1L;
    }

    /**
     * 当前用户是不否官方企业成员
     *
     * @return 是官方企业成员
     */
    public boolean isOfficialCorpAuthed() {
        UserAccount account = AccountUtil.getInstance().getNowUser();
        return null != account && account.getCorpId() == 1L
            && account.isCorpEmployee();
    }

    /**
     * 指定corpId是否是当前用户的所属的企业号
     *
     * @param corpId 指定corpId
     * @return 是否是当前corp
     */
    public boolean isCurrentCorp(long corpId) {
        boolean corp = false;
        // A corp id of 0 never matches, and the user must be a verified employee with a positive
        // corp id; corpId 7 matches only when that employee's corp id is also 7.
        if (corpId != 0) {
            //取得当前登录用户
            UserAccount account = AccountUtil.getInstance().getNowUser();
            //当前用户属于企业号时
            if (null != account && account.getCorpId() > 0 && account.isCorpEmployee()) {
                //当前用户所属企业号相同
                if (corpId == account.getCorpId()) {
                    corp = true;
                }
            }
        }
        return corp;
    }

    /**
     * 指定联系人选择器选项是否为当前登录用户所属企业号的成员
     *
     * @param selectSort 联系人选择器选项
     * @return 是否为同一企业号的成员
     */
    public boolean isContactInCurrentCorp(ContactsSelectSort selectSort) {
        Friend selectMan = ContactManager.getInstance()
                .getFriendById(selectSort.getFriendId());
        // A contact unknown to ContactManager counts as outside the corp.
        return null != selectMan && isCurrentCorp(selectMan.getCorpId());
    }

    /**
     * 指定联系人选择器是否为当前登录用户所属企业号的成员
     * 和isContactInCurrentCorp一样
     *
     * @param selectableContact 指定联系人选择器选项
     * @return 是否为同一企业号的成员
     */
    public boolean isContactItemInCurrentCorp(SelectableContact selectableContact) {
        Friend selectMan = ContactManager.getInstance()
                .getFriendById(selectableContact.getFriendId());
        return null != selectMan && isCurrentCorp(selectMan.getCorpId());
    }

    /**
     * 在后台线程读取当前企业号的管理员状态并广播
     */
    public void refreshManageAuthority() {
        // The corp lookup reads the database, so it runs on the shared thread pool. The event
        // carries the stored corp type as the manager value and is not posted when the user has no
        // corp row.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CorpInfoEntity corpInfo = CorpLogic.this.getCurrentCorp();
                if (corpInfo != null) {
                    HiApplication.getInstance().postBusEvent(
                            new GetManageAuthorityEvent(corpInfo.getCorpType(), null));
                }
            }
        });
    }

    /**
     * 根据企业号id获取企业信息
     *
     * @param corpId corpId
     * @return 企业信息entity
     */
    public CorpInfoEntity getCorpById(long corpId) {
        // Ids of 0 or below skip the database and return null.
        if (corpId > 0) {
            return (CorpInfoEntity) CorpDBUtil.getInstance().get(corpId);
        }
        return null;
    }

    @Override
    public List<String> getKeys() {
        // Subscribes this receiver to the server's event notification key; onResponse acts only on
        // CorpEventResponse instances.
        List<String> keys = new ArrayList<String>();
        keys.add("event:event_notify");
        return keys;
    }

    /**
     * Timeouts are ignored; no retry is made for event notifications.
     */
    @Override
    public void onTimeout(ProtocolCommand command) {

    }

    @Override
    public void onResponse(BaseResponse baseResponse, ProtocolCommand command) {
        if (baseResponse instanceof CorpEventResponse) {
            CorpEventResponse response = (CorpEventResponse) baseResponse;
            // The single event is wrapped in a list so it takes the same processEvents path as
            // batched events.
            List<EAppEvent> events = new ArrayList<EAppEvent>();
            events.add(response.getCorpEvent());
            processEvents(events);
        }
    }

    /**
     * 保存企业验证信息
     *
     * @param qrtId qrtid
     * @param corpInfo corpInfo
     * @param beepAuth 验证信息的Entity
     */

    public void saveCorpAuth(long qrtId, CorpInfoEntity corpInfo, final EappAuthEntity beepAuth) {

        // The fresh UserAccount only backs the builder, which collects the columns to change;
        // updateUserInfo at the end applies them to the stored account.
        UserAccount user = new UserAccount();
        LoginCVBuilder builder = new LoginCVBuilder(user);

        builder.setEappQtid(qrtId);
        //response corpInfo 不是null
        if (null != corpInfo && corpInfo.getCorpId() > 0) {
            boolean isHasRecord = false;
            //corpInfo根据corpId写入数据库
            builder.setEappCorpId(corpInfo.getCorpId())
                    .setBeepAgentId(corpInfo.getAppAgentType() != null
                        ? corpInfo.getAppAgentType().getAppAgentId() : 0);
            // An existing corp row is updated in place; if there is none, the whole entity is
            // inserted below.
            CorpInfoEntity localCorp = CorpLogic.getInstance().getCorpById(corpInfo.getCorpId());
            if (null != localCorp) {
                ContentValues values = new ContentValues();
                // A field is written when the stored value is empty or differs from the reply;
                // stored name "A" with reply "B" puts corp_name "B".
                if (TextUtils.isEmpty(localCorp.getLogo())
                    || !localCorp.getLogo().equals(corpInfo.getLogo())) {
                    values.put("corp_logo", corpInfo.getLogo());
                }

                if (TextUtils.isEmpty(localCorp.getCorpName())
                    || !localCorp.getCorpName().equals(corpInfo.getCorpName())) {
                    values.put("corp_name", corpInfo.getCorpName());
                }

                if (values.size() > 0) {
                    values.put("corp_name", corpInfo.getCorpName());
                }


                CorpDBUtil.getInstance().update(values, "_id", localCorp.getCorpId());
                isHasRecord = true;
            }

            if (!isHasRecord) {
                CorpDBUtil.getInstance().insert(corpInfo);
            }
        } else {
            //corpInfo为空时，企业号id置为0
            LogUtil.D("CorpLogic", "saveCorp " + 0);
            builder.setEappCorpId(0);
        }

        //如果验证信息的Entity不为null，则从Entity中取出相关的属性，保存到UserValues内
        if (null != beepAuth) {
            // The status string is parsed as an int; an empty status stores 0, while non-numeric
            // text would throw from parseInt.
            builder.setEappAuthed(beepAuth.isAuthed())
                    .setEappStatus(!TextUtils.isEmpty(beepAuth.getStatus())
                        ? Integer.parseInt(beepAuth.getStatus()) : 0)
                    .setEappUserId(beepAuth.getUserId())
                    .setBeepIsRefresh(beepAuth.isAuthNeeded());

            LogUtil
                    .printStackTrace("BeepAuthTrace" + beepAuth.isAuthNeeded());
            // The authed flag is set whenever an auth entity is present, whatever
            // beepAuth.isAuthed() returns; the null branch leaves the flag unchanged.
            setAuthed(true);
        } else {
            //验证信息的Entity为null，则将UserValues中间值设置为0或空或false
            builder.setEappAuthed(false)
                    .setEappStatus(0)
                    .setEappUserId("")
                    .setBeepIsRefresh(false);
        }

        AccountUtil.getInstance().updateUserInfo(builder);
        // Listeners get the entity's own authed value. A null or unauthed entity therefore
        // broadcasts false, which makes notifyAuthChanged wipe the Beep data.
        boolean isAuthed = null != beepAuth && beepAuth.isAuthed();
        notifyAuthChanged(isAuthed);
    }

    /**
     * 处理内容如管理员权限变更等 eapp事件
     *
     * @param events 事件列表
     */
    public void processEvents(List<EAppEvent> events) {
        // A null list is ignored; null entries are skipped inside dispatchEvent.
        if (events != null) {
            for (EAppEvent event : events) {
                dispatchEvent(event);
            }
        }
    }

    /**
     * 业务分发
     *
     * @param event 事件
     */
    private void dispatchEvent(final EAppEvent event) {
        if (event == null) {
            return;
        }

        LogUtil.d("CorpLogic", "XPLogin::processEvent EventEntity: " + event);
        switch (event.getSource()) {
            case "ee": //用户授权信息状态改变
                CorpLogic.getInstance().handleAuthEvent(event);
                break;
            case "sysServer": //系统指令
                CorpLogic.getInstance().handleIssueCommand(event);
                break;
            case "myPAccount": //我的帐号
            case "myApp": //我的应用
                break;
            case "pachat": //公共账号消息已读
                if ("seen".equals(event.getType())) {
                    if (!TextUtils.isEmpty(event.getKey())) {
                        // The key is "maxId,pachatid,pwid", and any other number of parts is
                        // ignored. With key "10,20,300" and timestamp 500, the read mark becomes
                        // (10, 20, 500), because the larger of pwid and the timestamp wins. Each
                        // part must parse as a long; parseLong throws otherwise, and nothing here
                        // catches it.
                        String[] temp = event.getKey().split(",");
                        if (temp.length == 3) {
                            long maxId = Long.parseLong(temp[0]);
                            long pachatid = Long.parseLong(temp[1]);
                            long pwid = Long.parseLong(temp[2]);
                            if (event.getTimestamp() > pwid) {
                                pwid = event.getTimestamp();
                            }
                            MessageReadManager.getInstance()
                                    .setPublicReadMessageId(
                                            maxId, pachatid, pwid);
                        }
                    }
                }
                break;
            case "manager": //管理员
                CorpLogic.getInstance().handleManagerEvent(event);
                break;
            default:
                break;
        }
    }

    /**
     * 处理管理员事件
     *
     * @param event eapp事件
     */
    private void handleManagerEvent(EAppEvent event) {
        // Only "status_change" events act. The key is the new manager value as an integer, written
        // to corp_is_manager on the current corp's row and broadcast in a GetManageAuthorityEvent.
        if (event != null && "status_change".equals(event.getType())) {
            LogUtil.I("CorpLogic", "XPLogin::Receive issue command " + event);

            ContentValues cv = new ContentValues();
            cv.put("corp_is_manager", Integer.parseInt(event.getKey()));
            CorpDBUtil.getInstance().update(cv, "_id",
                    AccountUtil.getInstance().getCorpId());

            HiApplication.getInstance().postBusEvent(
                    new GetManageAuthorityEvent(Integer.parseInt(event.getKey()), null));
        }
    }

    /**
     * Builds a local upload-log command and runs it through handleIssueCommand, so it faces the
     * same checks as a server-sent one: a non-blank trace id, platform 8, a begin above 0 and an
     * end above the begin. Times go from milliseconds to seconds, so start 5000 gives begin 5, and
     * the end is the current time. The duration only becomes part of the trace id
     * "imid_duration_now".
     */
    public void uploadLog(long start, long duration) {
        UploadLogEntity uploadLog = new UploadLogEntity();
        uploadLog.setForce("1");
        uploadLog.setBeginTimestamp(start / 1000);
        uploadLog.setDestUrl("http://file.example/himonitor/index.php/upload/log");
        uploadLog.setEndTimestamp(System.currentTimeMillis() / 1000);

        IssueCommandEntity issueCommand = new IssueCommandEntity();
        issueCommand.setCommandType(ISSUE_COMMAND_TYPE.UPLOAD_LOG);
        issueCommand.setPlatform(8);
        issueCommand.setType("voip");
        issueCommand.setTraceId(AccountUtil.getInstance().getImid() + "_"
                + duration + "_" + System.currentTimeMillis());
        issueCommand.setContentEntity(uploadLog);

        EAppEvent event = new EAppEvent();
        event.setKey("");
        event.setSource("sysServer");
        event.setType("issue_command");
        event.setIssueCommand(issueCommand);
        // Server time shifted left by 20 bits; handleIssueCommand stores it through
        // PreferenceUtil.updateServerTimestamp.
        event.setTimestamp(ServerTimeLogic.getInstance().getServerTime() << 20);

        CorpLogic.getInstance().handleIssueCommand(event);
    }

    /**
     * 处理系统指令
     *
     * @param event eapp事件
     */
    private void handleIssueCommand(EAppEvent event) {
        if (event == null) {
            return;
        }
        if ("issue_command".equals(event.getType())) {
            LogUtil.I("CorpLogic", "XPLogin::Receive issue command " + event);

            // The server timestamp is stored for every issue_command event, before the checks
            // below can drop it.
            PreferenceUtil.updateServerTimestamp(event.getTimestamp());

            // Commands without a trace id, or for a platform other than 8, are dropped.
            if (event.getIssueCommand() == null || !StringUtil.isNotBlank(event.getIssueCommand().getTraceId())
                || event.getIssueCommand().getPlatform() != 8) {
                return;
            }
            final String uploadKey;
            switch (event.getIssueCommand().getCommandType()) {
                case UPLOAD_LOG:
                    LogUtil.I("CorpLogic", "Receive issue command: upload_log." + event.getIssueCommand());
                    UploadLogEntity uploadLogEntity = (UploadLogEntity) event.getIssueCommand().getContentEntity();
                    // An upload needs a positive begin time, an end strictly after it and a
                    // destination; begin 100 with end 100 is rejected.
                    if (uploadLogEntity == null || uploadLogEntity.getBeginTimestamp() <= 0
                            || uploadLogEntity.getEndTimestamp() <= uploadLogEntity.getBeginTimestamp()
                            || !StringUtil.isNotBlank(uploadLogEntity.getDestUrl())) {
                        return;
                    }

                    // A null upload key from UploadUtil aborts the upload.
                    uploadKey = UploadUtil.buildUploadParams(
                            event.getIssueCommand().getTraceId(), event.getIssueCommand().getType(), 0L, null);
                    if (uploadKey == null) {
                        return;
                    }

                    // Both timestamps are in seconds, so they are scaled back to milliseconds
                    // before being turned into hour keys for LogUtil.uploadLog.
                    int force = UploadUtil.getHourKey((uploadLogEntity.getBeginTimestamp()) * 1000L);
                    int logLevel = UploadUtil.getHourKey((uploadLogEntity.getEndTimestamp()) * 1000L);
                    LogUtil.uploadLog(
                            uploadLogEntity.isForce(), force,
                            logLevel, uploadLogEntity.getDestUrl(), uploadKey);
                    break;
                case SET_LOG_LEVEL:
                    LogUtil.I("CorpLogic", "Receive issue command: set_log_level." + event.getIssueCommand());
                    SetLogLevelEntity setLogLevelEntity = (SetLogLevelEntity) event.getIssueCommand().getContentEntity();
                    // A log level change needs both a level and a positive duration; otherwise the
                    // command is ignored.
                    if (setLogLevelEntity != null && setLogLevelEntity.getSLevel() != null
                            && setLogLevelEntity.getDuration() > 0) {
                        LogUtil.setLogLevel(setLogLevelEntity.getSLevel().getCLevel(), setLogLevelEntity.getDuration());
                    }
                    break;
                default:
                    break;
            }
        } else if ("corp_auth".equals(event.getType())) {
            final CorpAuthEntity corpAuthEntity = event.getCorpAuth();
            if (corpAuthEntity != null) {
                LogUtil.w("CorpLogic", "receive corpAuth:" + corpAuthEntity);
                // Only platform 8 is handled, and the checks are exclusive in this order. An
                // invalid AES key retries login; otherwise an expired sign refreshes the cookie;
                // otherwise an expired device binding queries the gate status.
                if (corpAuthEntity.getPlatform() == 8) {
                    if (corpAuthEntity.isInvalidAesKey()) {
                        XPLoginLogic.getInstance().retryLogin();
                    } else if (corpAuthEntity.isHisignExpired()) {
                        LogUtil.w("CorpLogic", "HiSignExpired & RefreshCookie");
                        HiApplication.getInstance().postBusEvent(new RefreshCookieEvent());
                    } else if (corpAuthEntity.isDeviceBindExpired()) {
                        EmployeeGateLogic.sendQueryStatus();
                    }
                }
            }
        }

        // Checked after the type chain rather than as another branch of it; a "loadpage" event
        // forces a splash screen refresh.
        if ("loadpage".equals(event.getType())) {
            LogUtil.I("AdLogic", "preview event");
            AdLogic.getInstance().refreshSplashScreen(true);
        }
    }

    /**
     * 处理授权相关事件
     *
     * @param event eapp事件
     */
    private void handleAuthEvent(EAppEvent event) {
        if (event != null) {
            switch (event.getType()) {
                case "authAction":
                    String status = event.getKey();
                    // An empty key leaves the status unchanged; a non-numeric key is caught and
                    // logged.
                    if (!TextUtils.isEmpty(status)) {
                        try {
                            int user_status = Integer.parseInt(status);
                            //更新用户信息的联系人状态
                            AccountUtil.getInstance().setStatus(user_status);
                        } catch (Exception e) {
                            LogUtil.e("CorpLogic", "Exception", e);
                        }
                    }
                    break;
                case "update":
                    break;
                case "authed":
                    String authString = event.getKey();
                    if (!TextUtils.isEmpty(authString)) {
                        // The key is split on dots into three parts, and the first part is either
                        // "all" or this device's id. For "all", the second part is the true/false
                        // flag and the third is ignored; for a device id, the second part is the
                        // auth token and the third is the flag. "all.true.x" enables corp data,
                        // while "<deviceId>.tok.false" stores token "tok" and disables it. Keys
                        // naming another device are ignored.
                        String[] authStrings = authString.split("\\.");
                        if (authStrings.length == 3
                                && !TextUtils.isEmpty(authStrings[0])
                                && !TextUtils.isEmpty(authStrings[1])
                                && null != AccountUtil.getInstance().getNowUser()) {
                            String phoneid = PreferenceUtil.getDeviceId();
                            if ("all".equals(authStrings[0].toLowerCase(Locale.getDefault()))) {
                                if ("true".equals(authStrings[1]
                                                        .toLowerCase(Locale.getDefault()))) {

                                    // The device id is written back only under the old device id
                                    // strategy.
                                    if (!PreferenceUtil.isUsingNewDeviceIdStrategy()) {
                                        PreferenceUtil.setDeviceId(phoneid);
                                    }

                                    // Enabling rebuilds employee caches, fetches the department
                                    // tree, reloads apps and corp details, and requests sync,
                                    // group app contacts and the white list before broadcasting
                                    // true. The disabling branch instead clears employee data and
                                    // the white list and broadcasts false.
                                    AccountUtil.getInstance().setNotifyEnabled(true);
                                    EmployeeCache.getInstance().buildAll(false);
                                    EmployeeLogic.getInstance().fetchDeptTree(1, 1, 500);
                                    //同事应用刷新
                                    EmployeeLogic.getInstance().refreshBuddyInfo();

                                    //应用中心 应用刷新
                                    EappLogic.getInstance().reloadEapps();
                                    CorpLogic.getInstance().requestCorpInfo();

                                    //请求拉取同步数据
                                    PinEventSyncManager.getInstance().requestSync();

                                    //群聊相关应用请求
                                    GroupAppLogic.getInstance().requestUnreadAppContacts();

                                    WhiteListManager.getInstance().requestWhiteList();

                                    notifyAuthChanged(true);
                                } else {
                                    AccountUtil.getInstance().setNotifyEnabled(false);

                                    //清除同事应用缓存
                                    EmployeeLogic.getInstance().clearEmployeeData();

                                    //应用中心 应用刷新
                                    EappLogic.getInstance().reloadEapps();

                                    WhiteListManager.getInstance().setWhiteList(null);
                                    notifyAuthChanged(false);
                                }
                            } else if (!TextUtils.isEmpty(phoneid)
                                    && phoneid.equals(authStrings[0].toLowerCase(Locale.getDefault()))) {
                                if ("true".equals(authStrings[2]
                                                        .toLowerCase(Locale.getDefault()))) {

                                    if (!PreferenceUtil.isUsingNewDeviceIdStrategy()) {
                                        PreferenceUtil.setDeviceId(phoneid);
                                    }
                                    AccountUtil.getInstance().setNotifyEnabled(true);
                                    // Unlike the "all" form, the per-device form stores the token
                                    // from the middle part in both outcomes.
                                    AccountUtil.getInstance().setAuthToken(authStrings[1]);
                                    EmployeeCache.getInstance().buildAll(false);
                                    EmployeeLogic.getInstance().fetchDeptTree(1, 1
                                            , 500);
                                    //同事应用刷新
                                    EmployeeLogic.getInstance().refreshBuddyInfo();
                                    //应用中心 应用刷新
                                    EappLogic.getInstance().reloadEapps();
                                    CorpLogic.getInstance().requestCorpInfo();

                                    //请求拉取同步数据
                                    PinEventSyncManager.getInstance().requestSync();
                                    //群聊相关应用请求
                                    GroupAppLogic.getInstance().requestUnreadAppContacts();
                                    WhiteListManager.getInstance().requestWhiteList();
                                    notifyAuthChanged(true);
                                } else {
                                    AccountUtil.getInstance().setNotifyEnabled(false);
                                    AccountUtil.getInstance().setAuthToken(authStrings[1]);

                                    //清除同事应用缓存
                                    EmployeeLogic.getInstance().clearEmployeeData();

                                    //应用中心 应用刷新
                                    EappLogic.getInstance().reloadEapps();

                                    WhiteListManager.getInstance().setWhiteList(null);
                                    notifyAuthChanged(false);
                                }
                            }
                        }
                    }
                    break;
                case "join":
                    String joined = event.getKey();
                    // Only the exact string "true" counts as joined; it restarts the gate query
                    // from step 0 before posting CorpJoinEvent. Any other key sends UI event 8.
                    if ("true".equals(joined)) {
                        EmployeeGateLogic.queryStep(0);
                        EmployeeGateLogic.resetFetchPending();
                        HiApplication.getInstance().postBusEvent(new CorpJoinEvent());
                    } else {
                        UIEvent.getInstance().send(8);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 跳转认证界面(Application Context)
     *
     * @param context context
     */
    public boolean gotoAuthPage(Context context) {
        // Uses log type 125 and request code -1, which makes startAuthActivity call startActivity
        // rather than startActivityForResult.
        return gotoAuthPageIfNeeded(context, 125, -1);
    }

    public boolean gotoAuthPageForResult(Activity activity, int requestCode) {
        return gotoAuthPageIfNeeded(activity, 125, requestCode);
    }

    private boolean gotoAuthPageIfNeeded(Context context, int logType, int requestCode) {
        final UserAccount user = AccountUtil.getInstance().getNowUser();

        // Returns false, meaning nothing needs doing, when there is no user, no corp, or the user
        // is already a corp employee.
        if (null == user || user.getCorpId() <= 0 || user.isCorpEmployee()) {
            return false;
        }

        // While the update dialog is showing, no page opens, but true is still returned so callers
        // treat the step as handled.
        if (AppUpdater.dialog != null && AppUpdater.dialog.isShowing()) {
            LogUtil.d("CorpLogic", "gotoAuthPage CANCEL BY UPGRADE.");
            return true;
        }

        // A user not yet corp-authed goes to the auth web page. An authed one goes through the
        // Beep gesture check, whose saved-gesture callback refreshes the Beep ticket with the same
        // request code.
        if (!user.isCorpAuthed()) {
            LogUtil.d("CorpLogic", "gotoAuthPage");
            startAuthActivity(context, logType, requestCode);
        } else {
            BeepLogic.getInstance().checkGestureExist(context, new BeepListenerAdapter(context, logType) {
                @Override
                public void onGestureSaved(String s) {
                    BeepLogic.getInstance().updateBeepTgt(context, requestCode);
                }
            });
        }
        return true;
    }

    /**
     * 具体处理认证界面跳转
     *
     * @param context     context
     * @param logtype     跳转类型
     * @param requestCode activity result code
     */
    public void startAuthActivity(final Context context, int logtype, int requestCode) {
        // The Beep verifying flag is set before the launch, so further calls made while
        // verification is in progress open no second page.
        if (!BeepLogic.getInstance().isVerifying()) {

            BeepLogic.getInstance().setVerifying(true);
            BeepLogic.getInstance().resetState();

            Intent intent = new Intent(context, HiAppActivity_.class);

            // The log type is passed as the hi_client_data query parameter of the auth URL.
            final String authUrl = WebAppUtils.replaceQueryParam(
                Constant.CORP_AUTH_URL, "hi_client_data", String.valueOf(logtype));

            intent.putExtra("hi_app_url", authUrl);
            intent.putExtra("hiAppKey", "-1");
            intent.putExtra("is_root", true);
            intent.putExtra("title", context.getString(R.string.do_auth_title));
            intent.putExtra("type", 0);
            intent.putExtra("show_menu", false);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // A result is requested only from an Activity whose request code is not -1.
            if (context instanceof Activity && (requestCode != -1)) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * 广播通知UI 标记联系人授权变化
     *
     * @param isAuthed 是否授权
     */
    private void notifyAuthChanged(final boolean isAuthed) {
        final AuthedChangeEvent changeEvent = new AuthedChangeEvent();
        changeEvent.setAuthed(isAuthed);
        HiApplication.getInstance().postBusEvent(changeEvent);
        // On success, the auth page identified by CORP_AUTH_URL is asked to close; when auth is
        // lost, the Beep data is wiped.
        if (isAuthed) {
            final CloseHiAppEvent closeHiAppEvent = new CloseHiAppEvent();
            closeHiAppEvent.setAppUrl(Constant.CORP_AUTH_URL);
            HiApplication.getInstance().postBusEvent(closeHiAppEvent);
        } else {
            BeepLogic.getInstance().wipeBeepData();
        }
    }

    /**
     * 企业是否验证通过
     *
     * @return 通过情况
     */
    public boolean isAuthed() {
        synchronized (authLock) {
            return authed;
        }
    }

    /**
     * 设置企业验证情况
     *
     * @param authed 验证状态
     */
    public void setAuthed(final boolean authed) {
        synchronized (authLock) {
            this.authed = authed;
        }
    }

}
