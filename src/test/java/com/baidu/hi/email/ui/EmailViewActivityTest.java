/*
 * Opens a notified mail with the service URL and proxy pointed at port 9 on this machine, where
 * the test expects no listener, and checks the error path of EmailViewActivity. The notice turns
 * into an intent recorded on a plain activity, and the mail screen is built from that intent. The
 * subject is shown from the notice itself, before any fetch result. The test then polls until the
 * notification view is visible, and checks that the loading view is gone and the generic server
 * error text is shown.
 */
package com.baidu.hi.email.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.hi.utils.permission.PermissionGroups;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmailViewActivityTest {

    /**
     * A mail notice in the chat opens the mail, which is fetched from the mail server; with no
     * server there the page says the mail can't be read.
     */
    @Test
    public void openingANotifiedMailWithNoMailServerShowsTheError() throws Exception {
        // the mail server and its proxy are settings: here this machine, where none listens
        System.setProperty("hi.mail.ews.url", "http://127.0.0.1:9/EWS/exchange.asmx");
        System.setProperty("hi.mail.proxy.host", "127.0.0.1");
        System.setProperty("hi.mail.proxy.port", "9");
        // The signed-in account carries the BDUSS, corporate address and password used for the
        // fetch attempt, so it is set before the notice is opened.
        UserAccount user = new UserAccount(1005L);
        user.account = "ann";
        user.setBduss("bduss-5");
        user.setCorpEmail("ann@example.com");
        user.setCorpEmailPwd("secret");
        AccountUtil.getInstance().setNowUser(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        // the chat core's service is not started here: a bind to it is refused
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), CoreService.class));

        // A plain activity is enough here, since only the intent it records is read.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        EmailMsgNotify notify = EmailMsgNotify.fromJson(new JSONObject()
                .put("messageId", "<msg-1@example.com>").put("dateTimeSent", "2026-12-16T01:00:00Z")
                .put("from", "tom@example.com").put("subject", "Report").put("folderId", "inbox-1"));
        EmailNotifyManager.getInstance().openNotifyDetail(chat, notify);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(EmailViewActivity.class.getName(), open.getComponent().getClassName());

        EmailViewActivity mail = Robolectric.buildActivity(EmailViewActivity.class, open).setup().get();
        // The subject is read from the notice, so it shows before any server reply.
        assertEquals("Report", ((TextView) mail.findViewById(R.id.tvSubject)).getText().toString());
        View notice = null;
        // Up to 1500 rounds of a 20 ms sleep and a main-looper drain, about 30 seconds, finding
        // the notice view again each round until it is visible.
        for (int i = 0; i < 1500 && (notice == null || notice.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            notice = mail.findViewById(R.id.mail_notification);
        }
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(View.GONE, mail.findViewById(R.id.loading).getVisibility());
        assertEquals(mail.getString(R.string.mail_server_unknown_error),
                ((TextView) mail.findViewById(R.id.error_text)).getText().toString());
        // Clears the three settings so that later tests set their own.
        System.clearProperty("hi.mail.ews.url");
        System.clearProperty("hi.mail.proxy.host");
        System.clearProperty("hi.mail.proxy.port");
    }
}
