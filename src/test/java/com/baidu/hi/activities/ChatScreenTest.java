package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.cache.AttachmentsSlice;
import com.baidu.hi.attachment.logic.AttachmentsLogic;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.bean.response.MsgReceiptDetailResponse;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.receipt.ReceiptDetailActivity;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private static final long ME = 5101L;
    private static final long FRIEND = 5201L;

    /** Signed in, with the chat core bound the way the app binds it (CoreHost). */
    @Before
    public void signIn() throws Exception {
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        SignedInUser.addFriend(FRIEND, "Alice");
    }

    @After
    public void unbind() {
        closeAll(opened);
    }

    /** Closes the screens a test opened, and lets go of the chat core. */
    static void closeAll(List<? extends ActivityController<?>> opened) {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        NetManager.getInstance().unbindCoreService();
    }

    /** The chat screens a test opened, closed after it (their chat stops listening). */
    private static final List<ActivityController<Chat>> opened = new ArrayList<>();

    static Chat openChat(int type, long id) {
        return openChat(opened, type, id);
    }

    /** Opens the chat with id, its controller kept in into for the test to close after it. */
    static Chat openChat(List<? super ActivityController<Chat>> into, int type, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class);
        intent.putExtra("chat_intent_type", type);
        intent.putExtra("chatUserImid", id);
        // Created and resumed but not drawn: the core here never acknowledges a message, so a
        // sent one keeps its endless "sending" animation, which a drawn list would run forever.
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, intent);
        into.add(controller);
        final Chat chat = controller.create().start().postCreate(null).resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the first page of the stored messages is read on a pool thread and lands on the main looper
        try {
            CoreHost.await(() -> chat.getChatFragment().isIdle(), 5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return chat;
    }

    /** Opening a chat with a contact shows the contact's name and makes the screen the list's controller. */
    @Test
    public void opensTheChatWithAContact() {
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);

        ChatFragment fragment = chat.getChatFragment();
        assertNotNull(fragment);
        assertEquals(FRIEND, fragment.getChatImid());
        ChatListView list = (ChatListView) chat.findViewById(R.id.chat_listview);
        assertSame(fragment, list.getUiController());
        assertEquals("Alice", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
    }

    /** Typed text goes out through the sender: it is stored for the chat and shown in the list, and the input is cleared. */
    @Test
    public void sendsATextMessage() throws Exception {
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();
        EditText input = (EditText) chat.findViewById(R.id.chat_input);

        input.setText("hello there");
        chat.findViewById(R.id.chat_send).performClick();
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);

        MessageChat stored = MessageDBUtil.getInstance().getNewestSent(FRIEND, 1);
        assertNotNull(stored);
        assertEquals("", input.getText().toString());
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        ChatInformation last = shown.get(shown.size() - 1);
        assertEquals(stored.getMsgId(), last.getMsgId());
        assertEquals("hello there", last.getDisplayMsg());
    }

    /** A text the server notifies from the contact is stored and appears in the open chat. */
    @Test
    public void receivesATextMessage() throws Exception {
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();

        notifyText(FRIEND, ME, 1, 7, "see you at noon");
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);

        MessageChat stored = MessageDBUtil.getInstance().getNewestSent(FRIEND, 1);
        assertNotNull(stored);
        assertEquals("see you at noon", stored.getDisplayMsg());
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        assertEquals("see you at noon", shown.get(shown.size() - 1).getDisplayMsg());
    }

    /**
     * A text from a contact shows his head beside it (the loader keeps it by the head's md5; the
     * row looked up a head url that no contact holds).
     */
    @Test
    public void aReceivedTextShowsTheContactsHead() throws Exception {
        Bitmap head = SignedInUser.addFriendWithHead(5202L, "Bob", "92eb5ffee6ae2fec3ad71c777531578f");
        final ChatFragment fragment = openChat(ChatFragment.CHAT_TYPE_SINGLE, 5202L).getChatFragment();

        notifyText(5202L, ME, 1, 9, "hi, it's bob");
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);

        ImageView shown = (ImageView) newestRow(fragment).findViewById(R.id.chat_item_left_text_head);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        assertSame(head, ((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    /**
     * Received packets are handled on several threads, so an older message may be handled after a
     * newer one: the chat's row keeps the newer text and counts both as unread.
     */
    @Test
    public void aChatRowKeepsTheNewestOfMessagesHandledOutOfOrder() {
        notifyText(FRIEND, ME, 1, 5000, "room 5 please");
        notifyText(FRIEND, ME, 1, 8, "lunch at noon?");

        Conversation row = ConversationDBUtil.getInstance().findLatestConversation(FRIEND, 1);
        assertTrue(row.getMsgBody(), row.getMsgBody().contains("room 5 please"));
        assertEquals(2, row.getUnreadCount());
    }

    /**
     * A "linear" card of an app (content type 58), as the server notifies it in the contact's
     * chat: the chat, shown at a phone's size, lays its row out and draws the card's text.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void drawsALinearMessageInItsRow() throws Exception {
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();
        notifyReceived(FRIEND, ME, 1, 9, "<text c=\"【话题】消息\" cfn=\"8\"><contents><text id=\"t\" c=\"[话题]周会\" />"
                + "<text id=\"i\" c=\"明天十点开会\" /><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents>"
                + "<engines><engine t=\"linear\" v=\"3\"><title id=\"t\" /><item id=\"i\" />"
                + "<actions_bar><title type=\"app_info\" id=\"A\" /></actions_bar></engine></engines></text>");
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);
        opened.get(0).visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(58, fragment.getAdapter().getMessages().get(fragment.getAdapter().getCount() - 1).displayMsgType);
        ChatListView list = fragment.getChatListView();
        TextView text = textViewOf(list, "明天十点开会");
        assertNotNull(text);
        assertTrue(text.getWidth() + "x" + text.getHeight(), text.getWidth() > 0 && text.getHeight() > 0);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A linear card of an app with four actions: its row shows buttons for the first three. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aLinearMessageWithFourActionsShowsTheFirstThree() throws Exception {
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();
        StringBuilder urls = new StringBuilder();
        StringBuilder actions = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            urls.append("<url id=\"u").append(i).append("\" c=\"Step ").append(i)
                    .append("\"><selector platform=\"0\" ref=\"https://corp.example/").append(i).append("\" /></url>");
            actions.append("<action_url id=\"u").append(i).append("\" />");
        }
        notifyReceived(FRIEND, ME, 1, 9, "<text c=\"【话题】消息\" cfn=\"8\"><contents><text id=\"i\" c=\"明天十点开会\" />"
                + urls + "<app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents>"
                + "<engines><engine t=\"linear\" v=\"3\"><item id=\"i\" />"
                + "<actions_bar><title type=\"app_info\" id=\"A\" />" + actions + "</actions_bar></engine></engines></text>");
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);
        opened.get(0).visible();
        shadowOf(Looper.getMainLooper()).idle();

        ChatListView list = fragment.getChatListView();
        assertNotNull(textViewOf(list, "明天十点开会"));
        assertNotNull(textViewOf(list, "Step 1"));
        assertNotNull(textViewOf(list, "Step 3"));
        assertNull(textViewOf(list, "Step 4"));
    }

    /** The chat rendering screen (six notification packets drawn as a chat) draws its list at a phone's size, to its last row. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void chatTestDrawsItsList() {
        ActivityController<ChatTest> screen = Robolectric.buildActivity(ChatTest.class);
        try {
            ChatListView list = (ChatListView) screen.setup().visible().get().findViewById(R.id.chat_listview);
            // a swipe up the list, a screen's height
            list.scrollListBy(list.getHeight());
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
            assertNotNull(textViewOf(list, "[话题]测试"));
        } finally {
            screen.pause().stop().destroy();
        }
    }

    /** A text from one user to another (type 1) or to a group (type 2), as the server notifies it. */
    static void notifyText(long from, long to, int type, long msgid, String text) {
        notifyReceived(from, to, type, msgid, "<font n=\"Arial\" s=\"10\" b=\"0\" i=\"0\" ul=\"0\" c=\"0\" cs=\"0\" />"
                + "<text c=\"" + text + "\" />");
    }

    /** A message (body: what its msg element holds) as the server notifies it; msgid tells messages apart. */
    static void notifyReceived(long from, long to, int type, long msgid, String body) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = new HashMap<>();
        headers.put("from", String.valueOf(from));
        headers.put("uid", String.valueOf(from));
        headers.put("to", String.valueOf(to));
        headers.put("type", String.valueOf(type));
        headers.put("msgid", String.valueOf(msgid));
        headers.put("basemsgid", String.valueOf(2454855818L + msgid));
        headers.put("subid", "0");
        headers.put("nextsubid", "0");
        headers.put("time", String.valueOf(now + msgid));
        headers.put("s_basemsgid", String.valueOf(((now + msgid) << 20) + msgid));
        headers.put("s_msgid2", String.valueOf(300012381L + msgid));
        BaseResponse packet = new BaseResponse();
        packet.superCommand = "msg";
        packet.setHeaders(headers);
        packet.setXml("<msg>" + body + "</msg>");
        NotificationLogic.getInstance().onResponse(new MsgNotifyResponse(packet), null);
    }

    /**
     * A message that failed shows its resend button; confirming the resend takes it out of the
     * list and sends it again through the chat screen (the list's controller): it is back in the
     * list, and stored as sending again.
     */
    @Test
    public void resendsAFailedMessage() throws Exception {
        TextMessageSender failed = new TextMessageSender();
        failed.setMessage("did it arrive?");
        failed.setSenderId(ME);
        failed.setReceiverId(FRIEND);
        failed.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
        MessageChat entity = failed.createEntity();
        entity.setSentStatus(0);
        final long id = MessageDBUtil.getInstance().insertValue(entity);

        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();
        ChatListView list = fragment.getChatListView();
        int position = fragment.getAdapter().getCount() - 1;
        assertEquals(id, fragment.getAdapter().getMessages().get(position).getMsgId());
        View row = fragment.getAdapter().getView(position, null, list);
        View resend = row.findViewById(R.id.chat_item_right_send_error);
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dialog_right_bt).performClick();
        // The sender stores the new status first and only then posts the message back to the
        // list (onSendFinish, on the UI thread): wait for both.
        CoreHost.await(() -> MessageDBUtil.getInstance().get(id).getSentStatus() != 0
                && !fragment.getAdapter().getMessages().isEmpty(), 5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, MessageDBUtil.getInstance().get(id).getSentStatus());
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        ChatInformation last = shown.get(shown.size() - 1);
        assertEquals(id, last.getMsgId());
        assertEquals("did it arrive?", last.getDisplayMsg());
    }

    /** Stores a text the user sent to the contact, sent with status 1, as the sender builds it. */
    private static long storeSent(String text) {
        TextMessageSender sent = new TextMessageSender();
        sent.setMessage(text);
        sent.setSenderId(ME);
        sent.setReceiverId(FRIEND);
        sent.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
        MessageChat entity = sent.createEntity();
        entity.setSentStatus(1);
        return MessageDBUtil.getInstance().insertValue(entity);
    }

    /** The text view of a row that shows text, or null. */
    private static TextView textViewOf(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().replace('\u00a0', ' ').contains(text)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = textViewOf(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The largest font step picked on the font size screen draws the open chat's texts larger at once. */
    @Test
    public void theFontSizePickedDrawsTheOpenChatsTexts() {
        storeSent("big words");
        ChatFragment fragment = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND).getChatFragment();
        float density = fragment.getResources().getDisplayMetrics().density;
        int position = fragment.getAdapter().getCount() - 1;
        TextView before = textViewOf(fragment.getAdapter().getView(position, null, fragment.getChatListView()), "big words");
        assertEquals(16 * density, before.getTextSize(), 0.01f);

        ActivityController<FontSizeActivity> sizes = Robolectric.buildActivity(FontSizeActivity.class);
        try {
            FontSizeActivity screen = sizes.setup().get();
            // the bar's thumb let go at its last step
            screen.onRangeChanged((com.baidu.hi.widget.RangeSeekBar) screen.findViewById(R.id.range_seekbar), 100f, 100f, false);
        } finally {
            sizes.pause().stop().destroy();
        }

        TextView after = textViewOf(fragment.getAdapter().getView(position, null, fragment.getChatListView()), "big words");
        assertEquals((16 + 8) * density, after.getTextSize(), 0.01f);
    }

    /** The list item of the newest message shown. */
    private static BaseChatItem newestItem(ChatFragment fragment) {
        int position = fragment.getAdapter().getCount() - 1;
        return (BaseChatItem) fragment.getAdapter().getView(position, null, fragment.getChatListView()).getTag();
    }

    /**
     * Replying (the message's reply action) names the message above the input; what is typed
     * then goes out as a reply to it, and the reply tip closes.
     */
    @Test
    public void repliesToAMessage() throws Exception {
        storeSent("lunch at noon?");
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        final ChatFragment fragment = chat.getChatFragment();
        final int before = fragment.getAdapter().getCount();

        new ClickDispatcher().createAction(3, chat, newestItem(fragment)).onClick();
        TextView tip = (TextView) chat.findViewById(R.id.chat_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertTrue(tip.getText().toString(), tip.getText().toString().contains("lunch at noon?"));

        ((EditText) chat.findViewById(R.id.chat_input)).setText("sure");
        chat.findViewById(R.id.chat_send).performClick();
        CoreHost.await(() -> fragment.getAdapter().getCount() > before, 5);

        assertEquals(View.GONE, tip.getVisibility());
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        MessageChat reply = MessageDBUtil.getInstance().get(shown.get(shown.size() - 1).getMsgId());
        assertTrue(reply.getMsgBody(), reply.getMsgBody().contains("sure"));
        assertEquals(36, reply.getContentType());
    }

    /** Copy puts the message's text, as shown, on the clipboard. */
    @Test
    public void copiesAMessage() {
        storeSent("the code is 4711");
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        BaseChatItem item = newestItem(chat.getChatFragment());

        String shown = item.getChatInformation().getDisplayMsg();
        new ClickDispatcher().createStringAction(1, chat, item, shown).onClick();

        android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy is the text as the list formats it, spaces kept from breaking.
        assertEquals("the code is 4711", clipboard.getText().toString().replace('\u00a0', ' '));
    }

    /** Forward opens the screen that picks where the message goes. */
    @Test
    public void forwardsAMessage() {
        storeSent("pass it on");
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);

        new ClickDispatcher().createAction(0, chat, newestItem(chat.getChatFragment())).onClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertNotNull(picker);
        assertNotNull(picker.getComponent());
    }

    /**
     * Offline, neither delete nor recall can reach the server: the message stays in the list and
     * in the database, and the user is told the network failed.
     */
    @Test
    public void offlineDeleteAndRecallLeaveTheMessageWhereItIs() {
        long id = storeSent("keep me");
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        ChatFragment fragment = chat.getChatFragment();
        int count = fragment.getAdapter().getCount();

        new ClickDispatcher().createAction(21, chat, newestItem(fragment)).onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chat.getString(R.string.roam_net_error), ShadowToast.getTextOfLatestToast());

        new ClickDispatcher().createAction(2, chat, newestItem(fragment)).onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chat.getString(R.string.recall_network_error), ShadowToast.getTextOfLatestToast());

        assertEquals(count, fragment.getAdapter().getCount());
        assertEquals(id, fragment.getAdapter().getMessages().get(count - 1).getMsgId());
        assertEquals("keep me", MessageDBUtil.getInstance().get(id).getMsgBody());
    }

    /** In a group chat the text is stored with the group's messages, not the contact's. */
    @Test
    public void aGroupsTextIsStoredWithTheGroup() throws Exception {
        final long group = 880001L;
        Chat chat = openChat(ChatFragment.CHAT_TYPE_GROUP, group);
        final ChatFragment fragment = chat.getChatFragment();

        ((EditText) chat.findViewById(R.id.chat_input)).setText("hello all");
        chat.findViewById(R.id.chat_send).performClick();
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);

        List<MessageChat> stored = GroupMessageDBUtil.getInstance().findNewestMessage(group, 2);
        assertEquals(1, stored.size());
        assertEquals(group, stored.get(0).getGroupId());
        assertNull(MessageDBUtil.getInstance().getNewestSent(group, 1));
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        assertEquals(stored.get(0).getMsgId(), shown.get(shown.size() - 1).getMsgId());
    }

    /**
     * A public account's chat, shown (the record panel posts to its views) with the record button
     * in place of the input. Its voice messages are AMR from the microphone: here Robolectric's
     * recorder, fed with a tone. The device has storage and the user allowed recording.
     */
    private static Chat openVoiceChat(long account) {
        return openVoiceChat(opened, ChatFragment.CHAT_TYPE_PUBLIC, account);
    }

    /** A chat of type with id, shown with the record button as openVoiceChat shows it, kept in into. */
    static Chat openVoiceChat(List<? super ActivityController<Chat>> into, int type, long id) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                SystemClock.sleep(20);
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) (i % 16 * 8);
                }
                return sizeInBytes;
            }
        });
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class,
                new Intent(RuntimeEnvironment.getApplication(), Chat.class)
                        .putExtra("chat_intent_type", type)
                        .putExtra("chatUserImid", id));
        into.add(controller);
        Chat chat = controller.setup().get();
        chat.findViewById(R.id.chat_voice_switch).performClick();
        // No rows drawn (these tests read the adapter): a sent voice message's spinner turns until
        // the message is answered, and a drawn row would run its frames on every idle() forever.
        chat.findViewById(R.id.chat_listview).setVisibility(View.GONE);
        return chat;
    }

    /** Puts the finger on the record button and holds it (a press, not a tap) until the recording starts. */
    static long pressToTalk(View record) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 50));
        // the panel times the press on the wall clock
        Thread.sleep(ViewConfiguration.getTapTimeout() + 50);
        return down;
    }

    /**
     * Holding the record button records a voice message, and releasing it sends it: the message
     * is stored for the chat and shows in the list. (The AMR encoder is a stand-in that gives no
     * bytes, so the test adds the encoded frames to the recording.)
     */
    @Test
    public void holdToRecordReleaseToSendAVoiceMessage() throws Exception {
        final long account = 7301L;
        Chat chat = openVoiceChat(account);
        final ChatFragment fragment = chat.getChatFragment();
        View record = chat.findViewById(R.id.chat_audio_send);

        long down = pressToTalk(record);
        final File recording = new File(Constant.AUDIO_HOME + "temp1.amr");
        CoreHost.await(() -> recording.length() > 0, 5);
        try (FileOutputStream frames = new FileOutputStream(recording, true)) {
            frames.write(new byte[320]);
        }
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5);

        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        MessageChat stored = MessageDBUtil.getInstance().get(shown.get(shown.size() - 1).getMsgId());
        assertNotNull(stored);
        assertEquals(8, stored.getContentType());
        assertEquals(account, stored.getOppositeUid());
    }

    /** Released at once, the recording is too short: nothing is sent, and the user is told so. */
    @Test
    public void aVoiceMessageReleasedAtOnceIsNotSent() throws Exception {
        Chat chat = openVoiceChat(7302L);
        ChatFragment fragment = chat.getChatFragment();
        View record = chat.findViewById(R.id.chat_audio_send);

        long down = pressToTalk(record);
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        final String tooShort = chat.getString(R.string.audio_tip_text_short);
        CoreHost.await(() -> tooShort.equals(ShadowToast.getTextOfLatestToast()), 5);

        assertEquals(tooShort, ShadowToast.getTextOfLatestToast());
        assertEquals(0, fragment.getAdapter().getCount());
        assertEquals(View.GONE, chat.findViewById(R.id.audio_mask_layer).getVisibility());
    }

    /** A voice message from Alice (msgid tells it apart), as the server notifies it, its md5 as her client gave it. */
    private static void receiveVoice(long msgid, String md5, int length) throws InterruptedException {
        notifyReceived(FRIEND, ME, 1, msgid, "<voice n=\"v" + msgid + "\" t=\"amr\" md5=\"" + md5 + "\" fid=\""
                + (8800 + msgid) + "\" d=\"2\" l=\"" + length + "\" />");
        CoreHost.await(() -> !MessageDBUtil.getInstance().queryBackwardMessages(FRIEND, 0, 0, 0, Long.MAX_VALUE, 20).isEmpty(), 5);
    }

    /** The newest row of the chat, drawn anew. */
    private static View newestRow(ChatFragment fragment) {
        return fragment.getAdapter().getView(fragment.getAdapter().getCount() - 1, null, fragment.getChatListView());
    }

    /**
     * A voice message Alice sent (its audio already downloaded, under the name the download
     * stores it with) shows its unheard dot; played, the dot goes, and the chat reopened still
     * shows it heard.
     */
    @Test
    public void aPlayedVoiceMessageStaysHeardAfterReopening() throws Exception {
        String md5 = "0123456789ABCDEF0123456789ABCDEF";
        File audio = new File(Constant.AUDIO_CACHE_DIR + md5 + ".amr");
        assertTrue(audio.getParentFile().isDirectory() || audio.getParentFile().mkdirs());
        Files.write(audio.toPath(), new byte[]{35, 33, 65, 77, 82, 10});
        receiveVoice(1, md5, 6);
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        ChatFragment fragment = chat.getChatFragment();
        assertEquals(View.VISIBLE, newestRow(fragment).findViewById(R.id.chat_item_left_audio_unread).getVisibility());

        newestRow(fragment).findViewById(R.id.audio_play_layer).performClick();
        long id = fragment.getAdapter().getMessages().get(fragment.getAdapter().getCount() - 1).getMsgId();
        CoreHost.await(() -> MessageDBUtil.getInstance().get(id).getAudioObject().isRead, 5);
        assertEquals(View.GONE, newestRow(fragment).findViewById(R.id.chat_item_left_audio_unread).getVisibility());
        opened.remove(0).pause().stop().destroy();

        ChatFragment reopened = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND).getChatFragment();
        assertEquals(View.GONE, newestRow(reopened).findViewById(R.id.chat_item_left_audio_unread).getVisibility());
    }

    /**
     * A voice message whose md5 Alice's client gave in lower case: its audio comes down in
     * slices as the app asked for it on receipt, and a tap plays what came down, marked heard,
     * with no second download.
     */
    @Test
    public void aVoiceMessageReceivedWithALowerCaseMd5Plays() throws Exception {
        String md5 = "fedcba9876543210fedcba9876543210";
        byte[] audio = new byte[9000];
        new java.util.Random(5).nextBytes(audio);
        receiveVoice(2, md5, audio.length);
        CoreHost.await(() -> AttachmentsLogic.getInstance().getDownload(md5) != null, 5);
        Attachments download = AttachmentsLogic.getInstance().getDownload(md5);
        for (int seg = 0; seg * download.fileSliceSize < audio.length; seg++) {
            AttachmentsSlice slice = new AttachmentsSlice();
            slice.attachments = download;
            slice.seg = (short) seg;
            slice.position = seg * download.fileSliceSize;
            slice.size = Math.min(download.fileSliceSize, audio.length - slice.position);
            slice.data = Arrays.copyOfRange(audio, slice.position, slice.position + slice.size);
            slice.isEnd = slice.position + slice.size == audio.length;
            AttachmentsLogic.getInstance().insertDownloadSlice(md5, (short) seg, slice);
        }
        assertTrue(AttachmentsLogic.getInstance().finishDownload(md5));
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        ChatFragment fragment = chat.getChatFragment();

        newestRow(fragment).findViewById(R.id.audio_play_layer).performClick();
        CoreHost.await(() -> newestRow(fragment).findViewById(R.id.chat_item_left_audio_unread).getVisibility() == View.GONE, 5);

        View row = newestRow(fragment);
        assertEquals(View.GONE, row.findViewById(R.id.chat_item_left_audio_unread).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_item_downloading).getVisibility());
    }

    /**
     * Asking for the read detail of a receipt (the receipt notice's link) asks the server; its
     * answer opens the read detail screen, which shows who read it.
     */
    @Test
    public void receiptReadDetailOpens() throws Exception {
        Chat chat = openChat(ChatFragment.CHAT_TYPE_SINGLE, FRIEND);
        ChatFragment fragment = chat.getChatFragment();
        ChatInformation notice = new ChatInformation();
        notice.msgType = 1;
        notice.displayMsgType = 53;
        notice.msgKey2 = 77L;
        notice.setMsgKeyOne(88L);
        notice.setMsgCtime(String.valueOf(System.currentTimeMillis()));
        notice.setMsgBody("{\"sender\":" + ME + ",\"reader\":" + FRIEND + ",\"chatId\":" + FRIEND
                + ",\"chatType\":1,\"msgId2\":77,\"sBaseMsgId\":88}");
        fragment.addMessage(notice);

        fragment.showReceiptReadDetail(0, 88L, 77L);
        // the request took the sequence number before this one
        int seq = NetManager.allocateSeqId() - 1;
        BaseResponse answer = new BaseResponse();
        answer.superCommand = "msg";
        answer.command = "receipt_detail";
        answer.seq = seq;
        answer.code = 200;
        answer.setXml("<msg_receipt><detail type=\"1\" chat_id=\"" + FRIEND + "\" s_msgid2=\"77\" s_basemsgid=\"88\">"
                + "<read uid=\"" + FRIEND + "\" time=\"1700000000\" /></detail></msg_receipt>");
        MessageOperationLogic.getInstance().onResponse(new MsgReceiptDetailResponse(answer), null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(ReceiptDetailActivity.class.getName(), detail.getComponent().getClassName());
        ActivityController<ReceiptDetailActivity> screen = Robolectric.buildActivity(ReceiptDetailActivity.class, detail);
        try {
            ReceiptDetailActivity activity = screen.setup().get();
            assertEquals("Alice", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
            assertEquals(activity.getString(R.string.receipt_msg_readed),
                    ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        } finally {
            screen.pause().stop().destroy();
        }
    }
}
