/*
 * Declares the native actions a web-app page can trigger: adding and removing calendar entries,
 * voice calls, storing account credentials, handing a UI handler to the updater, and decoding an
 * encrypted parameter string. Parameter names here do not always match the implementation's use of
 * them.
 */
package com.baidu.hi.webapp.core.webview.interactor;

import android.content.Context;
import android.os.Handler;

public interface HiAppInteractor {

    void sendMessageWithExtra(Context mContext, int mScheduleType, String mScheduleId, String mScheduleText,
                              String mCreateTime, String mTitle, String mContent, long mBeginTime,
                              long mEndTime, boolean mAllDay, int mRemindLater);

    void sendMessage(Context context, int mType, String mTitle, String mCreatTime);

    void registerHandler(Handler mHandler);

    void onAuthedStateChanged();

    String decodeParam(String cryptStr);

    String getEmailFolderList(Context mContext, String title, String encodeKeyStr);

    boolean saveAccount(String inUserName, String inPassword);

    void initVoice(final Context context);

    void clearAppCache(Context context, long adminId, long mWebAppId);

    void playVoice(Context context, long adminId, long domain, long phone, String callerMyName);
}
