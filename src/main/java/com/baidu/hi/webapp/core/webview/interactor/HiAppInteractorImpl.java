/*
 * Implements the web-app bridge by forwarding each call to an app-wide singleton: calendar entries
 * go to CalendarReminderManager, credentials to AccountUtil, the UI handler to AppUpdateManager,
 * call actions to InCallPresenter, and decoding to SecurityHelper. No state is kept, and the
 * presenter passed to the constructor is ignored.
 */
package com.baidu.hi.webapp.core.webview.interactor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.hi.calendar.CalendarReminderManager;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.security.SecurityHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenter;
import com.baidu.hi.webapp.update.AppUpdateManager;

public class HiAppInteractorImpl implements HiAppInteractor {
    private static final String TAG = "HiAppInteractorImpl";

    public HiAppInteractorImpl(WebViewPresenter webViewPresenter) {
    }

    @Override
    public void sendMessageWithExtra(
            Context mContext, int mScheduleType, String mScheduleId, String mScheduleText, String mCreateTime,
            String mTitle, String mContent, long mBeginTime, long mEndTime, boolean mAllDay,
            int mRemindLater) {
        CalendarReminderManager.getInstance().addToCalendar(mContext, mScheduleType, mScheduleId, mScheduleText,
                mCreateTime, mTitle, mContent, mBeginTime, mEndTime, mAllDay, mRemindLater, false);
    }

    @Override
    public void sendMessage(Context context, int mType, String mTitle, String mCreatTime) {
        // The context is cast to Activity, so a caller passing any other Context type gets a
        // ClassCastException.
        CalendarReminderManager.getInstance().removeFromCalendar((Activity) context, mType, mTitle, mCreatTime);
    }

    @Override
    public void onAuthedStateChanged() {
        LogUtil.d(TAG, "NotifyMail::onAuthedStateChanged");
    }

    @Override
    public void registerHandler(Handler mHandler) {
        AppUpdateManager.getInstance().setUIHandler(mHandler);
    }

    @Override
    public String getEmailFolderList(Context mContext, String title, String encodeKeyStr) {
        LogUtil.d(TAG, "NotifyMail::JS call getEmailFolderList  ---> "
                + "url: " + title + " data: " + encodeKeyStr);
        return "";
    }

    @Override
    public boolean saveAccount(String inUserName, String inPassword) {
        LogUtil.d(TAG, "NotifyMail::JS call saveAccount name|password:" + inUserName);
        // The stored credentials come straight from the page, and true is returned regardless of
        // what updateCredentials does.
        AccountUtil.getInstance().updateCredentials(inUserName, inPassword);

        return true;
    }

    @Override
    public void initVoice(Context context) {
        InCallPresenter.getInstance().startNewMultiCall(context);
    }

    @Override
    public void clearAppCache(Context context, long adminid, long appId) {
        // Despite the method name, this starts a multi-party conference from the given admin id
        // and leaves every cache alone.
        InCallPresenter.getInstance().startMultiConfFromCard(adminid);
    }

    @Override
    public void playVoice(Context context, long phone, long adminId, long domain, String callerMyName) {
        // The interface's second, third and fourth arguments arrive here named phone, adminId and
        // domain, and transfer receives the fourth, second and third in that order.
        InCallPresenter.getInstance().transfer(domain, phone, adminId, callerMyName);
    }

    @Override
    public String decodeParam(String cryptStr) {
        // Any exception or an empty decode result yields "", so callers cannot tell a failed
        // decode from an empty value.
        try {
            String decodeResult = SecurityHelper.decode(cryptStr);
            if (!TextUtils.isEmpty(decodeResult)) {
                return decodeResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
