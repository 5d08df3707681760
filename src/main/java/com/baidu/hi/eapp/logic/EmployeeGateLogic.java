/*
 * Drives the staged enterprise queries that run after login, using static flags shared by every
 * caller. queryStep runs one numbered stage. Stage 0 starts the corp info sync. Stage 1 asks for
 * the org tree and for buddy employee info. Stage 2 marks enterprise apps ready and sends the
 * whitelist and contact requests, which go out only for an authed corp. Stage 3 fetches manage
 * authority, corp info and pin event sync. Several requests go out only when flags set through the
 * setters and onLoginSuccess are already true, and reset clears all of them for a new session.
 */
package com.baidu.hi.eapp.logic;

import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.pinevent.PinEventSyncManager;
import com.baidu.hi.proxy.manager.WhiteListManager;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class EmployeeGateLogic {

    public static void setOrgTreeWanted(boolean orgTreeWanted) {
        EmployeeGateLogic.orgTreeWanted = orgTreeWanted;
    }

    public static void setFriendInfoWanted(boolean friendInfoWanted) {
        EmployeeGateLogic.friendInfoWanted = friendInfoWanted;
    }

    public static void setFriendListReady(boolean friendListReady) {
        EmployeeGateLogic.friendListReady = friendListReady;
    }

    private static final AtomicBoolean statusReset = new AtomicBoolean(false);

    private static boolean eappReady = false;

    private static boolean orgTreeWanted = false;   //是否需要查询组织树
    private static boolean friendInfoWanted = false;   //是否需要获取好友人员信息
    private static boolean friendListReady = false;   //是否已获取初始好友列表
    private static boolean loggedIn = false;

    // 是否仍可拉取企业应用，拉取一次后置为 false
    private static final AtomicBoolean fetchPending = new AtomicBoolean(true);

    /**
     * Holds at most one pending callback; onLoginSuccess clears it after calling it, so each
     * registration fires at most once.
     */
    private static LoginSuccessCallback loginCallback;

    public interface LoginSuccessCallback {
        void loginSuccess();
    }

    /**
     * Returns every flag to its start value, re-arms the one-shot app fetch and clears the
     * employee and medal counters and the corp authorization, so the next login starts from
     * scratch.
     */
    public static void reset() {
        statusReset.set(false);
        eappReady = false;
        orgTreeWanted = false;
        friendInfoWanted = false;
        friendListReady = false;
        loggedIn = false;
        resetFetchPending();
        EmployeeLogic.getInstance().resetEmployeeCounters();
        EmployeeLogic.getInstance().resetMedalCounters();
        CorpLogic.getInstance().setAuthed(false);
    }

    /**
     * 查询状态入口
     */
    public static void sendQueryStatus() {
        LogUtil.D("EmployeeGateLogic", "XPLogin === SendQueryStatusCommond");

        // Stage 0 starts the chain; the later stage numbers are passed in by other callers of
        // queryStep.
        queryStep(0);
    }

    public static void queryStep(int flag) {

        LogUtil.D("EmployeeGateLogic", "XPLogin === getEmployeeEappAndPublic " + flag);
        switch (flag) {
            case 0:
                // 网络请求企业配置信息
                EappLogic.getInstance().startSyncCorpInfo();
                break;
            case 1:
                //查询组织树
                queryOrgTree();
                //查询好友信息
                queryFriendInfo();
                break;
            case 2:
                // This reloads apps only if login has already happened; onLoginSuccess does not
                // retry the fetch, so a later login triggers nothing from here.
                markEappReady();
                queryFriendEnterpriseStaff();
                queryWhitelist();
                break;
            case 3:
                //获取管理权限
                EmployeeLogic.getInstance().fetchManageAuthority();
                CorpLogic.getInstance().requestCorpInfo();
            	PinEventSyncManager.getInstance().requestSync();
                break;
            default:
                break;
        }
    }

    private static void queryWhitelist() {
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            LogUtil.d("EmployeeGateLogic", "getWhitelist");
            WhiteListManager.getInstance().requestWhiteList();
        }
    }

    private static void queryFriendEnterpriseStaff() {
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            // 好友企业同事信息
            GroupAppLogic.getInstance().requestUnreadAppContacts();
        }
    }

    private static void markEappReady() {
        eappReady = true;
        tryFetchEmployeeEapp();
    }

    /**
     * loggedIn is set before the callback runs, so the callback already sees isLoggedIn as true.
     */
    public static void onLoginSuccess() {
        loggedIn = true;
        if (loginCallback != null) {
            loginCallback.loginSuccess();
            loginCallback = null;
        }
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * If login has already happened, the new callback runs right away instead of waiting.
     */
    public static void setLoginCallback(LoginSuccessCallback loginCallback) {
        EmployeeGateLogic.loginCallback = loginCallback;
        if (isLoggedIn()) {
            onLoginSuccess();
        }
    }

    public static void resetFetchPending() {
        fetchPending.set(true);
    }

    private static void tryFetchEmployeeEapp() {
        // compareAndSet flips fetchPending to false in one step, so repeated calls reload the apps
        // only once until resetFetchPending re-arms it.
        if (eappReady && loggedIn && fetchPending.compareAndSet(true, false)) {
            EappLogic.getInstance().reloadEapps();
        }
    }

    private static synchronized void queryOrgTree() {
        if (loggedIn && orgTreeWanted) {
            LogUtil.D("EmployeeGateLogic", "XPLogin::准备:查询组织树");
            EmployeeLogic.getInstance().fetchDeptTree(1, 1, 500);
            // Clearing the flag makes the tree fetch happen once per request; queryFriendInfo does
            // not clear its flag, so every stage 1 fetches buddy info again while its flags stay
            // true.
            setOrgTreeWanted(false);
        }
    }

    private static synchronized void queryFriendInfo() {
        if (loggedIn && friendListReady && friendInfoWanted) {
            LogUtil.i("EmployeeGateLogic", "XPLogin::准备:查询好友企业员工信息");
            EmployeeLogic.getInstance().refreshBuddyInfo();
        }
    }

}
