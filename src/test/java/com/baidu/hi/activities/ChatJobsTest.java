/*
 * Robolectric tests that drive a one-to-one chat screen and the screens it leads to, checking what
 * reaches the database, the adapter rows and the other side. Messages are seeded straight into
 * MessageDBUtil through storeSent before a chat is opened. ChatScreenTest.openChat registers each
 * screen's controller in opened, and the @After method dismisses shown dialogs and then closes
 * every registered controller. The helpers find rows by text or id, read their texts and
 * long-press menus, select messages with More and run the forward flow through
 * ShareMultiTargetSelect. Tests that need HTTP start a HostMappedService that answers by path, and
 * tests with other clients bind NetManager to the core and collect packets through IEvtCallback,
 * stopping and unbinding in finally.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.bean.response.MsgRecallNotifyResponse;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.ReceiptTextItem;
import com.baidu.hi.common.chat.listitem.RightReceiptListItem;
import com.baidu.hi.common.chat.listitem.TranslatableTextItem;
import com.baidu.hi.common.chat.listitem.RightTranslatableTextItem;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.BosFileMessage;
import com.baidu.hi.common.message2.FileMessageSender;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageChatReceiver;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.ui.ConversationListTest;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.ListView;

import com.baidu.hi.entity.Conversation;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.data.bean.FileListItem;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.file.transfer.FilePresenter;
import com.baidu.hi.file.view.FileListItemDetailActivity;
import com.baidu.hi.file.local.FileSelectionCache;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.HiApplication;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.ReceiptHintUtil;
import com.baidu.hi.utils.StringUtil;
import com.squareup.otto.Subscribe;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat jobs of a 1:1 chat with a contact (7001) that holds two messages: reply, the
 * long-press menu, multi-select and forward, files, the keyword animation.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private static final long ME = 5901L;
    private static final long FRIEND = 7001L;

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // The core is started before the sign-in and the friend are set up, so each test begins
        // signed in as ME with FRIEND known; tests that call signInWithTokens again do so after
        // this.
        CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        SignedInUser.addFriend(FRIEND, "Alice");
    }

    @After
    public void close() {
        // dialogs left open (their progress bars would keep drawing) go with the screens
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // Closing comes after the dialog loop, so no dialog outlives the screen that showed it.
        ChatScreenTest.closeAll(opened);
    }

    private Chat openChat() {
        // Opens the chat with FRIEND.
        return openChat(FRIEND);
    }

    private Chat openChat(long contact) {
        // Always a single chat; the controller goes into opened.
        return ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, contact);
    }

    /** A text the user sent to the contact, stored as sent. */
    private static long storeSent(String text) {
        // Returns the id insertValue gives back; tests look the row up with positionOf(fragment,
        // long), and one test reads the next inserted row as that id + 1.
        return storeSent(FRIEND, text);
    }

    private static long storeSent(long contact, String text) {
        // Wraps plain text in a TextMessageSender so the same entity path serves texts, files,
        // videos and replies.
        TextMessageSender sent = new TextMessageSender();
        sent.setMessage(text);
        return storeSent(contact, sent);
    }

    /** What sender builds, stored as sent by the user to the contact. */
    private static long storeSent(long contact, BaseMessage sender) {
        // Sender, receiver and chat type are set before createEntity, which builds the stored row
        // from them.
        sender.setSenderId(ME);
        sender.setReceiverId(contact);
        sender.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
        MessageChat entity = sender.createEntity();
        // Status 1 is the value the send-driven tests wait for once a send completes, so seeded
        // rows look already sent.
        entity.setSentStatus(1);
        // in the chat with the contact (a reply's entity names its sender there)
        entity.setOppositeUid(contact);
        // Inserted directly, so the message exists before the chat screen loads its history.
        return MessageDBUtil.getInstance().insertValue(entity);
    }

    /**
     * Linear scan that returns the first row whose display text contains text, or -1 when none
     * does; rows with a null display text are skipped. Tests use a result below zero to prove a
     * row was deleted.
     */
    private static int positionOf(ChatFragment fragment, String text) {
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        for (int i = 0; i < shown.size(); i++) {
            // the list keeps spaces from breaking
            if (shown.get(i).getDisplayMsg() != null && shown.get(i).getDisplayMsg().replace('\u00a0', ' ').contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on the exact message id, first hit wins, -1 when absent; this survives a row's text
     * changing, as with a recall notice.
     */
    private static int positionOf(ChatFragment fragment, long msgId) {
        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getMsgId() == msgId) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ChatFragment fragment, int position) {
        // Passing no view to reuse makes the adapter build a new row on each call, so its tag is a
        // fresh chat item bound to that position.
        return fragment.getAdapter().getView(position, null, fragment.getChatListView());
    }

    /** The texts of a view and its children, joined. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The labels of the long-press menu on the text message at position (a press on its text). */
    private static List<String> menuOf(ChatFragment fragment, int position) {
        BaseChatItem item = (BaseChatItem) row(fragment, position).getTag();
        View press = item instanceof TranslatableTextItem ? ((TranslatableTextItem) item).getContentContainer()
                : ((RightTranslatableTextItem) item).getContentLayout();
        // The latest popup is read before the press so the check after it can tell a newly shown
        // menu from an older one.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        press.performLongClick();
        // Idling the main looper runs work the long click posted, which is where the popup gets
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        // Without this identity check, a menu left from an earlier call would pass as the new one.
        assertTrue(popup != before);
        RecyclerView items = (RecyclerView) popup.getContentView().findViewById(R.id.pop_recyclerview);
        RecyclerView.Adapter adapter = items.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are created and bound for every position directly, so every label is read
            // whether or not the RecyclerView has laid out any children.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(items, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // The separators from texts are removed so each label compares equal to its string
            // resource.
            labels.add(texts(holder.itemView).replace("|", ""));
        }
        // Dismissed so that only one menu is up when the next menuOf call presses another row.
        popup.dismiss();
        return labels;
    }

    /**
     * A reply in the chat with 7001 goes to 7001: the record that the sender hands to the chat
     * core names the contact as its chat (MsgRequestCommand sends it as "to:"), and the reply's
     * row draws.
     */
    @Test
    public void aReplyGoesToTheContactAndItsRowDraws() throws Exception {
        // Both texts are stored before the chat opens, so they come in with its history.
        storeSent("good morning");
        long asked = storeSent("lunch at noon?");
        Chat chat = openChat();
        final ChatFragment fragment = chat.getChatFragment();
        final int before = fragment.getAdapter().getCount();
        // A row's tag is its chat item, the object ClickDispatcher actions take.
        BaseChatItem question = (BaseChatItem) row(fragment, positionOf(fragment, asked)).getTag();

        // Action 3 on the question starts the reply, as the test's description states; the text
        // typed next becomes the reply.
        new ClickDispatcher().createAction(3, chat, question).onClick();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("sure");
        chat.findViewById(R.id.chat_send).performClick();
        // The wait's result is not asserted here; the reads below fail if the reply never showed
        // up.
        CoreHost.await(() -> fragment.getAdapter().getCount() > before, 5);

        List<ChatInformation> shown = fragment.getAdapter().getMessages();
        // The reply is the newest message, so it is the last row.
        ChatInformation reply = shown.get(shown.size() - 1);
        // 36 is the same content type the forwarded-reply test checks on its stored reply.
        assertEquals(36, MessageDBUtil.getInstance().get(reply.getMsgId()).getContentType());
        assertEquals(FRIEND, reply.getChatId());
        // stored in the chat's history
        assertEquals(FRIEND, MessageDBUtil.getInstance().get(reply.getMsgId()).getOppositeUid());
        View row = row(fragment, shown.size() - 1);
        // Width is fixed at 720 pixels and height left unspecified, so the row measures to its
        // natural height before it is laid out.
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        // Math.max keeps the bitmap at least one pixel high, since Bitmap.createBitmap rejects a
        // zero height; drawing runs the row's whole draw path, and any exception there fails the
        // test.
        row.draw(new Canvas(Bitmap.createBitmap(720, Math.max(1, row.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
        // the row shows the quoted block of the message replied to
        assertTrue(texts(row), texts(row).contains("lunch at noon?"));
    }

    /**
     * The long-press menu of a text holds, once each, what its handlers act on: one's own sent
     * message can be recalled, the contact's can't; both can be forwarded, copied, replied to,
     * translated, made a to-do, saved to notes, deleted, and start the multi-select (More).
     */
    @Test
    public void theLongPressMenuShowsTheItems() throws Exception {
        // A contact of its own keeps this chat to exactly the two messages the menus are read
        // from.
        final long contact = 7011L;
        SignedInUser.addFriend(contact, "Carol");
        long mine = storeSent(contact, "my plan");
        Chat chat = openChat(contact);
        ChatFragment fragment = chat.getChatFragment();
        // Delivers a received text from the contact to ME through the chat core, so the second
        // menu belongs to a message from the other side.
        ChatScreenTest.notifyText(contact, ME, 1, 11, "their plan");
        // The received text arrives asynchronously; the menus are read only once its row exists.
        assertTrue(CoreHost.runUntil(() -> positionOf(fragment, "their plan") >= 0));

        List<String> own = menuOf(fragment, positionOf(fragment, mine));
        List<String> theirs = menuOf(fragment, positionOf(fragment, "their plan"));

        String[] common = {chat.getString(R.string.long_click_items_forward), chat.getString(R.string.long_click_items_copy),
                chat.getString(R.string.long_click_items_reply), chat.getString(R.string.long_click_items_translate),
                chat.getString(R.string.todo), chat.getString(R.string.add_notes),
                chat.getString(R.string.long_click_items_delete), chat.getString(R.string.long_click_items_more)};
        // Each common label must appear exactly once in both menus, which catches both a missing
        // and a duplicated entry.
        for (String item : common) {
            assertEquals(own.toString(), 1, Collections.frequency(own, item));
            assertEquals(theirs.toString(), 1, Collections.frequency(theirs, item));
        }
        // Recall is the one label that differs: once in the user's own menu and never in the
        // contact's.
        String recall = chat.getString(R.string.long_click_items_recall);
        assertEquals(own.toString(), 1, Collections.frequency(own, recall));
        assertEquals(theirs.toString(), 0, Collections.frequency(theirs, recall));
    }

    /** Tap the item at position in the list of the dialog shown last. */
    private static void pickInLatestDialog(int position) {
        // Works on whichever dialog was shown last, so the caller must have just opened the one to
        // pick from.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView list = findList(dialog.getWindow().getDecorView());
        assertNotNull(list);
        // The click gets a freshly built item view, and the position doubles as the id; idling
        // afterwards runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** More on the first message, then a tap on the second: both are selected. */
    private static void selectBoth(Chat chat, ChatFragment fragment) {
        // Needs rows whose texts contain "first" and "second"; both positions are taken before the
        // action, which may change the rows.
        int first = positionOf(fragment, "first");
        int second = positionOf(fragment, "second");
        // Action 23 is More on the first message, which enters multi-select with that message
        // selected; a plain tap on the second row then adds it.
        new ClickDispatcher().createAction(23, chat, (BaseChatItem) row(fragment, first).getTag()).onClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(fragment, second).performClick();
        // The selection lives in the MessageOperationLogic singleton, and exactly two entries must
        // be in it.
        assertEquals(2, MessageOperationLogic.getInstance().getBatchSelectedMsgs().size());
    }

    /** The batch region's forward, then one by one (0) or merged (1), then the contact picked and confirmed. */
    private void forwardTo(Chat chat, int how, long target) throws Exception {
        // Position 0 of the dialog that follows forwards one by one, position 1 merged.
        chat.findViewById(R.id.chat_forward_btn).performClick();
        pickInLatestDialog(how);
        // Robolectric records the started picker intent without launching it, so the picker is
        // built here from that intent and registered for closing.
        Intent picker = shadowOf(chat).getNextStartedActivity();
        assertNotNull(picker);
        ActivityController<ShareMultiTargetSelect> controller = Robolectric.buildActivity(ShareMultiTargetSelect.class, picker);
        opened.add(controller);
        ShareMultiTargetSelect select = controller.setup().get();
        final ListView list = (ListView) select.findViewById(R.id.lv_conversation);
        // Waits until the target's conversation appears in the picker list, since the list fills
        // asynchronously.
        CoreHost.runUntil(() -> conversationOf(list, target) >= 0);
        int position = conversationOf(list, target);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The last dialog is noted so the wait below sees the confirm dialog the select button
        // opens rather than an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        select.findViewById(R.id.btn_contacts_select).performClick();
        CoreHost.runUntil(() -> ShadowDialog.getLatestDialog() != before);
        // The right button of the confirm dialog starts the forward; idling then runs the work it
        // posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages stored in the chat with target, oldest first. */
    private static List<MessageChat> sentTo(long target) {
        // Reads the stored messages of the chat with target; tests count them or search them by
        // content type and body.
        return MessageDBUtil.getInstance().queryBackwardMessages(target, 0, 0, 0, Long.MAX_VALUE, 20);
    }

    private static int conversationOf(ListView list, long target) {
        // The adapter null check in the loop condition returns -1 while the picker's list has no
        // adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getOppositeUid() == target
                    && ((Conversation) item).getItemType() != 5) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two messages of the chat (one sent, one received), selected with More, go to another contact
     * from the batch region's forward: one by one (two messages in that chat), and merged (one
     * record of both, created on the server).
     */
    @Test
    public void twoSelectedMessagesGoOutOneByOneAndMerged() throws Exception {
        final long other = 7002L;
        // The other contact gets a chat with a message, so a conversation for it exists for
        // conversationOf to find in the picker.
        SignedInUser.addFriendWithChat(other, "Bob", "hi bob");
        final long contact = 7021L;
        SignedInUser.addFriend(contact, "Dave");
        storeSent(contact, "first");
        // Every path is answered with code 200; the service records the paths it was called on and
        // their bodies at matching indexes.
        HostMappedService server = new HostMappedService(path -> "{\"code\":200}");
        try {
            Chat chat = openChat(contact);
            ChatFragment fragment = chat.getChatFragment();
            // The second message is received, so the selection mixes a sent and a received
            // message.
            ChatScreenTest.notifyText(contact, ME, 1, 22, "second");
            assertTrue(CoreHost.runUntil(() -> positionOf(fragment, "second") >= 0));

            selectBoth(chat, fragment);
            forwardTo(chat, 0, other);
            // At least two messages in the other chat, checked by body below rather than by order.
            assertTrue(CoreHost.runUntil(() -> sentTo(other).size() >= 2));
            List<String> bodies = new ArrayList<>();
            for (MessageChat sent : sentTo(other)) {
                bodies.add(sent.getMsgBody());
            }
            assertTrue(bodies.toString(), bodies.contains("first") && bodies.contains("second"));

            // The same two are selected again for the merged forward; the earlier forward left the
            // chat screen open.
            selectBoth(chat, fragment);
            forwardTo(chat, 1, other);
            assertTrue(CoreHost.runUntil(() -> server.called.contains("/merged-message/merged-forward")));
            // The body sent with the merged-forward call is found through the index of that path
            // in called.
            String record = server.bodies.get(server.called.indexOf("/merged-message/merged-forward"));
            // The merged record must carry both texts and the id of the chat it goes to.
            assertTrue(record, record.contains("first") && record.contains("second") && record.contains(String.valueOf(other)));
        } finally {
            server.stop();
        }
    }

    /** A file picked in the chooser is uploaded: the file server holds the same bytes. */
    @Test
    public void aPickedFileReachesTheFileServer() throws Exception {
        // Uploads go to FileServerStandIn; the previous endpoint is kept so finally can restore it
        // for later tests.
        FileServerStandIn files = new FileServerStandIn();
        files.start();
        String endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());
        // The one-shot upload path answers with the file id f-71 and the bucket path the bytes
        // must be stored under; every other path just answers the id.
        HostMappedService service = new HostMappedService(path -> path.endsWith("/user/get/uponeshot")
                ? "{\"code\":0,\"fid\":\"f-71\",\"url\":\"/bucket/f-71\",\"sign\":\"bce-auth-v1/sign\"}"
                : "{\"code\":0,\"fid\":\"f-71\"}");
        try {
            // 3000 bytes from a Random seeded with 7, so the content is the same on every run.
            byte[] content = new byte[3000];
            new Random(7).nextBytes(content);
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "minutes.txt");
            Files.write(file.toPath(), content);
            // The path goes into the selection cache that the chooser sends from, so no picking UI
            // is needed.
            FileSelectionCache.getInstance().addSelectedPath(file.getPath());
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSendChooser.class)
                    .putExtra(FileSendChooser.CHATIMID_TAG, FRIEND)
                    .putExtra(FileSendChooser.CHATTPYE_TAG, ChatFragment.CHAT_TYPE_SINGLE);
            ActivityController<FileSendChooser> controller = Robolectric.buildActivity(FileSendChooser.class, intent);
            opened.add(controller);
            FileSendChooser chooser = controller.setup().get();
            // Noted so a dialog opened by the send button can be told apart from an older one.
            Dialog before = ShadowDialog.getLatestDialog();

            chooser.findViewById(R.id.send_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != before) {
                // not on Wi-Fi: the user confirms the upload
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_bt).performClick();
            }
            // Waits until the file server holds something under the bucket path the upload answer
            // named.
            CoreHost.await(() -> files.stored("/bucket/f-71") != null, 20);

            // The stored bytes must equal the written ones exactly.
            assertArrayEquals(content, files.stored("/bucket/f-71"));
        } finally {
            // Services stop and the endpoint is restored even when an assertion failed, so later
            // tests start from the same setup.
            service.stop();
            EndpointConfig.setEndpoint(endpoint);
            files.stop();
        }
    }

    /** A sent text with a keyword lets the eggs fall over the chat. */
    @Test
    public void aKeywordShowsTheAnimation() throws Exception {
        final long contact = 7031L;
        SignedInUser.addFriend(contact, "Erin");
        // A stored message gives the chat history before the keyword text is sent.
        storeSent(contact, "hello");
        Chat chat = openChat(contact);
        View eggs = chat.findViewById(R.id.chat_easter_egg);
        // The animation view starts hidden, so its visibility after the send is what the keyword
        // caused.
        assertEquals(View.GONE, eggs.getVisibility());

        ((EditText) chat.findViewById(R.id.chat_input)).setText("happy birthday, Alice");
        chat.findViewById(R.id.chat_send).performClick();
        // Idling runs the work the send posted, which is where the view is shown.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, eggs.getVisibility());
    }

    /** The picture wall of the chat opens and asks the server for the chat's pictures. */
    @Test
    public void thePictureWallOpens() throws Exception {
        // Answers every path with an empty picture list, so the wall opens with nothing to show.
        HostMappedService server = new HostMappedService(path -> "{\"code\":200,\"data\":{\"list\":[]}}");
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureWallActivity.class)
                    .putExtra("chat_id", FRIEND).putExtra("chat_type", ChatFragment.CHAT_TYPE_SINGLE);
            ActivityController<PictureWallActivity> controller = Robolectric.buildActivity(PictureWallActivity.class, intent);
            opened.add(controller);
            PictureWallActivity wall = controller.setup().get();
            // The wait's result is not asserted; the assertion below reports the paths called if
            // the request never came.
            CoreHost.await(() -> server.called.contains("/picture/get/pictureviewer"), 10);

            // An empty answer must leave the wall open rather than finish it.
            assertFalse(wall.isFinishing());
            assertTrue(server.called.toString(), server.called.contains("/picture/get/pictureviewer"));
        } finally {
            server.stop();
        }
    }

    /** A QR link without url finishes the entrance screen, which sets no content. */
    @Test
    public void aQrLinkWithoutUrlFinishes() {
        // The link has no url parameter at all.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baiduhi://qrcode?from=scan"))
                .setClass(RuntimeEnvironment.getApplication(), QrCodeEntrance.class);
        ActivityController<QrCodeEntrance> controller = Robolectric.buildActivity(QrCodeEntrance.class, intent);

        // Only create runs, which is enough because the screen finishes there; the controller is
        // destroyed directly since it is not in opened.
        QrCodeEntrance entrance = controller.create().get();

        assertTrue(entrance.isFinishing());
        controller.destroy();
    }

    /** A QR link whose url holds a malformed percent sequence finishes the entrance screen, as one without url. */
    @Test
    public void aQrLinkWithAMalformedUrlFinishes() {
        // Uri.encode turns the percent into %25, so once the parameter is decoded the url reads
        // "100%zz", whose "%zz" is not a valid percent escape.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baiduhi://qrcode?url=" + Uri.encode("100%zz")))
                .setClass(RuntimeEnvironment.getApplication(), QrCodeEntrance.class);
        ActivityController<QrCodeEntrance> controller = Robolectric.buildActivity(QrCodeEntrance.class, intent);

        QrCodeEntrance entrance = controller.create().get();

        assertTrue(entrance.isFinishing());
        controller.destroy();
    }

    /** A scanned-link dialog started without its content stays open with nothing to open, as one with empty content. */
    @Test
    public void aScannedLinkDialogWithoutContentStaysOpen() {
        // No data URI, only the dialog flag and type 1, so the screen has no content to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeEntrance.class)
                .putExtra("isShownDialog", true).putExtra("type", 1);
        ActivityController<QrCodeEntrance> controller = Robolectric.buildActivity(QrCodeEntrance.class, intent);

        QrCodeEntrance entrance = controller.create().get();

        assertFalse(entrance.isFinishing());
        // The content view shows an empty string rather than null text or a finished screen.
        assertEquals("", ((TextView) entrance.findViewById(R.id.qr_content)).getText().toString());
        controller.destroy();
    }

    /** A reply to the contact's message names him: its row reads "Reply to" his name. */
    @Test
    public void aReplyRowNamesTheSender() throws Exception {
        final long bob = 7041L;
        SignedInUser.addFriend(bob, "Bob B");
        Chat chat = openChat(bob);
        final ChatFragment fragment = chat.getChatFragment();
        // The message comes from the contact, so the reply quotes someone other than the user.
        ChatScreenTest.notifyText(bob, ME, 1, 41, "lunch at noon?");
        assertTrue(CoreHost.runUntil(() -> positionOf(fragment, "lunch at noon?") >= 0));
        final int before = fragment.getAdapter().getCount();

        BaseChatItem asked = (BaseChatItem) row(fragment, positionOf(fragment, "lunch at noon?")).getTag();
        // Action 3 starts the reply to the received message, then "sure" is typed and sent.
        new ClickDispatcher().createAction(3, chat, asked).onClick();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("sure");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(CoreHost.await(() -> fragment.getAdapter().getCount() > before, 5));

        String shown = texts(row(fragment, fragment.getAdapter().getCount() - 1));
        // The trailing bar in "Reply to Bob B|" proves the name line ends with the name.
        assertTrue(shown, shown.contains("Reply to Bob B|") && shown.contains("lunch at noon?"));
    }

    /**
     * A reply and a file of the chat, selected with More and forwarded one by one to another
     * contact, arrive there: the reply with its text and quote, the file once the file server has
     * forwarded it.
     */
    @Test
    public void aReplyAndAFileForwardedArrive() throws Exception {
        final long other = 7062L;
        SignedInUser.addFriendWithChat(other, "Gus", "hi gus");
        final long contact = 7061L;
        SignedInUser.addFriend(contact, "Fay");
        // The three setters carry the reply's text ("sure"), the quoted text and the quoted
        // sender's name; the assertions below expect them back as "Fay;lunch at noon?" followed by
        // "sure".
        FileMessageSender replied = new FileMessageSender();
        replied.setFileName("sure");
        replied.setImagePath("lunch at noon?");
        replied.setLocalPath("Fay");
        long reply = storeSent(contact, replied);
        // A shared file with id f-61, the id the forward call must name.
        FShareFile shared = new FShareFile();
        shared.fileId = "f-61";
        shared.fileName = "minutes.txt";
        shared.fileSize = 3000;
        BosFileMessage filed = new BosFileMessage();
        filed.setShareFile(shared);
        long file = storeSent(contact, filed);
        // Every path answers a forward result that maps the file to the new id f-62.
        HostMappedService server = new HostMappedService(path -> "{\"code\":0,\"fwdres\":[{\"fid\":\"f-62\",\"ecode\":0}]}");
        try {
            Chat chat = openChat(contact);
            ChatFragment fragment = chat.getChatFragment();
            // More on the reply selects it, and a tap on the file row adds the file.
            new ClickDispatcher().createAction(23, chat, (BaseChatItem) row(fragment, positionOf(fragment, reply)).getTag()).onClick();
            shadowOf(Looper.getMainLooper()).idle();
            row(fragment, positionOf(fragment, file)).performClick();
            assertEquals(2, MessageOperationLogic.getInstance().getBatchSelectedMsgs().size());

            forwardTo(chat, 0, other);
            // Waits for the file server's forward call, whose body must name the old id and the
            // target.
            assertTrue(CoreHost.runUntil(() -> server.called.contains("/fshare/forward")));
            String asked = server.bodies.get(server.called.indexOf("/fshare/forward"));
            assertTrue(asked, asked.contains("f-61") && asked.contains(String.valueOf(other)));
            // Content type 38 marks the forwarded file in the target chat; the reply is checked
            // once the file has arrived.
            assertTrue(CoreHost.runUntil(() -> sentTo(other).stream().anyMatch(sent -> sent.getContentType() == 38)));
            // the reply, stored first of the batch
            MessageChat forwarded = MessageDBUtil.getInstance().get(file + 1);
            assertEquals(36, forwarded.getContentType());
            // The forwarded reply's group id is the chat it went to.
            assertEquals(other, forwarded.getGroupId());
            assertTrue(forwarded.getDisplayMsg(), forwarded.getDisplayMsg().contains("Fay;lunch at noon?")
                    && forwarded.getDisplayMsg().endsWith("sure"));
        } finally {
            server.stop();
        }
    }

    /**
     * A file forwarded to Carl (another client signed in to the chat core) reaches him, and is
     * stored, with the id that the file server's forward answered, also when another message to
     * him goes out while the forward still runs.
     */
    @Test
    public void aForwardedFileReachesTheRecipientWithTheForwardedId() throws Exception {
        // a user of its own, who sent nothing before: the chat core's stand-in hands what a user
        // sent to the user's next login (as in ChatSendAckTest)
        SignedInUser.signInWithTokens(5951L);
        // Each notify packet Carl's client gets is parsed, and only its message XML is kept.
        final List<String> received = new CopyOnWriteArrayList<>();
        // anotherClient writes the new client's user id into this one-element array.
        String[] carlId = new String[1];
        ConversationListTest.anotherClient("carl.c@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(new MsgNotifyResponse(BaseResponse.parse(packet)).message.xml);
            }
        }, carlId);
        final long carl = Long.parseLong(carlId[0]);
        // Carl gets a chat with a message, so the picker lists a conversation for him.
        SignedInUser.addFriendWithChat(carl, "Carl C", "hi carl");
        final long contact = 7071L;
        SignedInUser.addFriend(contact, "Hal");
        FShareFile shared = new FShareFile();
        shared.fileId = "f-75";
        shared.fileName = "minutes.txt";
        shared.fileSize = 3000;
        BosFileMessage filed = new BosFileMessage();
        filed.setShareFile(shared);
        long file = storeSent(contact, filed);
        // Holds back the answer to the forward call until counted down, which lets a second
        // message go out while the forward is still pending.
        final CountDownLatch answer = new CountDownLatch(1);
        HostMappedService server = new HostMappedService(path -> {
            if (!path.equals("/fshare/forward")) {
                return "{\"code\":0}";
            }
            try {
                // The handler waits at most 20 seconds, so a test that never counts down cannot
                // block the service forever.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the exception cleared and then answers as usual.
                Thread.currentThread().interrupt();
            }
            return "{\"code\":0,\"fwdres\":[{\"fid\":\"f-76\",\"ecode\":0}]}";
        });
        try {
            Chat chat = openChat(contact);
            ChatFragment fragment = chat.getChatFragment();
            new ClickDispatcher().createAction(23, chat, (BaseChatItem) row(fragment, positionOf(fragment, file)).getTag()).onClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The core connection is bound and awaited before forwarding, so messages can reach
            // Carl.
            NetManager.getInstance().bindCoreService();
            assertTrue(CoreHost.await(() -> NetManager.getInstance().isConnected(), 20));
            forwardTo(chat, 0, carl);
            // The forward call has now reached the server and is blocked on the latch.
            assertTrue(CoreHost.runUntil(() -> server.called.contains("/fshare/forward")));
            // a text to Carl while the file server forwards: the file waits for the forward, the
            // text behind it
            MessageLogic.getInstance().sendFileMessages(Collections.<String>emptyList(), carl, ChatFragment.CHAT_TYPE_SINGLE, "see the minutes");
            // The result is ignored; this only gives the text time to go out before the forward is
            // answered.
            CoreHost.await(() -> !received.isEmpty(), 2);
            // Releases the forward answer so the file can go out with f-76.
            answer.countDown();
            // Both the text and the file must reach Carl.
            assertTrue(CoreHost.await(() -> received.size() >= 2, 20));

            // the body sent names the forwarded file, whatever form wraps it
            assertTrue(received.toString(), received.stream().anyMatch(body -> body.contains("f-76")));
            // The old id must appear in no packet, so the file went out only after the forward
            // answered.
            assertFalse(received.toString(), received.stream().anyMatch(body -> body.contains("f-75")));
            // The stored copy in Carl's chat names the forwarded id too.
            MessageChat stored = sentTo(carl).stream().filter(sent -> sent.getContentType() == 38).findFirst().get();
            assertTrue(stored.getMsgBody(), stored.getMsgBody().contains("f-76"));
        } finally {
            // Counting down again in finally releases a handler that is still waiting; on a latch
            // already at zero it does nothing.
            answer.countDown();
            server.stop();
            NetManager.getInstance().unbindCoreService();
        }
    }

    /**
     * Two files forwarded one by one to Dina (another client signed in to the chat core), the
     * first deleted on the file server: the deleted one is marked failed, the other still reaches
     * her as a file with its forwarded id.
     */
    @Test
    public void aRefusedForwardLetsTheNextFileGo() throws Exception {
        SignedInUser.signInWithTokens(5961L);
        // Raw packets are kept and parsed after the forward.
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        String[] dinaId = new String[1];
        ConversationListTest.anotherClient("dina.d@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(packet);
            }
        }, dinaId);
        final long dina = Long.parseLong(dinaId[0]);
        SignedInUser.addFriendWithChat(dina, "Dina D", "hi dina");
        final long contact = 7081L;
        SignedInUser.addFriend(contact, "Ivy");
        // The first file is the one the server refuses; the second is forwarded.
        long deleted = storeSent(contact, fileMessage("f-85", "old.txt"));
        long good = storeSent(contact, fileMessage("f-86", "new.txt"));
        // the file server refuses the forward of the deleted file (30015, no files) and forwards others
        final HostMappedService[] server = new HostMappedService[1];
        // The handler needs the service it belongs to, so it reads it through a one-element array
        // filled right after construction; it answers by the newest recorded body, refusing with
        // 30015 when that body names f-85.
        server[0] = new HostMappedService(path -> server[0].bodies.get(server[0].bodies.size() - 1).contains("f-85")
                ? "{\"code\":30015}" : "{\"code\":0,\"fwdres\":[{\"fid\":\"f-87\",\"ecode\":0}]}");
        try {
            Chat chat = openChat(contact);
            ChatFragment fragment = chat.getChatFragment();
            // More selects the deleted file, and a tap adds the good one, in that order.
            new ClickDispatcher().createAction(23, chat, (BaseChatItem) row(fragment, positionOf(fragment, deleted)).getTag()).onClick();
            shadowOf(Looper.getMainLooper()).idle();
            row(fragment, positionOf(fragment, good)).performClick();
            NetManager.getInstance().bindCoreService();
            assertTrue(CoreHost.await(() -> NetManager.getInstance().isConnected(), 20));
            forwardTo(chat, 0, dina);
            // Waits for the first packet Dina's client receives.
            assertTrue(CoreHost.await(() -> !received.isEmpty(), 20));

            MsgNotifyResponse notified = new MsgNotifyResponse(BaseResponse.parse(received.get(0)));
            // The packet's message is converted as a receiving client would convert it, and its
            // first part must carry the good file's forwarded id f-87.
            List<MessageChat> parts = new MessageChatReceiver().convertNotifications(Collections.singletonList(notified.message));
            assertEquals("f-87", parts.get(0).getShareFile().fileId);
            // The refused file is stored in Dina's chat with its old id and status 6, the failed
            // state the description gives.
            assertTrue(CoreHost.await(() -> sentTo(dina).stream().anyMatch(sent -> sent.getContentType() == 38
                    && sent.getMsgBody().contains("f-85") && sent.getSentStatus() == 6), 10));
        } finally {
            server[0].stop();
            NetManager.getInstance().unbindCoreService();
        }
    }

    /**
     * A file forwarded from a group, sent again from the chat: the file server is asked to forward
     * it from that group (g2u), as the stored file names it.
     */
    @Test
    public void aFileForwardedFromAGroupIsSentAgainFromTheGroup() throws Exception {
        final long contact = 7091L;
        SignedInUser.addFriend(contact, "Jo");
        BosFileMessage filed = fileMessage("f-91", "plan.txt");
        // The file names group 8801 as where it came from, with from type 2.
        filed.setFromImid(8801L);
        filed.setFromType(2);
        long file = storeSent(contact, filed);
        HostMappedService server = new HostMappedService(path -> "{\"code\":0,\"fwdres\":[{\"fid\":\"f-92\",\"ecode\":0}]}");
        try {
            ChatFragment fragment = openChat(contact).getChatFragment();
            // Resending the stored row sends it again through the forward path.
            fragment.sendFailMessage(fragment.getAdapter().getMessages().get(positionOf(fragment, file)));
            assertTrue(CoreHost.runUntil(() -> server.called.contains("/fshare/forward")));
            String asked = server.bodies.get(server.called.indexOf("/fshare/forward"));
            // The forward body must carry the group-to-user form and the group id.
            assertTrue(asked, asked.contains("\"x2x\":\"g2u\"") && asked.contains("8801"));
        } finally {
            server.stop();
        }
    }

    /**
     * A reply that Nina (another client signed in to the chat core) sends the user, forwarded to
     * Carl (another such client), reaches him as a reply: her quote's name and text, then the
     * reply's text.
     */
    @Test
    public void aReceivedReplyForwardedReachesTheRecipientAsAReply() throws Exception {
        SignedInUser.signInWithTokens(5961L);
        NetManager.getInstance().bindCoreService();
        // Waits for both the connection and the login sync, so what arrives after it is taken as
        // new traffic.
        assertTrue(CoreHost.await(() -> NetManager.getInstance().isConnected() && LoginLogic.getInstance().syncHandled.get(), 20));
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        String[] carl = new String[1];
        ConversationListTest.anotherClient("carl.r@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(packet);
            }
        }, carl);
        SignedInUser.addFriendWithChat(Long.parseLong(carl[0]), "Carl R", "hi carl");
        String[] nina = new String[1];
        // Nina's client needs no callback of its own; it only sends.
        HiCoreSession ninaClient = ConversationListTest.anotherClient("nina.n@example.com", new IEvtCallback(), nina);
        SignedInUser.addFriend(Long.parseLong(nina[0]), "Nina N");
        try {
            // her reply, as the app writes one
            ChatInformation reply = new ChatInformation();
            // The record is built as a reply: message type 1 to the user, display type 36, body
            // "sure", and a display text whose quote holds her name and the escaped text "a &lt;
            // b".
            reply.setMsgType(1);
            reply.setChatId(5961L);
            reply.setDisplayMsgType(36);
            reply.setMsgBody("sure");
            reply.setDisplayMsg("{回复:\"Nina N;a &lt; b\"}\r\nsure");
            // The request is built as UTF-8 bytes and posted by Nina's client as a direct message
            // with its length.
            byte[] bytes = new MsgRequestCommand2(nina[0], reply).buildRequest().getBytes(StandardCharsets.UTF_8);
            DirectMessage_T packet = new DirectMessage_T();
            packet.setBuf(bytes);
            packet.setUlen(bytes.length);
            assertTrue(ninaClient.postMessage(packet));
            Chat chat = openChat(Long.parseLong(nina[0]));
            ChatFragment fragment = chat.getChatFragment();
            // Her reply shows in the user's chat once delivered, found by its body "sure".
            assertTrue(CoreHost.runUntil(() -> positionOf(fragment, "sure") >= 0));
            // More selects the received reply for the forward.
            new ClickDispatcher().createAction(23, chat, (BaseChatItem) row(fragment, positionOf(fragment, "sure")).getTag()).onClick();
            shadowOf(Looper.getMainLooper()).idle();

            forwardTo(chat, 0, Long.parseLong(carl[0]));
            assertTrue(CoreHost.await(() -> !received.isEmpty(), 20));

            MsgNotifyResponse notified = new MsgNotifyResponse(BaseResponse.parse(received.get(0)));
            // The first packet Carl gets is converted as his client would convert it, and its
            // display text is checked.
            String shown = new MessageChatReceiver().convertNotifications(Collections.singletonList(notified.message)).get(0).getDisplayMsg();
            Matcher quote = MessageUtil.replyPattern.matcher(shown);
            // The reply pattern must match at the start of the text, so the quote leads.
            assertTrue(shown, quote.lookingAt());
            // Unescaping the quote's group turns "&lt;" back into "<", so the quoted text survives
            // the forward unchanged.
            assertEquals(shown, "Nina N;a < b", StringUtil.unescapeXml(quote.group(1)));
            assertEquals(shown, "sure", StringUtil.trimLineBreaks(shown));
        } finally {
            NetManager.getInstance().unbindCoreService();
        }
    }

    /**
     * Online with Bob (another client signed in to the chat core), three texts sent from the chat:
     * two deleted by multi-select leave the open chat (the core's notify of the delete) and its
     * history, and the third recalled turns into the recall notice in the open chat, and Bob's
     * client is told of the recall.
     */
    @Test
    public void aBatchDeleteAndARecallChangeTheOpenChatAndTheOtherSide() throws Exception {
        SignedInUser.signInWithTokens(5971L);
        NetManager.getInstance().bindCoreService();
        assertTrue(CoreHost.await(() -> NetManager.getInstance().isConnected() && LoginLogic.getInstance().syncHandled.get(), 20));
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        String[] bobId = new String[1];
        ConversationListTest.anotherClient("bob.d@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(packet);
            }
        }, bobId);
        final long bob = Long.parseLong(bobId[0]);
        SignedInUser.addFriend(bob, "Bob D");
        try {
            Chat chat = openChat(bob);
            final ChatFragment fragment = chat.getChatFragment();
            // Each text is sent and waited for, row shown and newest sent status 1, before the
            // next, so the three go out in order.
            for (final String text : new String[]{"first", "second", "third"}) {
                ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
                chat.findViewById(R.id.chat_send).performClick();
                assertTrue(text, CoreHost.await(() -> positionOf(fragment, text) >= 0
                        && MessageDBUtil.getInstance().getNewestSent(bob, 1).getSentStatus() == 1, 20));
            }
            // Kept so the third's id and key can still be used after the rows around it change.
            final ChatInformation third = fragment.getAdapter().getMessages().get(positionOf(fragment, "third"));

            selectBoth(chat, fragment);
            // Deletes the two selected by selectBoth, "first" and "second".
            chat.findViewById(R.id.chat_delete_btn).performClick();
            assertTrue(CoreHost.runUntil(() -> positionOf(fragment, "first") < 0 && positionOf(fragment, "second") < 0));
            // Only the third remains in the stored history.
            assertEquals(1, sentTo(bob).size());

            // Action 2 on the third row recalls it, as the test's description states.
            new ClickDispatcher().createAction(2, chat, (BaseChatItem) row(fragment, positionOf(fragment, third.getMsgId())).getTag()).onClick();
            final String notice = chat.getString(R.string.recall_msg_body);
            // The row keeps its message id but now shows the recall notice.
            assertTrue(CoreHost.runUntil(() -> positionOf(fragment, third.getMsgId()) >= 0
                    && texts(row(fragment, positionOf(fragment, third.getMsgId()))).contains(notice)));
            // Bob's client must get a msg_cancel_notify whose XML names the third message's key as
            // s_basemsgid.
            assertTrue(CoreHost.await(() -> received.stream().anyMatch(packet -> {
                BaseResponse told = BaseResponse.parse(packet);
                return "msg_cancel_notify".equals(told.command)
                        && told.getXml().contains("s_basemsgid=\"" + third.getMsgKeyOne() + "\"");
            }), 10));
        } finally {
            NetManager.getInstance().unbindCoreService();
        }
    }

    /**
     * A text sent with the receipt mark in the input (as the @ picker's receipt switch puts it
     * there) is stored and shown as a receipt, and its text without the mark reaches Carl (another
     * client signed in to the chat core) as a receipt: his client stores and draws it as one.
     */
    @Test
    @Config(shadows = ShadowTextPaint.class)
    public void aTextWithTheReceiptMarkGoesAsAReceipt() throws Exception {
        SignedInUser.signInWithTokens(5981L);
        NetManager.getInstance().bindCoreService();
        assertTrue(CoreHost.await(() -> NetManager.getInstance().isConnected() && LoginLogic.getInstance().syncHandled.get(), 20));
        final List<String> received = new CopyOnWriteArrayList<>();
        String[] carlId = new String[1];
        ConversationListTest.anotherClient("carl.e@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                received.add(new String(packet, StandardCharsets.UTF_8));
            }
        }, carlId);
        final long carl = Long.parseLong(carlId[0]);
        SignedInUser.addFriend(carl, "Carl E");
        try {
            Chat chat = openChat(carl);
            final ChatFragment fragment = chat.getChatFragment();
            ((EditText) chat.findViewById(R.id.chat_input)).setText(
                    ReceiptHintUtil.createReceiptHint(chat).append("please read this"));
            chat.findViewById(R.id.chat_send).performClick();
            assertTrue(CoreHost.await(() -> positionOf(fragment, "please read this") >= 0
                    && MessageDBUtil.getInstance().getNewestSent(carl, 1).getSentStatus() == 1, 20));

            // The sent message is stored with content type 55.
            assertEquals(55, MessageDBUtil.getInstance().getNewestSent(carl, 1).getContentType());
            assertTrue(row(fragment, positionOf(fragment, "please read this")).getTag() instanceof RightReceiptListItem);
            assertTrue(CoreHost.await(() -> received.stream().anyMatch(packet -> packet.contains("please read this")), 10));
            // The mark's own text must appear in no packet, so only the text without it was sent.
            assertFalse(received.toString(), received.stream().anyMatch(packet -> packet.contains(chat.getString(R.string.receipt_msg_in_edittext))));

            // Carl's client takes it in as a receipt: stored as a received receipt, drawn as one
            byte[] packet = received.stream().filter(told -> told.contains("please read this")).findFirst().get()
                    .getBytes(StandardCharsets.UTF_8);
            // The user's screens are closed before signing in as Carl, so the packet is taken in
            // on his side.
            ChatScreenTest.closeAll(opened);
            SignedInUser.signInWithTokens(carl);
            SignedInUser.addFriend(5981L, "Dan D");
            final ChatFragment his = openChat(5981L).getChatFragment();
            // The saved packet is handed to the notification logic as if it had just arrived.
            NotificationLogic.getInstance().onResponse(new MsgNotifyResponse(BaseResponse.parse(packet)), null);
            assertTrue(CoreHost.runUntil(() -> positionOf(his, "please read this") >= 0));
            // Stored on Carl's side with content type 54, the received counterpart of the sent 55.
            assertEquals(54, sentTo(5981L).get(sentTo(5981L).size() - 1).getContentType());
            assertTrue(row(his, positionOf(his, "please read this")).getTag() instanceof ReceiptTextItem);
        } finally {
            NetManager.getInstance().unbindCoreService();
        }
    }

    /**
     * Builds a file message with the given id and name and a size of 3000, the same shape the
     * earlier tests build inline.
     */
    private static BosFileMessage fileMessage(String fileId, String fileName) {
        FShareFile shared = new FShareFile();
        shared.fileId = fileId;
        shared.fileName = fileName;
        shared.fileSize = 3000;
        BosFileMessage filed = new BosFileMessage();
        filed.setShareFile(shared);
        return filed;
    }

    /** What the file detail's Download starts: events of transfers added. */
    public static class Transfers {
        /**
         * A copy-on-write list, so the test can read it while the bus adds events.
         */
        final List<FileAddTransferingEvent> added = new CopyOnWriteArrayList<>();

        /**
         * Otto calls this for each FileAddTransferingEvent posted while the object is registered.
         */
        @Subscribe
        public void onAdded(FileAddTransferingEvent event) {
            added.add(event);
        }
    }

    /** The file detail's Download of a file that isn't on the phone starts its download. */
    @Test
    public void theFileDetailDownloads() throws Exception {
        FileListItem item = new FileListItem();
        item.setFid("f-81");
        item.setFn("report.pdf");
        item.setFs(2048);
        item.setUpuid(FRIEND);
        // The selected item is set in the presenter before the detail screen opens, which reads it
        // from there.
        FilePresenter.getInstance().setSelectedItem(item);
        final Transfers transfers = new Transfers();
        // Registered so the download's events land in transfers; unregistered in finally.
        HiApplication.getInstance().registerBus(transfers);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListItemDetailActivity.class)
                    .putExtra("target_type", ChatFragment.CHAT_TYPE_SINGLE).putExtra("gid", FRIEND);
            ActivityController<FileListItemDetailActivity> controller = Robolectric.buildActivity(FileListItemDetailActivity.class, intent);
            opened.add(controller);
            FileListItemDetailActivity detail = controller.setup().get();

            detail.findViewById(R.id.file_button).performClick();
            // The wait's result is not asserted; reading the first event fails if none came.
            CoreHost.await(() -> !transfers.added.isEmpty(), 10);

            assertEquals("f-81", transfers.added.get(0).fid);
        } finally {
            HiApplication.getInstance().unregisterBus(transfers);
        }
    }

    /** The full text of a reply (as a tap on its text opens it) shows the quoted block and the reply. */
    @Test
    public void theTextDetailOfAReplyOpens() throws Exception {
        final long contact = 7041L;
        SignedInUser.addFriend(contact, "Frank");
        storeSent(contact, "lunch at noon?");
        Chat chat = openChat(contact);
        final ChatFragment fragment = chat.getChatFragment();
        final int before = fragment.getAdapter().getCount();
        // The stored message is the only one, so the last row is the one replied to.
        new ClickDispatcher().createAction(3, chat, (BaseChatItem) row(fragment, before - 1).getTag()).onClick();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("sure");
        chat.findViewById(R.id.chat_send).performClick();
        CoreHost.await(() -> fragment.getAdapter().getCount() > before, 5);
        ChatInformation reply = fragment.getAdapter().getMessages().get(fragment.getAdapter().getCount() - 1);

        Intent intent = new Intent(chat, TextDetailActivity.class);
        // The detail gets mode 1, the reply's display text and the reply itself under the key
        // "chat_infomation".
        intent.putExtra("detail_mode", 1);
        intent.putExtra("text", reply.getDisplayMsg());
        intent.putExtra("chat_infomation", reply);
        ActivityController<TextDetailActivity> controller = Robolectric.buildActivity(TextDetailActivity.class, intent);
        opened.add(controller);
        TextDetailActivity detail = controller.setup().get();

        // The detail's content must show both the quoted text and the reply.
        String shown = texts(detail.findViewById(R.id.content_container));
        assertTrue(shown, shown.contains("lunch at noon?") && shown.contains("sure"));
    }

    /**
     * A short video the user sent uncompressed (its file the one picked on the phone) and then
     * recalled: the recall takes the message, and the picked file stays where it was.
     */
    @Test
    public void aRecalledVideoLeavesThePickedFile() throws Exception {
        // The picked file sits under external storage, so it exists outside the app's own message
        // files.
        File picked = new File(Constant.externalStorageDir, "DCIM/clip.mp4");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{1});
        VideoEntity video = new VideoEntity();
        // Both video paths point at the picked file, as for a video sent uncompressed.
        video.originalVideoUrl = video.compressedVideoUrl = picked.getPath();
        video.videoName = "clip";
        VideoMessage sent = new VideoMessage();
        sent.setVideoEntity(video);
        storeSent(FRIEND, sent);
        // The stored row's key is what the recall notice names.
        long key = MessageDBUtil.getInstance().getNewestSent(FRIEND, 1).getMsgKeyOne();

        BaseResponse recalled = new BaseResponse();
        recalled.superCommand = "msg";
        recalled.command = "msg_cancel_notify";
        // Built in the same shape as the recall notice Bob's client gets: command
        // msg_cancel_notify, with the chat id and the message's key in the XML.
        recalled.setXml("<msg_cancel><cancel type=\"1\" chat_id=\"" + FRIEND + "\" s_basemsgid=\"" + key + "\"/></msg_cancel>");
        // Handed straight to the logic, so the recall is applied without a network round trip.
        MessageOperationLogic.getInstance().onResponse(new MsgRecallNotifyResponse(recalled), null);

        // After the recall the message is found by its key with content type 43, and the picked
        // file still exists.
        assertEquals(43, MessageOperationLogic.getInstance().findMessage(key, 1, FRIEND).getContentType());
        assertTrue(picked.exists());
    }
}
