/*
 * Starts a local HTTP server on a free port under /EWS/ and points the mail client's service URL
 * and proxy at it through system properties. The app's requests for a notified mail and a meeting
 * invitation are then answered with canned SOAP replies. Each request body is read whole and any
 * Cookie header is recorded. The request is then refused with 401 while refuse is set, or answered
 * with a FindItem result, or with a GetItem body for a message or calendar item. The test opens
 * each item from a plain activity, waits until the mail screen shows content or its notice, and
 * finally sets refuse to reach the password prompt.
 */
package com.baidu.hi.email.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.email.models.CalendarEventInfo;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.push.hicore.CoreService;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mail from the Exchange server (EWS), here a stand-in on this machine that is also the mail proxy:
 * a notified mail and a meeting invitation open with their bodies, and a refused password leads to
 * the password prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailFromServerTest {

    /**
     * Namespace bound to the t: prefix in every reply and also used on the header's version
     * element.
     */
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, so volatile makes the
     * change visible; while true, every request gets 401.
     */
    private volatile boolean refuse;
    /**
     * Appended on the server thread and read by the test thread, so a copy-on-write list gives the
     * reader a consistent snapshot while requests may still arrive.
     */
    private final List<String> cookies = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the chosen port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/EWS/", this::answer);
        server.start();
        int port = server.getAddress().getPort();
        // The service URL and the proxy settings both name this server's port.
        System.setProperty("hi.mail.ews.url", "http://127.0.0.1:" + port + "/EWS/exchange.asmx");
        System.setProperty("hi.mail.proxy.host", "127.0.0.1");
        System.setProperty("hi.mail.proxy.port", String.valueOf(port));
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps later tests from picking up a port that no longer listens
        // once the server stops with no delay.
        System.clearProperty("hi.mail.ews.url");
        System.clearProperty("hi.mail.proxy.host");
        System.clearProperty("hi.mail.proxy.port");
        server.stop(0);
    }

    /** The EWS calls the mail screens make: find the item, then load it. */
    private void answer(HttpExchange exchange) throws IOException {
        // The whole request body is read before replying, since its text decides which canned
        // reply goes back.
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try (InputStream body = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream; the greater-than-zero test also ends the
            // loop on a zero-length read.
            for (int n; (n = body.read(buf)) > 0; ) {
                in.write(buf, 0, n);
            }
        }
        String request = in.toString("UTF-8");
        // Only the first Cookie header of a request is recorded; the test later inspects the first
        // recorded value.
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            cookies.add(cookie);
        }
        if (refuse) {
            // A length of -1 sends the 401 with no body, and the exchange is closed here because
            // no response stream is written.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // The calendar branch is taken when the request names the calendar folder or the meeting's
        // item id, so both the find and the follow-up get for the invitation take it.
        boolean calendar = request.contains("Id=\"calendar\"") || request.contains("Id=\"meeting-1\"");
        String item;
        // A FindItem request is answered with one item id only, meeting-1 or mail-1, and the
        // client's next request can carry that id into the GetItem branch below.
        if (request.contains("FindItem")) {
            item = calendar ? "<t:CalendarItem><t:ItemId Id=\"meeting-1\" ChangeKey=\"c\"/></t:CalendarItem>"
                    : "<t:Message><t:ItemId Id=\"mail-1\" ChangeKey=\"c\"/></t:Message>";
            reply(exchange, "<m:FindItemResponse xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                    + " xmlns:t=\"" + TYPES + "\"><m:ResponseMessages><m:FindItemResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder IndexedPagingOffset=\"1\""
                    + " TotalItemsInView=\"1\" IncludesLastItemInRange=\"true\"><t:Items>" + item + "</t:Items>"
                    + "</m:RootFolder></m:FindItemResponseMessage></m:ResponseMessages></m:FindItemResponse>");
            return;
        }
        String tom = "<t:Mailbox><t:Name>Tom</t:Name><t:EmailAddress>tom@example.com</t:EmailAddress></t:Mailbox>";
        String ann = "<t:Mailbox><t:Name>Ann</t:Name><t:EmailAddress>ann@example.com</t:EmailAddress></t:Mailbox>";
        // The body is HTML escaped inside the XML, so once parsed it holds the paragraph text the
        // test searches for.
        if (calendar) {
            item = "<t:CalendarItem><t:ItemId Id=\"meeting-1\" ChangeKey=\"c\"/><t:ItemClass>IPM.Appointment</t:ItemClass>"
                    + "<t:Subject>Planning</t:Subject><t:Body BodyType=\"HTML\">&lt;p&gt;Agenda: the plan&lt;/p&gt;</t:Body>"
                    + "<t:DateTimeSent>2026-12-16T01:00:00Z</t:DateTimeSent><t:HasAttachments>false</t:HasAttachments>"
                    + "<t:Start>2026-12-17T02:00:00Z</t:Start><t:End>2026-12-17T03:00:00Z</t:End>"
                    + "<t:Location>Room 1</t:Location><t:Organizer>" + tom + "</t:Organizer>"
                    + "<t:RequiredAttendees><t:Attendee>" + ann + "</t:Attendee></t:RequiredAttendees>"
                    + "</t:CalendarItem>";
        } else {
            // This message's InternetMessageId is the messageId that the first notice in the test
            // carries.
            item = "<t:Message><t:ItemId Id=\"mail-1\" ChangeKey=\"c\"/><t:ItemClass>IPM.Note</t:ItemClass>"
                    + "<t:Subject>Report</t:Subject><t:Body BodyType=\"HTML\">&lt;p&gt;Numbers are up&lt;/p&gt;</t:Body>"
                    + "<t:DateTimeReceived>2026-12-16T01:00:00Z</t:DateTimeReceived><t:HasAttachments>false</t:HasAttachments>"
                    + "<t:Sender>" + tom + "</t:Sender><t:ToRecipients>" + ann + "</t:ToRecipients>"
                    + "<t:InternetMessageId>&lt;report-7@example.com&gt;</t:InternetMessageId><t:From>" + tom + "</t:From>"
                    + "</t:Message>";
        }
        reply(exchange, "<m:GetItemResponse xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                + " xmlns:t=\"" + TYPES + "\"><m:ResponseMessages><m:GetItemResponseMessage ResponseClass=\"Success\">"
                + "<m:ResponseCode>NoError</m:ResponseCode><m:Items>" + item + "</m:Items>"
                + "</m:GetItemResponseMessage></m:ResponseMessages></m:GetItemResponse>");
    }

    /**
     * Wraps a response in a SOAP envelope with a server version header and sends it as UTF-8 XML
     * with its exact byte length.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
                + "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"1\" MajorBuildNumber=\"218\""
                + " MinorBuildNumber=\"15\" Version=\"Exchange2010_SP1\" xmlns:h=\"" + TYPES + "\"/></s:Header>"
                + "<s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The mail screen that the chat's notice opens, once it has shown the mail or its error. */
    private static EmailViewActivity open(Activity chat) throws Exception {
        // Reads the intent the activity recorded instead of a real start, and builds the mail
        // screen from it.
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(EmailViewActivity.class.getName(), open.getComponent().getClassName());
        EmailViewActivity mail = Robolectric.buildActivity(EmailViewActivity.class, open).setup().get();
        // Polls up to 1500 times at 20 ms, about 30 seconds, draining the main looper each round,
        // until the web view has content or the notice is visible.
        for (int i = 0; i < 1500 && shown(mail).isEmpty() && !noticeShown(mail); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return mail;
    }

    private static boolean noticeShown(EmailViewActivity mail) {
        View notice = mail.findViewById(R.id.mail_notification);
        return notice != null && notice.getVisibility() == View.VISIBLE;
    }

    /** What the mail's web view was given: the page itself, or the saved page it was pointed at. */
    private static String shown(EmailViewActivity mail) throws IOException {
        ShadowWebView web = shadowOf(mail.mWebView);
        if (web.getLastLoadDataWithBaseURL() != null) {
            return web.getLastLoadDataWithBaseURL().data;
        }
        String url = web.getLastLoadedUrl();
        if (url != null && url.startsWith("file://")) {
            // Strips the scheme to get a local path and reads the saved page as UTF-8.
            return new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8);
        }
        // Empty means nothing was loaded yet, which keeps the wait loop in open going.
        return "";
    }

    @Test
    public void notifiedMailAndInvitationOpenWithTheirBodiesAndARefusedPasswordAsksForIt() throws Exception {
        UserAccount user = new UserAccount(1006L);
        user.account = "ann";
        user.setBduss("bduss-6");
        user.setCorpEmail("ann@example.com");
        user.setCorpEmailPwd("secret");
        // The current user supplies the BDUSS, corporate address and mail password that the
        // requests use.
        AccountUtil.getInstance().setNowUser(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        // the chat core's service is not started here: a bind to it is refused
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), CoreService.class));
        // A bare Activity is enough here, since only its recorded started intents are read.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        EmailNotifyManager.getInstance().openNotifyDetail(chat, EmailMsgNotify.fromJson(new JSONObject()
                .put("messageId", "<report-7@example.com>").put("dateTimeSent", "2026-12-16T01:00:00.000Z")
                .put("from", "tom@example.com").put("subject", "Report").put("folderId", "inbox-1")));
        assertTrue(shown(open(chat)).contains("Numbers are up"));
        // the requests went out with the user's cookies
        assertTrue(cookies.toString(), !cookies.isEmpty() && cookies.get(0).contains("BDUSS=bduss-6"));

        CalendarEventInfo invitation = new CalendarEventInfo();
        invitation.setId("meeting-1");
        invitation.setFromName("Tom");
        invitation.setSubject("Planning");
        invitation.setDateReceived(1797397200L);
        invitation.setLastUpdateTime(1L);
        // The invitation's id is meeting-1, which routes its requests into the handler's calendar
        // branch.
        EmailNotifyManager.getInstance().openEmailDetail(chat, invitation);
        assertTrue(shown(open(chat)).contains("Agenda: the plan"));

        // From here every request gets 401, which the mail screen shows as its notice asking to
        // verify the password.
        refuse = true;
        EmailNotifyManager.getInstance().openNotifyDetail(chat, EmailMsgNotify.fromJson(new JSONObject()
                .put("messageId", "<budget-7@example.com>").put("dateTimeSent", "2026-12-16T02:00:00.000Z")
                .put("from", "tom@example.com").put("subject", "Budget").put("folderId", "inbox-1")));
        EmailViewActivity refused = open(chat);
        assertTrue(noticeShown(refused));
        assertEquals(refused.getString(R.string.verify_email_pwd_dialog_content),
                ((TextView) refused.findViewById(R.id.error_text)).getText().toString());
    }
}
