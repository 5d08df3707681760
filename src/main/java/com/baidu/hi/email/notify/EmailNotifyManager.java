/*
 * Singleton that routes email notifications to screens. needsAccountSetup and gotoAuthed decide
 * whether the user must first authenticate or save mail credentials. openEmailDetail and
 * openNotifyDetail validate a calendar event or a message notification, initialize the email core,
 * and start EmailViewActivity with the current user's corporate credentials and an operation code.
 * It also holds a pending notification and a pending attachment for other code to store and
 * retrieve.
 */
package com.baidu.hi.email.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.email.EmailManager;
import com.baidu.hi.email.R;
import com.baidu.hi.email.models.CalendarEventInfo;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.email.store.HiEmailAttachment;
import com.baidu.hi.email.ui.EmailViewActivity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

public class EmailNotifyManager {

    static final String TAG = EmailNotifyManager.class.getSimpleName();

    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null value also sees a fully constructed object.
     */
    private static volatile EmailNotifyManager instance = null;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private EmailMsgNotify pendingNotify = null;

    public EmailMsgNotify getPendingNotify() {
        return pendingNotify;
    }

    public void setPendingNotify(final EmailMsgNotify pendingNotify) {
        this.pendingNotify = pendingNotify;
    }

    public static EmailNotifyManager getInstance() {
        if (instance == null) {
            synchronized (EmailNotifyManager.class) {
                if (instance == null) {
                    instance = new EmailNotifyManager();
                }
            }
        }
        return instance;
    }

    private boolean isAccountAuthed() {
        final UserAccount acc = AccountUtil.getInstance().getNowUser();
        return acc != null && acc.isCorpEmployee();
    }

    private boolean isAccountComplete() {
        final UserAccount acc = AccountUtil.getInstance().getNowUser();
        // A null account counts as complete, yet needsAccountSetup still returns true for it
        // through isAccountAuthed. An employee with an email address but an empty password needs
        // setup.
        return acc == null || (!TextUtils.isEmpty(acc.getCorpEmail()) && !TextUtils.isEmpty(acc.getCorpEmailPwd()));
    }

    public boolean needsAccountSetup() {
        return !isAccountAuthed() || !isAccountComplete();
    }
    
    public boolean isEmailCoreReady() {
        LogUtil.d(TAG, "NotifyMail::isEmailCoreReady: " + false);
        // Always false, so initEmailCore initializes EmailManager on every call.
        return false;
    }
    
    public void initEmailCore() {
        LogUtil.d(TAG, "NotifyMail::initEmailCore");
        if (!isEmailCoreReady()) {
            EmailManager.getInstance().initialize(HiApplication.context, CipherDbLogic.getCommonDbKey());
        }
    }

    public void gotoAuthed(final Activity context, final int requetCode) {
        LogUtil.d(TAG, "NotifyMail::gotoAuthed: " + requetCode);
        // Authenticated employees go to a web page that saves mail credentials; everyone else is
        // sent to corporate authentication first. Both paths report back to the caller under
        // requetCode.
        if (isAccountAuthed()) {
            final Intent intent = new Intent(context, HiAppActivity_.class);
            intent.putExtra("hi_app_url", "https://corp.example/msgroam/saveAccount.html");
            intent.putExtra("hiAppKey", "-1");
            intent.putExtra("is_root", true);
            intent.putExtra("title", context.getString(R.string.mail_login_title));
            intent.putExtra("type", 0);
            intent.putExtra("show_menu", false);
            context.startActivityForResult(intent, requetCode);
        } else {
            CorpLogic.getInstance().gotoAuthPageForResult(context, requetCode);
        }
    }

    public void openHiAppUrl(final Context context, final String url) {
        final Intent intent = new Intent(context, HiAppActivity_.class);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("is_root", true);
        intent.putExtra("type", 0);
        context.startActivity(intent);
    }

    public void openEmailDetail(final Context context, final CalendarEventInfo info) {
        LogUtil.d(TAG, "NotifyMail::openEmailDetail: " + (info != null ? info : ""));
        if (info != null) {

            String id = info.getId();
            long timeRcv = info.getDateReceived();
            String sender = info.getFromName();
            String subject = info.getSubject();

            // Subject may be empty, but a missing id or sender, or a zero receive time, aborts
            // with a loading-failure message posted through UIEvent.
            if (TextUtils.isEmpty(id) || timeRcv == 0 || TextUtils.isEmpty(sender)) {
                LogUtil.e(TAG, "NotifyMail::openEmailDetail EmailMsgNotify some info are missing.");
                UIEvent.getInstance().sendWithString(131077, context.getString(R.string.loading_fail));
                return;
            }

            UserAccount acc = AccountUtil.getInstance().getNowUser();
            // With no current user, nothing is opened and no error is shown.
            if (acc != null) {
                LogUtil.d(TAG, "NotifyMail::openEmailDetail acc:" + acc.getCorpEmail());
                initEmailCore();
                launchEmailViewWithTimes(context, acc.getCorpEmail(), acc.getCorpEmailPwd(), id, sender, subject, timeRcv, info.getStartTime(), info.getEndTime(), info.getLastUpdateTime());
            }
        }
    }

    public void openNotifyDetail(final Context context, final EmailMsgNotify notify) {
        LogUtil.d(TAG, "NotifyMail::openEmailDetail: " + (notify != null ? notify : ""));
        if (notify != null) {

            final String messageId = notify.getMessageId();
            final String dateTimeSent = notify.getDateTimeSent();
            final String sender = notify.getSender();
            final String subject = notify.getSubject();
            final String folderId = notify.getFolderId();

            // Every field except the subject must be non-empty; the send time stays a string and
            // is passed on unparsed.
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(dateTimeSent) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(folderId)) {
                LogUtil.e(TAG, "NotifyMail::openEmailDetail EmailMsgNotify some info are missing.");
                UIEvent.getInstance().sendWithString(131077, context.getString(R.string.loading_fail));
                return;
            }

            UserAccount acc = AccountUtil.getInstance().getNowUser();
            if (acc != null) {
                LogUtil.d(TAG, "NotifyMail::openEmailDetail acc:" + acc.getCorpEmail());
                initEmailCore();
                launchEmailViewWithFolder(context, acc.getCorpEmail(), acc.getCorpEmailPwd(), folderId, sender, subject, dateTimeSent, messageId);
            }
        }
    }

    private void launchEmailViewWithTimes(final Context context, final String User, final String Passwrod, 
            final String calendarId, final String from, final String subject, final long dateReceived, 
            final long startTime, final long endTime, final long lastUpdateTime) {
        
        // A null context silently skips the launch.
        if (context != null) {
            
            Bundle bundle = new Bundle();
            // Operation 2 marks the calendar-event form, whose times are longs;
            // launchEmailViewWithFolder uses 1 with string values. The bundle keys, including
            // Passwrod, must match what EmailViewActivity reads for each operation.
            bundle.putInt("operation", 2);
            bundle.putString("User", User);
            bundle.putString("Passwrod", Passwrod);
            bundle.putString("calendarId", calendarId);
            bundle.putString("from", from);
            bundle.putString("subject", subject);
            bundle.putLong("dateReceived", dateReceived);
            bundle.putLong("startTime", startTime);
            bundle.putLong("endTime", endTime);
            bundle.putLong("lastUpdateTime", lastUpdateTime);
            
            Intent intent = new Intent();
            intent.setClass(context, EmailViewActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    private void launchEmailViewWithFolder(final Context context, final String User, final String Passwrod, 
            final String folderId, final String from, final String subject, final String dateReceived, 
            final String messageId) {

        if (context != null) {
            
            Bundle bundle = new Bundle();
            bundle.putInt("operation", 1);
            bundle.putString("User", User);
            bundle.putString("Passwrod", Passwrod);
            bundle.putString("folderId", folderId);
            bundle.putString("from", from);
            bundle.putString("subject", subject);
            bundle.putString("dateReceived", dateReceived);
            bundle.putString("messageId", messageId);
            
            Intent intent = new Intent();
            intent.setClass(context, EmailViewActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Like pendingNotify, this is only held for other code and is never read within this class.
     */
    private HiEmailAttachment pendingAttachment = null;

    public HiEmailAttachment getPendingAttachment() {
        return pendingAttachment;
    }

    public void setPendingAttachment(final HiEmailAttachment pendingAttachment) {
        this.pendingAttachment = pendingAttachment;
    }
}
