package com.baidu.hi.logic;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.CommonWebView;
import com.baidu.hi.activities.Login;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.KickoutUserCommand;
import com.baidu.hi.bean.command.LoginReadyCommand;
import com.baidu.hi.bean.command.SetStatusCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.net.BaseTextItem;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.push.hicore.local.LocalLoginInfo;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Signs the user in to the Hi server through the core service, and follows the login state that
 * the core reports: a logged-in state with code 200 makes the account current and, once the user
 * database key is there, finishes the login.
 */
public class LoginLogic implements BaseTextItem, CommandReceiver {

    private static final String TAG = "LoginLogic";

    /**
     * Code of a successful login in a LS_LOGGEDIN state.
     */
    static final long LOGIN_OK = 200;

    /**
     * Login input handed over from a web page or a note: what kind of account and the value to
     * prefill.
     */
    public static class LoginInputData implements java.io.Serializable {
        private String accountType;
        private String inputType;
        private String data;
        private String countryCode = "86";

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public String getInputType() {
            return inputType;
        }

        public void setInputType(String inputType) {
            this.inputType = inputType;
        }

        /**
         * The input type ("tel" or "mail") decides which login form is shown.
         */
        public String getType() {
            return inputType;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }
    }

    /**
     * Receives the country list for the phone login form.
     */
    public interface LoginCallback {
        void onGotSuccess(List<CountryInfo> countryList);
    }

    private static volatile LoginLogic instance;

    /**
     * The last response to a login-related command; cleared on logout.
     */
    public volatile BaseResponse loginResponse;

    /**
     * Set by the first message sync after a login.
     */
    public final AtomicBoolean syncHandled = new AtomicBoolean(false);

    /**
     * Seqs of the user-info updates sent, so their replies can be matched.
     */
    public final Set<Integer> userInfoRequestSeqs = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    /**
     * The account being signed in, and the values it was signed in with.
     */
    private volatile UserAccount currentAccount;
    private volatile int currentLoginType;
    private volatile LoginCVBuilder loginBuilder;
    private volatile boolean loggingIn = false;
    private volatile boolean loginFinished = false;
    /**
     * The log id of the last login, which the requests of its first sync carry.
     */
    private volatile long loginLogId;
    /**
     * A kick-out's notice kept for the next Login, when no screen was open to show it.
     */
    private volatile String kickoutNotice;

    private LoginLogic() {
    }

    public static LoginLogic getInstance() {
        if (instance == null) {
            synchronized (LoginLogic.class) {
                if (instance == null) {
                    instance = new LoginLogic();
                }
            }
        }
        return instance;
    }

    public void setLoginBuilder(LoginCVBuilder builder) {
        this.loginBuilder = builder;
    }

    /**
     * The account of the login in progress, or of the last one.
     */
    public UserAccount getCurrentLoginInfo() {
        return currentAccount;
    }

    /**
     * Starts a server login for account. loginType says how the credentials were got (6: a
     * Passport session). True once the login is under way (false only without an account); the
     * result comes back through onLoginStateChanged.
     */
    public boolean login(UserAccount account, int loginType, boolean autoLogin) {
        if (account == null) {
            LogUtil.e(TAG, "login: no account");
            return false;
        }
        // a saved account that signs in again by itself (not the one being signed in) is an
        // auto-login: the caches wait for its syncs, the modules load what is stored
        boolean savedAccount = autoLogin && account != currentAccount;
        CacheManager.getInstance().setAutoLoginFlag(savedAccount);
        if (savedAccount) {
            CacheManager.getInstance().applyAutoLoginToModules();
        }
        currentAccount = account;
        currentLoginType = loginType;
        loggingIn = true;
        loginFinished = false;
        syncHandled.set(false);
        HiApplication.setAppStatus(HiApplication.AppStatus.CONNECTING);
        ConversationStatusUpdateLogic.getInstance().startTunnelConnect();
        if (!NetManager.getInstance().login(buildLoginInfo(account, loginType, autoLogin))) {
            // The core service is not connected yet: NetManager binds it, and once it connects
            // the login is sent again (requestLogin) with this account.
            LogUtil.w(TAG, "login waits for the core service");
        }
        return true;
    }

    LocalLoginInfo buildLoginInfo(UserAccount account, int loginType, boolean autoLogin) {
        LocalLoginInfo info = new LocalLoginInfo();
        info.account = account.account;
        info.password = account.getPassword();
        info.newUserName = account.newUsername;
        info.autoLogin = autoLogin;
        if (!TextUtils.isEmpty(account.vCode)) {
            info.verifyCode = new LocalLoginInfo.VerifyCode();
            info.verifyCode.code = account.vCode;
        }
        info.device = "android";
        info.appId = String.valueOf(account.getQtid());
        info.type = String.valueOf(loginType);
        info.lidType = String.valueOf(account.getUserType());
        info.bdussLogin = account.getBduss();
        info.stoken = account.getStoken();
        info.uid = account.getUid();
        info.hitoken = account.getHiToken();
        info.hiuss = account.getHiuss();
        info.deviceId = account.getDeviceId();
        info.deviceType = account.getDeviceIdType();
        return info;
    }

    /**
     * Logs in again with the current account (after the core service connected, or when the server
     * asks for it). Without an account that can log in by itself, nothing is sent.
     */
    public void requestLogin(boolean autoLogin) {
        if (loginFinished && NetManager.getInstance().isConnected()) {
            // The core still holds this login: it answers no new one, so the login stays as it is.
            LogUtil.w(TAG, "requestLogin: the core still holds the login");
            return;
        }
        UserAccount account = currentAccount;
        if (account == null) {
            account = AccountUtil.getInstance().getNowUser();
        }
        if (account == null || (TextUtils.isEmpty(account.getBduss()) && TextUtils.isEmpty(account.getPassword()))) {
            LogUtil.w(TAG, "requestLogin: no account to log in with");
            return;
        }
        login(account, currentAccount != null ? currentLoginType : account.getUserType(), autoLogin);
    }

    @Override
    public void onLoginStateChanged(LocalLoginState state, long err, LocalLoginResult result) {
        LocalLoginState.state_enum value = state != null ? state.getStateEnum() : null;
        LogUtil.i(TAG, "onLoginStateChanged: " + value + " err:" + err);
        if (value == LocalLoginState.state_enum.LS_LOGGEDIN) {
            if (err == LOGIN_OK && result != null) {
                onLoggedIn(result);
            }
        } else if (value == LocalLoginState.state_enum.LS_OFFLINE) {
            HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);
            // The core logs in again by itself once it can: the status bar follows that login.
            ConversationStatusUpdateLogic.getInstance().startTunnelConnect();
        } else if (value == LocalLoginState.state_enum.LS_UNLOGIN) {
            loggingIn = false;
            HiApplication.setAppStatus(HiApplication.AppStatus.LOGINFAILD);
            ConversationStatusUpdateLogic.getInstance().endTunnelConnect(false);
            if (result != null && result.kickout != null) {
                LogUtil.w(TAG, "kicked out: " + result.kickout.reason);
                CipherDbLogic.setKickedOut(true);
                // signed in elsewhere, not a failed login: signed out (on the main thread, as the
                // screens sign out) whichever screen is open
                final String reason = result.kickout.reason;
                ThreadUtil.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        signOutKickedOut(reason);
                    }
                }, 0);
                return;
            }
            UIEvent.getInstance().sendStringWithArg(4097, result != null ? result.hintFail : null, (int) err);
        }
    }

    /**
     * Signs out after a kick-out and tells the user that the account signed in elsewhere (with the
     * kick-out's reason when the core gave one) on the screen on top, and shows Login in place of
     * the open screens. With no screen open, Login tells it when it opens next.
     */
    void signOutKickedOut(String reason) {
        logout();
        String notice = TextUtils.isEmpty(reason) ? HiApplication.context.getString(R.string.kickout_signed_in_elsewhere)
                : HiApplication.context.getString(R.string.kickout_signed_in_elsewhere_reason, reason);
        BaseBridgeActivity top = BaseBridgeActivity.getTopActivity();
        if (top == null) {
            kickoutNotice = notice;
            return;
        }
        Toast.makeText(top, notice, Toast.LENGTH_LONG).show();
        top.startActivity(new Intent(top, Login.class));
        top.closeApplication();
    }

    /**
     * The kick-out notice that no screen was open to show, once; null without one.
     */
    public String takeKickoutNotice() {
        String notice = kickoutNotice;
        kickoutNotice = null;
        return notice;
    }

    private void onLoggedIn(LocalLoginResult result) {
        UserAccount account = currentAccount;
        if (account == null) {
            account = AccountUtil.getInstance().getNowUser();
            if (account == null) {
                LogUtil.e(TAG, "logged in without an account");
                return;
            }
            currentAccount = account;
        }
        try {
            account.imid = Long.parseLong(result.imid);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "bad imid in login result", e);
            return;
        }
        if (!TextUtils.isEmpty(result.hiuss)) {
            account.setHiuss(result.hiuss);
        }
        if (!TextUtils.isEmpty(result.accToken)) {
            account.setAccToken(result.accToken);
        }
        if (!TextUtils.isEmpty(result.bdussLogin)) {
            account.setBduss(result.bdussLogin);
            // kept in the passport cookie column, from which the next start reads it back
            account.buildPassportCookie();
        }
        account.lastLoginTime = System.currentTimeMillis();
        account.isLogin = 1;
        loggingIn = false;
        loginLogId = result.logid;
        AccountUtil.getInstance().setNowUser(account);
        UsersDbUtil.getInstance().insertUser(account);
        if (loginBuilder != null) {
            AccountUtil.getInstance().applyNowUser(loginBuilder);
        }
        HiApplication.setAppStatus(HiApplication.AppStatus.CONNECTION_OK);
        // The user database needs its key; without it the server is asked and doLoginSuccess runs
        // when the key arrives.
        if (CipherDbLogic.getInstance().checkUserDbKeyIntegrity(String.valueOf(account.imid))) {
            doLoginSuccess(account);
        }
    }

    /**
     * Ends a login once the user database can be opened: the account becomes the logged-in user
     * and the server is told the client is ready.
     */
    public void doLoginSuccess(UserAccount account) {
        if (account == null) {
            LogUtil.e(TAG, "doLoginSuccess: no account");
            return;
        }
        AccountUtil.getInstance().setNowUser(account);
        AccountUtil.getInstance().markLoggedIn();
        // online before the login reads as finished: whoever waits for that (the sign-in form,
        // a call dialled at once) finds the user online
        HiApplication.setAppStatus(HiApplication.AppStatus.LOGIN_READLY);
        loginFinished = true;
        // the syncs older than their limits refresh again
        CacheManager.getInstance().setHasAutoLogin(true, true);
        NetManager.getInstance().send(new LoginReadyCommand(true));
        // The user's notification settings, as the settings screens load them.
        HiApplication.currentUser = SettingLogic.getInstance().getCurrentEntity();
        // The first sync: the first page of the latest conversations (its answer ends the message
        // sync), the list timestamps and the server config; the status bar follows it.
        ConversationStatusUpdateLogic.getInstance().endTunnelConnect(true);
        ConversationLogic.getInstance().resetPaging();
        ConversationLogic.getInstance().sendLatestContactsRequest(loginLogId);
        TimestampLogic.getInstance().requestTimestamp();
        ServerConfigLogic.getInstance().syncServerTimeIfStale(loginLogId);
        UIEvent.getInstance().send(4100);
    }

    /**
     * True while the user has no usable login: no account, or one that was never finished.
     * checkServer also asks whether the account is marked logged in.
     */
    public boolean needLogin(boolean checkServer) {
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user == null || user.imid == 0 || TextUtils.isEmpty(user.getBduss())) {
            return true;
        }
        return checkServer && user.isLogin != 1;
    }

    public boolean needGotoLogin(boolean checkServer) {
        return needLogin(checkServer);
    }

    /**
     * True when the user still has to log in (SplashLogic.finishSplash opens the main screen only
     * when this is false).
     */
    public boolean checkLogin(boolean checkServer) {
        return needLogin(checkServer);
    }

    public boolean checkLoginState(boolean checkServer) {
        return !needLogin(checkServer);
    }

    public boolean isLoginFinished() {
        return loginFinished;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Forgets the state of the last login (on logout).
     */
    public void resetLoginState() {
        loggingIn = false;
        loginFinished = false;
        syncHandled.set(false);
        userInfoRequestSeqs.clear();
        currentAccount = null;
        loginBuilder = null;
    }

    public void clearLoginState() {
        resetLoginState();
    }

    /**
     * Logs out of the server and drops the login.
     */
    public void logout() {
        NetManager.getInstance().logout();
        AccountUtil.getInstance().markLoggedOut();
        // markLoggedOut marks only the stored row; the current user is logged out as well
        // (needLogin reads it).
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            user.isLogin = 2;
        }
        resetLoginState();
        loginResponse = null;
        // the contacts, groups and chats held for this account are not the next account's
        CacheManager.getInstance().clearModuleCaches();
        HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);
    }

    /**
     * Asks the server for a new captcha by logging in again with the same account.
     */
    public void retryCaptcha() {
        UserAccount account = currentAccount;
        if (account != null) {
            account.vCode = null;
            login(account, currentLoginType, false);
        }
    }

    /**
     * The saved login entry for a user name typed in the login form, or null.
     */
    public AccountUtil.UserEntry findCountry(String userKey) {
        if (userKey == null) {
            return null;
        }
        for (AccountUtil.UserEntry entry : AccountUtil.getUserList()) {
            if (userKey.equals(entry.userKey)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Shows the user as offline (invisible) to others, or online again.
     */
    public void setInvisible(boolean invisible) {
        int status = invisible ? 4 : 1;
        // The user's presence (userStatus, the "status" column), which the status menu reads; not
        // AccountUtil.setStatus, which keeps the corp status.
        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            user.userStatus = status;
        }
        PreferenceUtil.setUserStatus(status);
        NetManager.getInstance().send(new SetStatusCommand(status, ""));
    }

    /**
     * Opens the page where the user proves who he is (captcha, phone check).
     */
    public void openVerifyUrl(String verifyUrl, boolean fromLogin) {
        if (TextUtils.isEmpty(verifyUrl)) {
            return;
        }
        Activity top = com.baidu.hi.BaseActivity.getTopActivity();
        android.content.Context context = top != null ? top : HiApplication.context;
        Intent intent = new Intent(context, CommonWebView.class);
        intent.putExtra("url", verifyUrl);
        intent.putExtra("fromLogin", fromLogin);
        if (top == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void handleVerifyUrl(String verifyUrl, boolean fromLogin) {
        openVerifyUrl(verifyUrl, fromLogin);
    }

    public void showVerifyCode(String verifyUrl, boolean fromLogin) {
        openVerifyUrl(verifyUrl, fromLogin);
    }

    /**
     * Opens the login screen with data prefilled.
     */
    public void gotoLogin(Activity activity, LoginInputData data) {
        Intent intent = new Intent(activity, Login.class);
        intent.putExtra("loginInputData", data);
        activity.startActivity(intent);
    }

    /**
     * Logs another device of this user out.
     */
    public void kickOutPeer(PeerInfo peerInfo) {
        if (peerInfo == null) {
            return;
        }
        NetManager.getInstance().send(new KickoutUserCommand(AccountUtil.getInstance().getImid(), peerInfo));
        PeerInfoManager.getInstance().removeMultiPeerInfo(peerInfo);
    }

    public void exitPeer(PeerInfo peerInfo) {
        kickOutPeer(peerInfo);
    }

    /**
     * Hands the country codes that the phone login accepts to callback. Asks the login library's
     * auth server for them, off the main thread: through the
     * library's session manager once the library is set up, else with its country request to the
     * auth server that the setting eap.base.url names. A failure hands the callback a null list.
     */
    public void requestCountryList(final LoginCallback callback) {
        com.baidu.hi.utils.ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                List<CountryInfo> list = null;
                try {
                    com.baidu.eap.lib.IEAPSessionManager sessionManager = com.baidu.eap.lib.AuthRegistry.getSessionManager();
                    if (sessionManager != null) {
                        list = sessionManager.getCountryInfoList();
                    } else {
                        com.baidu.eap.lib.EapConfig config = new com.baidu.eap.lib.EapConfig.Builder(HiApplication.context).build();
                        com.baidu.eap.lib.requests.CountryInfoRequest.Response response = new com.baidu.eap.lib.network.RequestExecutor(
                                config, new com.baidu.eap.lib.network.SignatureManager(config))
                                .execute(new com.baidu.eap.lib.requests.CountryInfoRequest(config));
                        list = response.isSuccess() ? response.countryInfoList : null;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "requestCountryList", e);
                }
                callback.onGotSuccess(list);
            }
        });
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("user:set");
        keys.add("login:login_ready");
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        LogUtil.w(TAG, "timeout: " + command);
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        if (response == null) {
            return;
        }
        if ("set".equals(response.command) && userInfoRequestSeqs.remove(response.seq)) {
            loginResponse = response;
            // the screens that sent it hear 32 (updated) or 33 (failed); 65 means "no network"
            UIEvent.getInstance().send(response.code == 200 ? 32 : 33);
        } else if ("login_ready".equals(response.command)) {
            loginResponse = response;
        }
    }
}
