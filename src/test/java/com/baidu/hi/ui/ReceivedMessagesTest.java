package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ServerSide;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.OfflineMsgResponse;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages that the chat core delivers to the signed-in user are kept, each of them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedMessagesTest {

    /**
     * Two texts from another client are both kept: stored in the chat, and its row holds the last
     * one with unread 2.
     */
    @Test
    public void twoMessagesDeliveredToTheUserAreBothKept() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("lena@example.com");
        // the login's first sync (the latest chats) handled: a chat it reads back has its unread
        // count from the server's page, so it must not meet the texts sent here
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        final long kate = ConversationListTest.sendFromAnotherClient("kate@example.com", me.imid,
                "lunch at noon?", "room 5 please");

        assertTrue(CoreHost.runUntil(() -> {
            Conversation row = ConversationDBUtil.getInstance().findLatestConversation(kate, 1);
            return row != null && row.getUnreadCount() == 2;
        }));
        Conversation row = ConversationDBUtil.getInstance().findLatestConversation(kate, 1);
        assertTrue(row.getMsgBody(), row.getMsgBody().contains("room 5 please"));
        List<String> stored = new ArrayList<>();
        for (MessageChat message : MessageDBUtil.getInstance().queryBackwardMessages(kate, 0, 0, 0, Long.MAX_VALUE, 20)) {
            stored.add(message.getDisplayMsg());
        }
        assertEquals(stored.toString(), 2, stored.size());
        assertTrue(stored.toString(), stored.get(0).contains("lunch at noon?") && stored.get(1).contains("room 5 please"));
    }

    /** The titles and texts of the notifications shown, one a line. */
    private static String shown(NotificationManager manager) {
        StringBuilder all = new StringBuilder();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            all.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return all.toString();
    }

    /**
     * Each text from a contact whose chat isn't open posts its notification with his name and the
     * text; while his chat is open his text posts none (a later one from someone else does).
     */
    @Test
    public void messagesForAChatThatIsNotOpenPostNotificationsAndNoneWhileItIsOpen() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("nina@example.com");
        // the login's first sync (the latest chats) handled: what it reads back is stored without a
        // notification, so it must not meet the texts sent here
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final String[] oscar = new String[1];
        ConversationListTest.anotherClient("oscar@example.com", new IEvtCallback(), oscar);
        SignedInUser.addFriend(Long.parseLong(oscar[0]), "Oscar");

        ConversationListTest.sendFromAnotherClient("oscar@example.com", me.imid, "dinner at seven");
        assertTrue(shown(manager), CoreHost.runUntil(() -> shown(manager).contains("Oscar: dinner at seven")));
        ConversationListTest.sendFromAnotherClient("oscar@example.com", me.imid, "bring wine");
        assertTrue(shown(manager), CoreHost.runUntil(() -> shown(manager).contains("Oscar: bring wine")));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class);
        intent.putExtra("chat_intent_type", 1);
        intent.putExtra("chatUserImid", Long.parseLong(oscar[0]));
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, intent).create().start().postCreate(null).resume();
        ConversationListTest.sendFromAnotherClient("oscar@example.com", me.imid, "are you there?");
        assertTrue(CoreHost.runUntil(() -> MessageDBUtil.getInstance()
                .queryBackwardMessages(Long.parseLong(oscar[0]), 0, 0, 0, Long.MAX_VALUE, 20).size() == 3));
        // the notifier takes messages in turn: once a later one is shown, the one before was passed over
        ConversationListTest.sendFromAnotherClient("pia@example.com", me.imid, "pia here");
        assertTrue(shown(manager), CoreHost.runUntil(() -> shown(manager).contains("pia here")));
        assertTrue(shown(manager), !shown(manager).contains("are you there?"));
        chat.pause().stop().destroy();
    }

    /** A text from a user who isn't a contact shows on the main list under his name once the chat core has told it. */
    @Test
    public void aMessageFromAUserWhoIsNotAContactShowsUnderHisName() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("rita@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.lv_conversation);

        ConversationListTest.sendFromAnotherClient("quinn@example.com", me.imid, "hello there");

        assertTrue(CoreHost.runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.conversation_name);
                if (name != null && "quinn@example.com".contentEquals(name.getText())) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** A text from a member in a group (type 2) or topic (6) chat, as the server pushes it. */
    private static void receiveInChat(int type, long chatId, String from, String text) throws Exception {
        String body = "<msg><text c=\"" + text + "\" /></msg>";
        ServerSide.answer("msg 1.0 N 0\r\nmethod:msg_notify\r\ntype:" + type + "\r\nfrom:" + from + "\r\nto:" + chatId
                + "\r\nmsgid:1\r\ntime:" + System.currentTimeMillis() + "\r\ns_basemsgid:" + (System.currentTimeMillis() << 20)
                + "\r\ncontent-length:" + body.length() + "\r\ncontent-type:text", body);
    }

    /** What the main list's rows show as their messages. */
    private static List<String> contents(RecyclerView list) {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.conversation_content);
            if (content != null) {
                contents.add(content.getText().toString());
            }
        }
        return contents;
    }

    /**
     * A group's and a topic's rows on the main list name the sender of their newest message
     * before its text: a contact by his name, a user the app doesn't hold once the chat core has
     * told his name.
     */
    @Test
    public void groupAndTopicRowsNameTheSenderOfTheirNewestMessage() throws Exception {
        CoreHost.start();
        CoreHost.signIn("sam@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.lv_conversation);
        final String[] rita = new String[1];
        final String[] quinn = new String[1];
        ConversationListTest.anotherClient("rita@example.com", new IEvtCallback(), rita);
        ConversationListTest.anotherClient("quinn@hi.cn", new IEvtCallback(), quinn);
        SignedInUser.addFriend(Long.parseLong(rita[0]), "Rita");

        receiveInChat(2, 7700201L, rita[0], "chapter 3 tonight");
        receiveInChat(6, 7700202L, rita[0], "slides are up");
        assertTrue(CoreHost.runUntil(() ->
                contents(list).containsAll(List.of("Rita: chapter 3 tonight", "Rita: slides are up"))));
        receiveInChat(2, 7700201L, quinn[0], "see you there");
        assertTrue(CoreHost.runUntil(() -> contents(list).contains("quinn@hi.cn: see you there")));
    }

    /**
     * On the main list a group row whose newest message is the user's own (sent from its chat)
     * reads "Me: " before the text, and a file from a contact reads the file label, a space, then
     * its name and size, on its row and on its notification.
     */
    @Test
    public void theUsersOwnTextAndAReceivedFileReadTheirLabelsBeforeTheText() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("uma@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.lv_conversation);
        final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(main, Chat.class).putExtra("chat_intent_type", 2).putExtra("chatUserImid", 7700301L);
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, intent).create().start().postCreate(null).resume();
        ((EditText) chat.get().findViewById(R.id.chat_input)).setText("I'll bring snacks");
        chat.get().findViewById(R.id.chat_send).performClick();
        chat.pause().stop().destroy();
        assertTrue(CoreHost.runUntil(() -> contents(list).contains("Me: I'll bring snacks")));

        String[] vera = new String[1];
        HiCoreSession client = ConversationListTest.anotherClient("vera@example.com", new IEvtCallback(), vera);
        SignedInUser.addFriend(Long.parseLong(vera[0]), "Vera");
        FShareFile file = new FShareFile();
        file.fileId = "f-91";
        file.fileName = "report.pdf";
        file.fileSize = 2048;
        file.targetType = 1;
        ChatInformation message = new ChatInformation();
        message.setMsgType(1);
        message.setChatId(me.imid);
        message.setDisplayMsgType(38);
        message.setMsgBody(file.toBosXml());
        byte[] bytes = new MsgRequestCommand2(vera[0], message).buildRequest().getBytes(StandardCharsets.UTF_8);
        DirectMessage_T packet = new DirectMessage_T();
        packet.setBuf(bytes);
        packet.setUlen(bytes.length);
        assertTrue(client.postMessage(packet));

        assertTrue(CoreHost.runUntil(() -> contents(list).contains("[File] report.pdf(2.0K)")));
        assertTrue(CoreHost.runUntil(() -> shown(manager).contains("Vera: [File] report.pdf(2.0K)")));
    }

    /**
     * The offline messages the server holds are all kept when a topic's creation notice comes
     * before them: the text after it is still read.
     */
    @Test
    public void anOfflineTextAfterATopicNoticeIsKept() throws Exception {
        UserAccount me = SignedInUser.signIn(7700401L);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (String frame : new String[]{
                "topic 1.0 N 0\r\nmethod:create_notify\r\ntype:2\r\ns_basemsgid:5242880\r\n\r\n<create_notify>"
                        + "<topic topic_id=\"7700410\" owner_uid=\"7700402\" owner_name=\"Wes\" name=\"plans\"/>"
                        + "<member imid=\"7700402\" name=\"Wes\"/><member imid=\"" + me.imid + "\"/></create_notify>",
                "msg 1.0 N 0\r\nmethod:msg_notify\r\ntype:1\r\nfrom:7700402\r\nto:" + me.imid + "\r\nmsgid:1\r\ntime:"
                        + System.currentTimeMillis() + "\r\ns_basemsgid:6291456\r\ncontent-type:text\r\n\r\n"
                        + "<msg><text c=\"see you there\" /></msg>"}) {
            byte[] bytes = frame.getBytes(StandardCharsets.UTF_8);
            payload.write(new byte[12]);
            payload.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
            payload.write(bytes);
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write("query 4.0 A 1\r\nmethod:get_offline_msg\r\ncode:200\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        payload.writeTo(packet);

        OfflineMsgResponse response = new OfflineMsgResponse(BaseResponse.parse(packet.toByteArray()));

        assertEquals(1, response.messages.size());
    }

    /** A text the server pushes with a space after its content-length header's colon, the usual header layout, is kept. */
    @Test
    public void aTextWhoseContentLengthHasASpaceAfterTheColonIsKept() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("xena@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        String body = "<msg><text c=\"on my way\" /></msg>";
        ServerSide.answer("msg 1.0 N 0\r\nmethod:msg_notify\r\ntype:1\r\nfrom:7700502\r\nto:" + me.imid
                + "\r\nmsgid:1\r\ntime:" + System.currentTimeMillis() + "\r\ns_basemsgid:" + (System.currentTimeMillis() << 20)
                + "\r\ncontent-length: " + body.length() + "\r\ncontent-type:text", body);

        assertTrue(CoreHost.runUntil(() -> {
            Conversation row = ConversationDBUtil.getInstance().findLatestConversation(7700502L, 1);
            return row != null && row.getMsgBody().contains("on my way");
        }));
    }
}
