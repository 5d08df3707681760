/*
 * Handles the steps around a login made through the network manager. startLogin builds the account
 * credential string and sends it with a log id. retryLogin resends with the same id up to three
 * times, and loginSuccess resets the retry counter and starts the post-login work.
 * requestGroupCorps and requestTopicCorps ask CacheManager whether the corp id lists need a
 * refresh, passing listeners created on first use that refresh or clear the lists. Each marks its
 * XPLoginlogger step done when no work is left.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.event.RefreshCookieEvent;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.sync.StaffInfoSyncTask;
import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.eapp.logic.EmployeeGateLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class XPLoginLogic {

    private static final String TAG = "XPLogic";

    private static volatile XPLoginLogic sInstance;
    /**
     * Set by startLogin and reused by retryLogin and by the end log entry in loginSuccess.
     */
    private long logId;
    /**
     * Failed attempts since the last success; in this class only loginSuccess resets it.
     */
    private final AtomicInteger retryCount = new AtomicInteger();
    private GroupCorpListener groupCorpListener;
    private TopicCorpListener topicCorpListener;

    public static XPLoginLogic getInstance() {
        if (sInstance == null) {
            synchronized (XPLoginLogic.class) {
                if (sInstance == null) {
                    sInstance = new XPLoginLogic();
                }
            }
        }
        return sInstance;
    }

    @SuppressLint("TrulyRandom")
    private XPLoginLogic() {

    }

    public void loginSuccess() {
        retryCount.set(0);

        LogUtil.w(TAG, "XPLogin::login success");
        XPLoginlogger.log(XPLoginlogger.LogTypeEnum.XPLogin, "end " + logId);

        UserAccount user = AccountUtil.getInstance().getNowUser();
        // The beep service is cleared only for accounts with a corp id above 0.
        if (user != null && user.getCorpId() > 0) {
            BeepLogic.getInstance().clearBeepService();
        }

        OfflineMessageLogic.getInstance().setOfflineAllowed(true);

        EmployeeGateLogic.onLoginSuccess();
        EmployeeGateLogic.setOrgTreeWanted(true);
        EmployeeGateLogic.setFriendInfoWanted(true);

        StaffInfoSyncTask.register();
        // Offline messages are enabled earlier in this method, before they are requested here.
        OfflineMessageLogic.getInstance().requestOfflineMessage();
        HiApplication.getInstance().postBusEvent(new RefreshCookieEvent());

    }

    public void requestTopicCorps() {
        XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getTopicCorp, "begin get topic corp ids");
        CacheManager cache = CacheManager.getInstance();
        long now = ServerTimeLogic.getInstance().getServerTime();
        // When CacheManager reports no refresh is due, the topic corp step is closed here.
        // Otherwise the listener is handed over, and it closes the step itself when the user has
        // no corp.
        if (!cache.needRefreshCache(24, getTopicCorpListener(), now)) {
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getTopicCorp, "end");
            XPLoginlogger.corpDone = true;
            XPLoginlogger.reportAndClear("xploginlog");
        }
    }

    public void requestGroupCorps() {
        XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getGroupCorp, "begin get group corp ids");
        CacheManager cache = CacheManager.getInstance();
        long now = ServerTimeLogic.getInstance().getServerTime();
        // Works the same as requestTopicCorps with 22, but the done flag it sets is staffInfoDone.
        if (!cache.needRefreshCache(22, getGroupCorpListener(), now)) {
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getGroupCorp, "end");
            XPLoginlogger.staffInfoDone = true;
            XPLoginlogger.reportAndClear("xploginlog");
        }
    }

    class GroupCorpListener implements RefreshListener {

        @Override
        public void refresh() {
            UserAccount user = AccountUtil.getInstance().getNowUser();
            // A user with a corp id above 0 gets the group corp ids refreshed. Any other user has
            // them cleared, and the logging step ends at once.
            if (user != null && user.getCorpId() > 0) {
                GroupLogic.getInstance().refreshGroupCorpIds();
            } else {
                GroupLogic.getInstance().cleanGroupCorpIds();
                XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getGroupCorp, "end");
                XPLoginlogger.staffInfoDone = true;
                XPLoginlogger.reportAndClear("xploginlog");
            }
        }
    }

    class TopicCorpListener implements RefreshListener {

        @Override
        public void refresh() {
            UserAccount user = AccountUtil.getInstance().getNowUser();
            if (user != null && user.getCorpId() > 0) {
                TopicLogic.getInstance().updateTopicCorpIds();
            } else {
                TopicLogic.getInstance().clearTopicCorpIds();
                XPLoginlogger.log(XPLoginlogger.LogTypeEnum.getTopicCorp, "end");
                XPLoginlogger.corpDone = true;
                XPLoginlogger.reportAndClear("xploginlog");
            }
        }
    }

    /**
     * Created on first use and then reused, so CacheManager gets the same listener on every call.
     */
    public GroupCorpListener getGroupCorpListener() {
        if (groupCorpListener == null) {
            groupCorpListener = new GroupCorpListener();
        }
        return groupCorpListener;
    }

    public TopicCorpListener getTopicCorpListener() {
        if (topicCorpListener == null) {
            topicCorpListener = new TopicCorpListener();
        }
        return topicCorpListener;
    }

    public void retryLogin() {
        LogUtil.w(TAG, "XPLogin::login fail need retry " + retryCount.get());

        // Example: after a success the counter is 0. Failures raise it to 1, 2 and 3, and each
        // starts a new login; the fourth failure (4) stops retrying.
        int i = retryCount.incrementAndGet();

        if (i <= 3) {
            startLogin(logId);
        }
    }

    private String buildLoginParams() {
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user == null) {
            return null;
        }
        String bduss = user.getBduss();
        String stoken = user.getStoken();
        // Produces "android,bduss,hiuss,stoken", with each missing value as an empty string;
        // returns null when there is no current user.
        return String.format(Locale.getDefault(), "android,%s,%s,%s", bduss == null ? "" : bduss, user.getHiuss() == null ? "" : user.getHiuss(), stoken == null ? "" : stoken);
    }

    public void startLogin(long xpLoginId) {
        LogUtil.I(TAG, "XPLogin::start " + xpLoginId);

        this.logId = xpLoginId;

        // Null when no user is present, and it is sent as is.
        String params = buildLoginParams();


        LogUtil.D(TAG, "XPLogin::send command to login(normal).");
        NetManager.getInstance().loginByBduss(params, xpLoginId);

    }
}
