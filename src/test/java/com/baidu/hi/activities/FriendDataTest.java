package com.baidu.hi.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.bean.command.ContactDeleteCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.SetUserInfoCommand;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FriendDataTest {

    /** A friend's profile, opened the way a chat's contact card opens it, shows the friend and starts a chat with them. */
    @Test
    public void theProfileShowsTheFriendAndStartsAChatWithThem() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(6201L).setBduss("bduss-6201");
        Friend friend = new Friend();
        friend.imId = 6202L;
        friend.validated = 1;
        friend.name = "carol";
        friend.nickname = "Carol";
        friend.setIdentity(1);
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend), 1);

        Intent intent = new Intent(app, FriendData.class);
        intent.putExtra("info_type", 1);
        intent.putExtra(FriendData.IMID_TAG, 6202L);
        FriendData profile = open(FriendData.class, intent);
        final TextView nickname = (TextView) profile.findViewById(R.id.friend_data_nickname);
        CoreHost.runUntil(() -> "Carol".contentEquals(nickname.getText()));
        assertEquals("Carol", nickname.getText().toString());

        profile.findViewById(R.id.chat_btn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Chat.class.getName(), next.getComponent().getClassName());
        assertEquals(6202L, next.getLongExtra("chatUserImid", 0));
    }

    /**
     * A friend's head tapped on his profile opens the large head, which shows his head (the loader
     * keeps it by the head's md5; the large head looked up a head url that no contact holds).
     */
    @Test
    public void theFriendsHeadTappedShowsItLarge() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signInWithTokens(6211L);
        Bitmap head = SignedInUser.addFriendWithHead(6212L, "Dora", "0cc175b9c0f1b6a831c399e269772661");

        Intent intent = new Intent(app, FriendData.class);
        intent.putExtra("info_type", 1);
        intent.putExtra(FriendData.IMID_TAG, 6212L);
        open(FriendData.class, intent).findViewById(R.id.friend_data_head_img).performClick();
        Intent large = shadowOf(app).getNextStartedActivity();
        assertEquals(AvatarPreview.class.getName(), large.getComponent().getClassName());
        ImageView avatar = (ImageView) open(AvatarPreview.class, large).findViewById(R.id.image_large_avatar);

        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
        assertSame(head, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }

    /** The screens a test opened, closed after it (an open one would hear the next test's app). */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The view with the id in the screen, or in a row of its list (the chat info's rows). */
    private static View find(Activity screen, int id, int listId) {
        View view = screen.findViewById(id);
        if (view == null) {
            ListView list = (ListView) screen.findViewById(listId);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; view == null && i < adapter.getCount(); i++) {
                view = adapter.getView(i, null, list).findViewById(id);
            }
        }
        return view;
    }

    /**
     * Clearing a chat's history from its info screen: confirmed in the dialog, the request names the
     * chat's type and newest message; the server confirms and notifies the clear, and the chat
     * reopens empty. For a contact's chat and for the file helper's.
     */
    @Test
    public void clearingAChatsHistoryAndTheFileHelpersEmptiesThemOnceTheServerClearsThem() throws Exception {
        Application app = CoreHost.start();
        UserAccount me = CoreHost.signIn("13800138611");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        long dora = 6301L;
        long fileHelper = 2248282820L;
        SignedInUser.addFriend(dora, "Dora");
        SignedInUser.addFriend(fileHelper, "File helper");
        ChatScreenTest.notifyText(dora, me.imid, 1, 11, "old news");
        ChatScreenTest.notifyText(fileHelper, me.imid, 1, 12, "a kept note");

        Intent info = new Intent(app, FriendDataNotStranger.class).putExtra(FriendDataNotStranger.IM_ID, dora);
        clearHistory(find(open(FriendDataNotStranger.class, info), R.id.friend_data_conv_delete,
                R.id.list_topic_member_header), dora);
        Intent helper = new Intent(app, SpecialFriendData.class).putExtra(SpecialFriendData.IM_ID, fileHelper);
        clearHistory(open(SpecialFriendData.class, helper).findViewById(R.id.friend_data_conv_delete), fileHelper);

        for (long chatId : new long[]{dora, fileHelper}) {
            Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, chatId);
            List<ChatInformation> shown = chat.getChatFragment().getAdapter().getMessages();
            assertTrue(chatId + ": " + shown, shown.isEmpty());
        }
    }

    /**
     * A single chat's info button opens the chat's info screen for the friend, whose controls show,
     * and its clear history empties the chat: back in the open chat, the cleared messages are gone.
     */
    @Test
    public void aSingleChatsInfoButtonOpensItsInfoScreen() throws Exception {
        Application app = CoreHost.start();
        UserAccount me = CoreHost.signIn("13800138613");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        long erin = 6302L;
        SignedInUser.addFriend(erin, "Erin");
        ChatScreenTest.notifyText(erin, me.imid, 1, 13, "hello there");
        ChatScreenTest.notifyText(erin, me.imid, 1, 14, "are you in?");

        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, erin);
        ActivityController<?> chatScreen = opened.get(0);
        chatScreen.visible();
        assertTrue(shownTexts(chat).contains("are you in?"));
        chat.findViewById(R.id.chat_info).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FriendDataNotStranger.class.getName(), next.getComponent().getClassName());
        chatScreen.pause().stop();
        FriendDataNotStranger info = open(FriendDataNotStranger.class, next);
        assertEquals(List.of(), ScreenCheck.unseenControls(info));
        for (int id : new int[]{R.id.top_conversation_switch, R.id.friend_data_file, R.id.search_chat_info_layout}) {
            assertTrue(info.findViewById(id).isShown());
        }
        clearHistory(info.findViewById(R.id.friend_data_conv_delete), erin);

        info.onBackPressed();
        assertTrue(info.isFinishing());
        chatScreen.restart().start().resume();
        // the chat hears of the clearing after the store is emptied, on the core's thread
        CoreHost.await(() -> !shownTexts(chat).contains("are you in?"), 10);
        String shown = shownTexts(chat);
        assertFalse(shown, shown.contains("hello there") || shown.contains("are you in?"));
    }

    /** The texts of the chat's list as it is laid out on the screen, one line a row. */
    private static String shownTexts(Chat chat) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ListView list = (ListView) chat.findViewById(R.id.chat_listview);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            collectTexts(list.getChildAt(i), texts);
        }
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // the rows' texts keep their spaces as no-break ones
            texts.append(((TextView) view).getText().toString().replace('\u00a0', ' ')).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the clear button, confirms, and plays the server: its answer and its notify of the clear. */
    private static void clearHistory(View clear, long chatId) throws Exception {
        long newest = MessageDBUtil.getInstance().getNewestSent(chatId, 1).getMsgKeyOne();
        clear.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_right_bt).performClick();
        assertTrue(CoreHost.runUntil(() -> waitingClear() != null));
        ContactDeleteCommand request = waitingClear();
        String sent = request.buildRequest();
        String named = "chat_type=\"1\" contact_latest_s_basemsgid=\"" + newest + "\" chat_id=\"" + chatId + "\"";
        assertTrue(sent, sent.contains(named));

        ServerSide.answer("msg 1.0 A " + request.seq + "\r\nmethod:contact_delete\r\ncode:200", "");
        ServerSide.answer("msg 1.0 N 0\r\nmethod:contact_delete_notify",
                "<contact_delete_list><contact_delete " + named + "/></contact_delete_list>");
        assertTrue(CoreHost.runUntil(() -> MessageDBUtil.getInstance().getNewestSent(chatId, 1) == null && ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app().getString(R.string.conv_delete_success), ShadowToast.getTextOfLatestToast());
    }

    private static Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static ContactDeleteCommand waitingClear() {
        try {
            return ServerSide.waiting(ContactDeleteCommand.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pinning the file helper's chat before it has a message: the chat gets its pinned row, and
     * the switch is on when its info screen is opened again.
     */
    @Test
    public void pinningAChatWithNoRowYetMakesItsPinnedRow() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138612");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        long fileHelper = 2248282820L;
        SignedInUser.addFriend(fileHelper, "File helper");
        Intent helper = new Intent(app, SpecialFriendData.class).putExtra(SpecialFriendData.IM_ID, fileHelper);

        Switch pin = topSwitch(open(SpecialFriendData.class, helper));
        assertTrue(!pin.isChecked());
        pin.performClick();
        assertTrue(CoreHost.runUntil(() -> ConversationDBUtil.getInstance().getTopFlag(fileHelper, 1) == 1));

        ChatScreenTest.closeAll(opened);
        Switch reopened = topSwitch(open(SpecialFriendData.class, helper));
        assertTrue(CoreHost.runUntil(reopened::isChecked));
    }

    /** The info screen's pin switch (it shows the chat's pin once the screen has read it). */
    private static Switch topSwitch(Activity screen) {
        return (Switch) screen.findViewById(R.id.top_conversation_switch);
    }

    /**
     * Carl changes his nickname on his own client; the user then opens his profile, which the app
     * refreshes from the chat core: it shows the nickname he set, and his name and account stay.
     */
    @Test
    public void aRefreshedContactShowsTheNicknameHeSetAndKeepsHisName() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("dana");
        String[] carl = new String[1];
        List<String> answers = new CopyOnWriteArrayList<>();
        HiCoreSession other = ConversationListTest.anotherClient("carl@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                answers.add(new String(packet, 0, length, StandardCharsets.UTF_8));
            }
        }, carl);
        UserAccount edit = new UserAccount();
        edit.nickname = "Carl Li";
        byte[] set = new SetUserInfoCommand(Long.parseLong(carl[0]), edit, 3).buildRequest().getBytes(StandardCharsets.UTF_8);
        DirectMessage_T packet = new DirectMessage_T();
        packet.setBuf(set);
        packet.setUlen(set.length);
        assertTrue(other.postMessage(packet));
        assertTrue(CoreHost.runUntil(() -> answers.stream().anyMatch(a -> a.contains("method:set") && a.contains("code:200"))));

        Intent intent = new Intent(app, FriendData.class);
        intent.putExtra("info_type", 1);
        intent.putExtra(FriendData.IMID_TAG, Long.parseLong(carl[0]));
        FriendData profile = open(FriendData.class, intent);
        final TextView nickname = (TextView) profile.findViewById(R.id.friend_data_nickname);
        CoreHost.runUntil(() -> "Carl Li".contentEquals(nickname.getText()));
        assertEquals("Carl Li", nickname.getText().toString());
        assertEquals("carl@example.com", ((TextView) profile.findViewById(R.id.friend_data_name_text)).getText().toString());
        assertEquals("carl@example.com", ContactManager.getInstance().getFriend(Long.parseLong(carl[0])).name);
    }

    /**
     * A stranger's profile asks the server for his second and third level of data until they
     * came; opened again, it doesn't ask again.
     */
    @Test
    public void aStrangersProfileOpenedAgainDoesntAskAgainForTheDataThatCame() throws Exception {
        Application app = CoreHost.start();
        String[] fay = new String[1];
        ConversationListTest.anotherClient("fay@example.com", new IEvtCallback(), fay);
        CoreHost.signIn("gus");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        long id = Long.parseLong(fay[0]);
        Intent intent = new Intent(app, FriendData.class).putExtra("info_type", 1).putExtra(FriendData.IMID_TAG, id);
        String second = "personal_comment;cli_type;psp_status";
        String third = "phone;birthday;personal_desc;sex;email;head";
        long[] asked = null;
        for (int opening = 1; opening <= 2; opening++) {
            TextView name = (TextView) open(FriendData.class, intent).findViewById(R.id.friend_data_name_text);
            // shown, both levels asked for, and the answers handled
            assertTrue(CoreHost.runUntil(() -> "fay@example.com".contentEquals(name.getText())
                    && queries(fay[0], second) > 0 && queries(fay[0], third) > 0
                    && waitingQuery() == null && ContactTreeTest.settled()));
            long[] now = {queries(fay[0], second), queries(fay[0], third)};
            if (asked != null) {
                assertArrayEquals(asked, now);
            }
            asked = now;
            opened.remove(0).pause().stop().destroy();
        }
    }

    /** The newest contact query that waits for the server's answer, or null. */
    private static ContactQueryCommand waitingQuery() {
        try {
            return ServerSide.waiting(ContactQueryCommand.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The contact queries for the user's data of one level (its fields) that the app sent the chat core. */
    static long queries(String uid, String fields) {
        return CallServer.posted().stream().filter(p -> p.contains("\nmethod:query\n")
                && p.contains("fields=\"" + fields + "\"") && p.contains("id=\"" + uid + "\"")).count();
    }
}
