/*
 * Opens a one-to-one chat, stores three of the user's sent messages a minute apart, adds them to
 * the chat list and scrolls to the newest. Clicking a reply quote that names the first message's
 * keys must leave that message as the list's first visible row. The list is measured and laid out
 * by hand, 40 pixels high, so the first visible position can be read before and after the click.
 */
package com.baidu.hi.common.chat.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ChatFragment;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.widget.ChatListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tapping the quote of a reply takes the chat to the quoted message. */
@RunWith(RobolectricTestRunner.class)
public class ReplyQuoteTextOnClickTest {

    private static final long ME = 5501L;
    private static final long FRIEND = 5601L;

    private ActivityController<Chat> controller;

    @After
    public void closeChat() {
        // Each test's chat activity is paused, stopped and destroyed, in lifecycle order.
        controller.pause().stop().destroy();
    }

    /**
     * Stores a text sent by ME to FRIEND, marked sent, with the two given keys, and returns the id
     * from insertValue; shown reads the message back by that id.
     */
    private static long store(String text, long key, long key2) {
        TextMessageSender sent = new TextMessageSender();
        sent.setMessage(text);
        sent.setSenderId(ME);
        sent.setReceiverId(FRIEND);
        sent.setChatType(ChatFragment.CHAT_TYPE_SINGLE);
        MessageChat entity = sent.createEntity();
        entity.setSentStatus(1);
        entity.setMsgKeyOne(key);
        entity.setSecondaryMsgId(key2);
        return MessageDBUtil.getInstance().insertValue(entity);
    }

    @Test
    public void aTapOnTheQuoteSelectsTheQuotedMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        SignedInUser.signIn(ME);
        // Shifting the clock left 20 bits makes a base key; adding 60_000L << 20 adds one minute
        // of milliseconds in the same shifted form, so the three keys are a minute apart and in
        // order.
        long base = System.currentTimeMillis() << 20;
        Intent intent = new Intent(app, Chat.class);
        intent.putExtra("chat_intent_type", ChatFragment.CHAT_TYPE_SINGLE);
        intent.putExtra("chatUserImid", FRIEND);
        controller = Robolectric.buildActivity(Chat.class, intent);
        // The activity goes through create, start, postCreate and resume, then the main looper's
        // queue runs so the chat fragment is attached before it is looked up by its tag.
        Chat chat = controller.create().start().postCreate(null).resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentByTag("chat_fragment");
        // the first page of the stored messages is read on a pool thread and lands on the main looper
        CoreHost.await(fragment::isIdle, 5);
        ChatListView list = fragment.getChatListView();
        ChatMessageAdapter adapter = list.getListAdapter();
        // the chat shows the quoted message, then others after it
        ChatInformation quoted = shown(store("first", base, 301L));
        adapter.addOrdered(quoted);
        adapter.addOrdered(shown(store("second", base + (60_000L << 20), 302L)));
        adapter.addOrdered(shown(store("third", base + (120_000L << 20), 303L)));
        // Where the quoted message sits in the adapter; list positions add the header rows on top
        // of it.
        int quotedIndex = adapter.getMessages().indexOf(quoted);
        // The newest row's view carries its chat item as its tag, and the click is built on that
        // item as the reply.
        BaseChatItem newest = (BaseChatItem) adapter.getView(adapter.getCount() - 1, null, list).getTag();
        // Selects the last row, so the list starts away from the quoted message.
        list.setSelection(adapter.getCount() - 1 + list.getHeaderViewsCount());
        layOut(list);
        // Before the click the quoted message is not the first visible row, so the final check
        // shows the click moved the list.
        assertNotEquals(quotedIndex + list.getHeaderViewsCount(), list.getFirstVisiblePosition());

        // The click names the quoted message by its keys, base and 301.
        new ReplyQuoteTextOnClick(chat, newest, base, 301L).onClick(new View(chat));
        // a single tap is told apart from a double one after 300 ms, on the handler's own thread
        Thread.sleep(700);
        // Runs what the handler posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        layOut(list);
        assertEquals(quotedIndex + list.getHeaderViewsCount(), list.getFirstVisiblePosition());
    }

    /** A list a row high, laid out as a window would. */
    private static void layOut(ChatListView list) {
        // Exact specs of 480 by 40 pixels, laid out at the origin.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40);
    }

    /** A stored message as the chat list shows it. */
    private static ChatInformation shown(long id) {
        return MessageLogic.getInstance().toChatInformation(MessageDBUtil.getInstance().get(id), true, true);
    }
}
