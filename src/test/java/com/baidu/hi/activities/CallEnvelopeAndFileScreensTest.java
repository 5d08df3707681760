package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.email.ui.EmailViewActivity;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.fragment.CommonTabLayout;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.luckymoney.LuckyMoneySend;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogicTest;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.notes.ui.NoteEditActivity;
import com.baidu.hi.notes.ui.NotesListActivity;
import com.baidu.hi.plugin.HiPluginDownloadManager;
import com.baidu.hi.plugin.ui.HiPluginDownloadActivity;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.TaskListActivity;
import com.baidu.hi.task.views.TodoTest;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.task.views.v2.TaskEditActivity;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.record.detail.VoipRecordDetailActivity;
import com.baidu.hi.voice.record.logic.VoipRecordLogic;
import com.baidu.hi.voice.view.CallAPhoneNumActivity;
import com.baidu.hi.voice.view.InCallActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The screens of calls, envelopes, to-dos, notes and files, laid out as a phone lays them out:
 * each control that the screen listens to has a size, lies on screen or in a scrolling parent and
 * shows a word, an image or a colour, and a tap where it shows does what the code makes it do.
 */
@RunWith(RobolectricTestRunner.class)
public class CallEnvelopeAndFileScreensTest {

    /** A phone's screen: 720 by 1280 pixels, at xhdpi. */
    private static final String PHONE = "w360dp-h640dp-xhdpi";

    /** The screens a test opened, closed after it (a list left open redraws its rows on later tests' events). */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        ChatScreenTest.closeAll(opened);
    }

    private <T extends Activity> T shown(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        T activity = controller.get();
        // the avatars that the screens load show once the image loader is through
        CoreHost.await(() -> ScreenCheck.unseenControls(activity).isEmpty(), 5);
        assertEquals(screen.getSimpleName(), Collections.emptyList(), ScreenCheck.unseenControls(activity));
        return activity;
    }

    /** A finger on the middle of the view as the screen shows it: the window takes the touch. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Where the view shows in its window. */
    private static Rect shownAt(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The two views, as they show, lie apart. */
    private static void assertApart(View one, View other) {
        assertFalse(shownAt(one) + " over " + shownAt(other), Rect.intersects(shownAt(one), shownAt(other)));
    }

    /**
     * A new to-do from the to-do list: once a title is typed, the submit shows as a disc of its own
     * colour (not the white of its row) inside its ring, and a tap on it creates the to-do; its row,
     * and the row once it is done, keep the Delete, which slides in, aside from their texts.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void aNewToDosSubmitShowsAsAColouredDiscAndItsRowsKeepDeleteAside() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("i73todo@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        TodoTest.TodoServer server = new TodoTest.TodoServer();
        try {
            TaskListActivity todos = shown(TaskListActivity.class, new Intent(app, TaskListActivity.class));
            tap(todos, todos.findViewById(R.id.action_create));
            TaskEditActivity edit = shown(TaskEditActivity.class, shadowOf(todos).getNextStartedActivity());
            ((EditText) edit.findViewById(R.id.edit)).setText("Book the rooms");
            ShadowLooper.idleMainLooper();
            View submit = edit.findViewById(R.id.counter);
            GradientDrawable disc = (GradientDrawable) submit.getBackground().getCurrent();
            assertTrue(submit.isEnabled());
            assertNotEquals(Color.WHITE, disc.getColor().getColorForState(submit.getDrawableState(), Color.WHITE));
            assertTrue(disc.getBounds().toShortString(), !disc.getBounds().isEmpty()
                    && new Rect(0, 0, submit.getWidth(), submit.getHeight()).contains(disc.getBounds()));
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(edit));
            tap(edit, submit);

            RecyclerView rows = todos.findViewById(R.id.recycler_view);
            assertTrue(CoreHost.runUntil(() -> rows.findViewById(R.id.text_title) != null));
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(todos));
            assertApart(rows.findViewById(R.id.text_title), ((ViewGroup) rows.findViewById(R.id.layout_delete)).getChildAt(0));
            // done: the row goes to the completed ones, which the list shows on a tap
            tap(todos, rows.findViewById(R.id.image_ring));
            assertTrue(CoreHost.runUntil(() -> rows.findViewById(R.id.text_more) != null && rows.findViewById(R.id.text_title) == null));
            tap(todos, rows.findViewById(R.id.text_more));
            assertTrue(CoreHost.runUntil(() -> rows.findViewById(R.id.text_title) != null));
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(todos));
            assertApart(rows.findViewById(R.id.text_title), ((ViewGroup) rows.findViewById(R.id.layout_delete)).getChildAt(0));
        } finally {
            server.service.stop();
        }
    }

    /**
     * A colleague with a desk phone: the call history's row shows the avatar as a picture and its
     * Delete, which slides in, aside from "More"; calling Bob, the call card's title lies clear of
     * Back and Transfer, and the keypad button shows its word apart from Transfer.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theCallRecordAndTheCallCardShowTheirTextsApart() throws Exception {
        Application app = CallServer.signInWithDeskPhone("i73caller");
        VoipRecordLogic.recordSystemCall(0L, "13800138000");
        VoipRecordActivity history = shown(VoipRecordActivity.class, new Intent());
        RecyclerView records = history.findViewById(R.id.list);
        assertTrue(CoreHost.await(() -> records.getChildCount() == 1, 10));
        View avatar = records.findViewById(R.id.image_avatar);
        float dp = app.getResources().getDisplayMetrics().density;
        assertTrue(avatar.getWidth() + "x" + avatar.getHeight(), avatar.getWidth() >= 32 * dp && avatar.getHeight() >= 32 * dp);
        assertApart(records.findViewById(R.id.image_more), ((ViewGroup) records.findViewById(R.id.layout_delete)).getChildAt(0));

        ActivityController<InCallActivity> calling = CallServer.callBob(app);
        opened.add(calling);
        InCallActivity call = calling.get();
        ShadowLooper.idleMainLooper();
        TextView title = call.findViewById(R.id.call_card_title);
        View transfer = call.findViewById(R.id.call_card_transfer);
        assertTrue(title.isShown() && transfer.isShown() && title.length() > 0);
        // the title has the card's width to itself: no button shares its line
        Rect line = shownAt(title);
        line.left = 0;
        line.right = call.getWindow().getDecorView().getWidth();
        assertFalse(Rect.intersects(line, shownAt(call.findViewById(R.id.call_card_back))));
        assertFalse(Rect.intersects(line, shownAt(transfer)));
        Button keypad = call.findViewById(R.id.btn_dial_keyboard);
        assertTrue(keypad.isShown() && keypad.length() > 0);
        assertApart(keypad, transfer);
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(call));
        CallServer.stopEngine();
    }

    /**
     * Red envelopes, the red-envelope server played on this machine: an envelope from Bob that the
     * user already opened shows its details (close, the list below it, the footer below the list);
     * the records, opened from the Me tab while the server keeps them loading, leave Close in reach.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theEnvelopeDetailAndRecordsKeepCloseApartFromTheirContent() throws Exception {
        Map<String, String> replies = new ConcurrentHashMap<>();
        HttpServer server = LuckyMoneyLogicTest.serve(replies, new ConcurrentHashMap<>());
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            CoreHost.start();
            long me = 7301L;
            long bob = 7302L;
            SignedInUser.signInWithTokens(me).buildPassportCookie();
            SignedInUser.addFriend(bob, "Bob B");
            replies.put("tryopen", "{\"status\":{\"code\":12001,\"msg\":\"duplicated\"}}");
            replies.put("querydetail", "{\"status\":{\"code\":200},\"money\":88,\"detail\":{\"money_id\":\"m-73\","
                    + "\"sender_uid\":" + bob + ",\"total_count\":1,\"remain_count\":0,\"total_money\":88,"
                    + "\"remain_money\":0,\"to_id\":" + me + ",\"to_type\":1,\"packet_type\":1,\"msg\":\"Best wishes\","
                    + "\"money_status\":3,\"open_items\":[{\"uid\":" + me + ",\"name\":\"me\",\"money\":88}]}}");
            Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, bob);
            ChatFragment messages = chat.getChatFragment();
            ChatScreenTest.notifyReceived(bob, me, 1, 1, "<lm cfn=\"7\"><luckymoney money_id=\"m-73\" message=\"Best wishes\""
                    + " type=\"1\" sender_uid=\"" + bob + "\" sender_name=\"bob\" /></lm>");
            assertTrue(CoreHost.await(() -> messages.getAdapter().getCount() > 0, 5));
            messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages.getChatListView())
                    .findViewById(R.id.chat_item_left_lucky_money_content).performClick();
            assertTrue(CoreHost.await(() -> shadowOf(chat).peekNextStartedActivity() != null, 5));
            LuckyMoneyActivity detail = shown(LuckyMoneyActivity.class, shadowOf(chat).getNextStartedActivity());
            View close = detail.findViewById(R.id.btn_close);
            View list = detail.findViewById(R.id.list_details);
            View allRecords = detail.findViewById(R.id.txt_all_luckymoney_hint2);
            assertTrue(CoreHost.await(allRecords::isShown, 5));
            assertTrue(shownAt(close) + " above " + shownAt(list), shownAt(close).bottom <= shownAt(list).top);
            assertTrue(shownAt(list) + " above " + shownAt(allRecords), shownAt(list).bottom <= shownAt(allRecords).top);
            View moneyHint = detail.findViewById(R.id.txt_money_hint2);
            assertTrue(moneyHint.isShown());
            assertApart(allRecords, moneyHint);
            tap(detail, close);
            assertTrue(detail.isFinishing());

            System.setProperty("hi.luckymoney.server", "http://127.0.0.1:" + silent.getLocalPort() + "/luckymoney/");
            MainActivity main = shown(MainActivity.class, new Intent());
            tap(main, main.findViewById(R.id.fragment_person));
            tap(main, main.findViewById(R.id.my_lucky_money));
            LuckyMoneyActivity records = shown(LuckyMoneyActivity.class, shadowOf(main).getNextStartedActivity());
            View loading = ((ViewGroup) records.findViewById(R.id.container).getParent()).getChildAt(1);
            // shown half a second into the load, which the server keeps waiting
            assertTrue(CoreHost.runUntil(loading::isShown));
            tap(records, records.findViewById(R.id.txt_close));
            assertTrue(records.isFinishing());
        } finally {
            LuckyMoneyLogicTest.stop(server);
        }
    }

    /**
     * A mail opened from its notice, the mail server (played on this machine) still answering: the
     * title bar shows whole below the status bar, and its Back closes the mail.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void aMailFromItsNoticeShowsItsTitleBarBelowTheStatusBar() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("hi.mail.ews.url", "http://127.0.0.1:" + silent.getLocalPort() + "/EWS/exchange.asmx");
            System.setProperty("hi.mail.proxy.host", "127.0.0.1");
            System.setProperty("hi.mail.proxy.port", String.valueOf(silent.getLocalPort()));
            Application app = CoreHost.start();
            shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
            UserAccount user = SignedInUser.signInWithTokens(7304L);
            user.setCorpEmail("ann@example.com");
            user.setCorpEmailPwd("secret");
            ActivityController<Activity> chat = Robolectric.buildActivity(Activity.class).setup();
            opened.add(chat);
            EmailNotifyManager.getInstance().openNotifyDetail(chat.get(), EmailMsgNotify.fromJson(new JSONObject()
                    .put("messageId", "<msg-73@example.com>").put("dateTimeSent", "2026-12-16T01:00:00Z")
                    .put("from", "tom@example.com").put("subject", "Report").put("folderId", "inbox-1")));
            EmailViewActivity mail = shown(EmailViewActivity.class, shadowOf(chat.get()).getNextStartedActivity());
            int statusBar = app.getResources().getDimensionPixelSize(
                    app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
            View back = mail.findViewById(R.id.back_btn);
            TextView title = mail.findViewById(R.id.title_text);
            assertEquals(app.getString(R.string.email_detail), title.getText().toString());
            assertTrue(shownAt(back) + " under a status bar of " + statusBar, shownAt(back).top >= statusBar);
            assertTrue(shownAt(title) + " under a status bar of " + statusBar, shownAt(title).top >= statusBar);
            tap(mail, back);
            assertTrue(mail.isFinishing());
        } finally {
            System.clearProperty("hi.mail.ews.url");
            System.clearProperty("hi.mail.proxy.host");
            System.clearProperty("hi.mail.proxy.port");
        }
    }

    /**
     * A group's files, the file service played on this machine: the row of a file the user sent
     * shows the sender below the file's name and icon, and the date apart from the size; the send
     * button opens the file chooser, whose Back and Cancel say so, and Cancel closes it.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void aGroupsFileRowKeepsItsTextsApartAndTheChooserNamesItsButtons() throws Exception {
        Application app = CoreHost.start();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        long me = SignedInUser.signInWithTokens(7305L).imid;
        long crew = 7306L;
        Group group = new Group();
        group.gid = crew;
        group.groupName = "Crew";
        group.ownerId = me;
        GroupDBUtil.getInstance().insert(group);
        GroupMemberDBUtil.getInstance().addMembers(crew, Collections.singletonList(me));
        HostMappedService files = new HostMappedService(path -> path.endsWith("/group/get/filelist")
                ? "{\"code\":0,\"fn\":1,\"flist\":[{\"fn\":\"plan.pdf\",\"fid\":\"f-73\",\"fs\":9216,\"upuid\":" + me
                + ",\"ut\":1323561600}]}" : "{\"code\":0}");
        try {
            GroupInfo info = shown(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", crew));
            tap(info, info.findViewById(R.id.group_file_layout));
            FileListActivity list = shown(FileListActivity.class, shadowOf(info).getNextStartedActivity());
            assertTrue(CoreHost.runUntil(() -> list.findViewById(R.id.item_name) != null));
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(list));
            TextView sender = list.findViewById(R.id.item_upload);
            assertTrue(sender.getText().toString(), sender.isShown() && sender.length() > 0);
            assertApart(sender, list.findViewById(R.id.item_name));
            assertApart(sender, list.findViewById(R.id.item_icon));
            assertTrue(shownAt(list.findViewById(R.id.item_time)).left > shownAt(list.findViewById(R.id.item_info)).right);

            TextView line = list.findViewById(R.id.search_tv);
            tap(list, line);
            assertTrue(CoreHost.runUntil(() -> list.findViewById(R.id.search_overlay_bar) != null
                    && list.findViewById(R.id.search_overlay_bar).getHeight() > 0));
            View bar = list.findViewById(R.id.search_overlay_bar);
            TextView none = list.findViewById(R.id.search_hint);
            // nothing of the screen's own line under the field, and no notice before a search
            assertFalse(shownAt(bar).toString(), line.isShown() && Rect.intersects(shownAt(line), shownAt(bar)));
            assertFalse(none.isShown());
            // nor the first file's name
            assertFalse(shownAt(bar).toString(), Rect.intersects(shownAt(list.findViewById(R.id.item_name)), shownAt(bar)));
            ((EditText) bar.findViewById(R.id.search_edit)).setText("zqx");
            assertTrue(CoreHost.runUntil(none::isShown));
            assertEquals(app.getString(R.string.file_search_no_result), none.getText().toString());
            tap(list, bar.findViewById(R.id.cancel_bt));
            assertTrue(CoreHost.runUntil(line::isShown));

            tap(list, list.findViewById(R.id.open_file_chooser_btn));
            FileSendChooser chooser = shown(FileSendChooser.class, shadowOf(list).getNextStartedActivity());
            Button back = chooser.findViewById(R.id.back_btn);
            Button cancel = chooser.findViewById(R.id.forward_btn);
            assertTrue(back.isShown() && cancel.isShown());
            assertEquals(app.getString(R.string.aps_center_back), back.getText().toString());
            assertEquals(app.getString(R.string.button_cancel), cancel.getText().toString());
            tap(chooser, cancel);
            assertTrue(chooser.isFinishing());
        } finally {
            files.stop();
        }
    }

    /**
     * An envelope to one person shows its amount field with its hint, wide enough
     * for the hint and for an amount; its title bar lies across the width, Back below the
     * status bar.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void anEnvelopesAmountFieldShowsItsHintAndRoomForAnAmount() throws Exception {
        SignedInUser.signInWithTokens(7308L);
        LuckyMoneySend send = shown(LuckyMoneySend.class, new Intent().putExtra("key_start_for", "for_one_getter")
                .putExtra("key_chat_type", 1).putExtra("key_chat_id", 7309L));
        EditText money = send.findViewById(R.id.edit_money);
        String hint = send.getString(R.string.lucky_money_send_money_warning_4);
        assertEquals(hint, money.getHint().toString());
        int room = money.getWidth() - money.getTotalPaddingLeft() - money.getTotalPaddingRight();
        assertTrue(room + " px", money.isShown() && room >= money.getPaint().measureText(hint)
                && room >= money.getPaint().measureText("12345.67"));
        int statusBar = send.getResources().getDimensionPixelSize(
                send.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(send.getWindow().getDecorView().getWidth(), shownAt(send.findViewById(R.id.navibar_layout)).width());
        Rect back = shownAt(send.findViewById(R.id.back_btn));
        assertTrue(back + " under a status bar of " + statusBar, send.findViewById(R.id.back_btn).isShown() && back.top >= statusBar);
    }

    /**
     * A group's files with the file server unreachable (none is played at its
     * address, 127.0.0.1:80): the list says that the network failed, and nothing throws on any
     * thread (the fetch runs on the app's pool, whose crashes reach the default handler).
     */
    @Test
    @Config(qualifiers = PHONE)
    public void aGroupsFilesWithTheFileServerUnreachableSayTheNetworkFailed() throws Exception {
        Application app = CoreHost.start();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        long me = SignedInUser.signInWithTokens(8131L).imid;
        Group group = new Group();
        group.gid = 8132L;
        group.groupName = "Crew";
        group.ownerId = me;
        GroupDBUtil.getInstance().insert(group);
        GroupMemberDBUtil.getInstance().addMembers(group.gid, Collections.singletonList(me));
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            GroupInfo info = shown(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", group.gid));
            tap(info, info.findViewById(R.id.group_file_layout));
            shown(FileListActivity.class, shadowOf(info).getNextStartedActivity());
            String failed = app.getString(R.string.file_list_network_error);
            CoreHost.runUntil(() -> !thrown.isEmpty() || failed.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Collections.emptyList(), thrown);
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashes);
        }
    }

    /**
     * The file chooser (a group's files, its send button) shows its tabs across
     * the width, each word on one line, and a tap on Photos selects it.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theFileChoosersTabsTakeTheWidthEachWordOnOneLine() throws Exception {
        Application app = CoreHost.start();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        long me = SignedInUser.signInWithTokens(7808L).imid;
        Group group = new Group();
        group.gid = 7809L;
        group.groupName = "Crew";
        group.ownerId = me;
        GroupDBUtil.getInstance().insert(group);
        GroupMemberDBUtil.getInstance().addMembers(group.gid, Collections.singletonList(me));
        HostMappedService files = new HostMappedService(path -> "{\"code\":0,\"fn\":0,\"flist\":[]}");
        try {
            GroupInfo info = shown(GroupInfo.class, new Intent(app, GroupInfo.class).putExtra("chat_intent_chatId", group.gid));
            tap(info, info.findViewById(R.id.group_file_layout));
            FileListActivity list = shown(FileListActivity.class, shadowOf(info).getNextStartedActivity());
            tap(list, list.findViewById(R.id.open_file_chooser_btn));
            FileSendChooser chooser = shown(FileSendChooser.class, shadowOf(list).getNextStartedActivity());
            CommonTabLayout tabs = chooser.findViewById(R.id.tabs);
            assertEquals(chooser.getWindow().getDecorView().getWidth(), shownAt(tabs).width());
            for (int i = 0; i < tabs.getChildCount(); i++) {
                TextView tab = (TextView) tabs.getChildAt(i);
                assertEquals(tab.getText().toString(), 1, tab.getLineCount());
            }
            tap(chooser, tabs.getChildAt(2));
            assertEquals(2, tabs.getCurrentTab());
        } finally {
            files.stop();
        }
    }

    /**
     * A plug-in's download page, as the plug-in manager opens it: while downloading it shows the
     * progress, and once installing, the installing text in its place.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void aPluginsDownloadShowsItsProgressThenItsInstalling() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(7307L);
        ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
        opened.add(from);
        HiPluginDownloadManager.getInstance(from.get()).startDownloadActivity(from.get(), "com.example.scan", "Scan", 10);
        HiPluginDownloadActivity page = shown(HiPluginDownloadActivity.class, shadowOf(from.get()).getNextStartedActivity());
        TextView progress = page.findViewById(R.id.progress_content);
        TextView installing = page.findViewById(R.id.install_content);
        assertTrue(progress.isShown() && progress.length() > 0 && !installing.isShown());
        // the state the manager hands its pages
        page.onStateChanged("com.example.scan", 21);
        ShadowLooper.idleMainLooper();
        assertTrue(installing.isShown() && installing.length() > 0 && !progress.isShown());
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(page));
    }

    /**
     * A colleague with a desk phone: the call history with a call (its row's Delete shows), the dial
     * pad (a tap on key 5 types 5) and a call record.
     */
    @Test
    public void callScreensShowTheirControls() throws Exception {
        Application app = CallServer.signInWithDeskPhone("i66caller");
        UserAccount now = AccountUtil.getInstance().getNowUser();

        VoipRecordLogic.recordSystemCall(0L, "13800138000");
        VoipRecordActivity history = shown(VoipRecordActivity.class, new Intent());
        RecyclerView records = history.findViewById(R.id.list);
        assertTrue(CoreHost.await(() -> records.getChildCount() == 1, 10));
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(history));
        tap(history, history.findViewById(R.id.dial_btn));
        CallAPhoneNumActivity dialPad = shown(CallAPhoneNumActivity.class, shadowOf(history).getNextStartedActivity());
        tap(dialPad, dialPad.findViewById(R.id.dial_num_5));
        assertEquals("5", ((EditText) dialPad.findViewById(R.id.edit_phone)).getText().toString());

        shown(VoipRecordDetailActivity.class, new Intent(app, VoipRecordDetailActivity.class)
                .putExtra("member_phone", "13800138000"));
        CallServer.stopEngine();
    }

    /** The call screen of a call to Bob. */
    @Test
    public void theCallScreenShowsItsControls() throws Exception {
        Application app = CallServer.signIn("i66talker");
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(CallServer.callBob(app).get()));
        CallServer.stopEngine();
    }

    /**
     * The envelope send screens, the envelope screens (plain and like, to open and opened), the to-do
     * list (its create button opens the new to-do), a to-do's detail, the notes list and editor, and the file list.
     */
    @Test
    public void envelopeTodoNoteAndFileScreensShowTheirControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signInWithTokens(6601L);

        shown(LuckyMoneySend.class, new Intent().putExtra("key_start_for", "for_one_getter")
                .putExtra("key_chat_type", 1).putExtra("key_chat_id", 7601L));
        shown(LuckyMoneySend.class, new Intent().putExtra("key_start_for", "for_multi_getter_random")
                .putExtra("key_chat_type", 2).putExtra("key_chat_id", 7602L));
        LuckyMoneyTryOpenEvent envelope = new LuckyMoneyTryOpenEvent();
        envelope.setFromChatType(2);
        envelope.setDisplayName("Bob B");
        envelope.setMessage("for all");
        for (int screen : new int[]{LuckyMoneyActivity.OPEN_ENVELOPE_FRAGMENT, LuckyMoneyActivity.ENVELOPE_FRAGMENT,
                LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT, LuckyMoneyActivity.OPEN_ENVELOPE_LIKE_FRAGMENT}) {
            shown(LuckyMoneyActivity.class, new Intent().putExtra(LuckyMoneyActivity.FRAGMENT_KEY, screen)
                    .putExtra(LuckyMoneyActivity.PARCELABLE_KEY, envelope));
        }

        TaskListActivity todos = shown(TaskListActivity.class, new Intent());
        tap(todos, todos.findViewById(R.id.action_create));
        Intent create = shadowOf(todos).getNextStartedActivity();
        assertEquals(TaskEditActivity.class.getName(), create.getComponent().getClassName());
        shown(TaskEditActivity.class, create);
        OATask todo = new OATask();
        todo.title = "report";
        todo.creatorAccount = AccountUtil.getInstance().getNowUser().account;
        shown(TaskDetailActivity.class, TaskDetailActivity.buildIntent(app, todo));

        shown(NotesListActivity.class, new Intent());
        shown(NoteEditActivity.class, new Intent());
        shown(FileListActivity.class, new Intent());
    }
}
