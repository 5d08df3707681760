package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.luckymoney.HighlightClickSpan;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogicTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Red envelopes in a chat with Bob B: tapping a received envelope try-opens it on the red-envelope
 * server (a stand-in on 127.0.0.1 answering each call with what the test sets), and the answer
 * opens the envelope screen in its state; the highlighted part of an envelope notice opens the
 * envelope's details.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeFromChatTest {

    private static final long ME = 5301L;
    /** Bob B's imid; each test chats with a Bob of its own. */
    private long bob;

    private HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LuckyMoneyLogicTest.serve(replies, new ConcurrentHashMap<>());
        CoreHost.start();
        SignedInUser.signInWithTokens(ME).buildPassportCookie();
    }

    @After
    public void tearDown() {
        ChatScreenTest.closeAll(opened);
        LuckyMoneyLogicTest.stop(server);
    }

    /**
     * Bob (contact) in a chat of his own: his envelope arrives in the open chat as the server
     * notifies it, and a tap on its bubble opens the envelope screen that the chat starts.
     */
    private LuckyMoneyActivity envelopeFrom(long contact, String moneyId, int type, int fragmentKey) throws Exception {
        Chat chat = openChat(contact);
        final ChatFragment fragment = chat.getChatFragment();
        ChatScreenTest.notifyReceived(contact, ME, 1, 1, "<lm cfn=\"7\"><luckymoney money_id=\"" + moneyId
                + "\" message=\"Best wishes\" type=\"" + type + "\" sender_uid=\"" + contact + "\" sender_name=\"bob\" /></lm>");
        assertTrue(CoreHost.await(() -> fragment.getAdapter().getCount() > 0, 5));
        View row = fragment.getAdapter().getView(fragment.getAdapter().getCount() - 1, null, fragment.getChatListView());
        row.findViewById(R.id.chat_item_left_lucky_money_content).performClick();
        return envelopeScreen(chat, fragmentKey);
    }

    private LuckyMoneyActivity envelopeScreen(Chat chat, int fragmentKey) throws Exception {
        assertTrue(CoreHost.await(() -> shadowOf(chat).peekNextStartedActivity() != null, 5));
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(LuckyMoneyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(fragmentKey, started.getIntExtra(LuckyMoneyActivity.FRAGMENT_KEY, 0));
        ActivityController<LuckyMoneyActivity> screen = Robolectric.buildActivity(LuckyMoneyActivity.class, started);
        opened.add(screen);
        LuckyMoneyActivity activity = screen.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Chat openChat(long contact) {
        bob = contact;
        SignedInUser.addFriend(bob, "Bob B");
        return ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, bob);
    }

    private static String text(LuckyMoneyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** An envelope the server lets the user open shows Bob's name, his wishes and the open button. */
    @Test
    public void aPlainEnvelopeOpensWithItsOpenButton() throws Exception {
        replies.put("tryopen", "{\"status\":{\"code\":200}}");
        LuckyMoneyActivity screen = envelopeFrom(7001L, "m-1", 1, LuckyMoneyActivity.OPEN_ENVELOPE_FRAGMENT);

        assertEquals("Bob B", text(screen, R.id.envelope_sender_name));
        assertEquals("Best wishes", text(screen, R.id.envelope_word));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.envelope_open).getVisibility());
    }

    /** A like-to-the-end envelope opens the like envelope, with Bob's name and wishes. */
    @Test
    public void aLikeEnvelopeOpensTheLikeEnvelope() throws Exception {
        replies.put("tryopen", "{\"status\":{\"code\":200}}");
        LuckyMoneyActivity screen = envelopeFrom(7002L, "m-2", 3, LuckyMoneyActivity.OPEN_ENVELOPE_LIKE_FRAGMENT);

        assertEquals("Bob B", text(screen, R.id.envelope_sender_name));
        assertEquals("Best wishes", text(screen, R.id.envelope_word));
    }

    /** An envelope that others already emptied shows Bob's name and that none is left. */
    @Test
    public void aFinishedEnvelopeShowsThatNoneIsLeft() throws Exception {
        replies.put("tryopen", "{\"status\":{\"code\":12000,\"msg\":\"no more\"}}");
        LuckyMoneyActivity screen = envelopeFrom(7003L, "m-3", 1, LuckyMoneyActivity.ENVELOPE_FRAGMENT);

        assertEquals("Bob B", text(screen, R.id.sender_name));
        assertEquals(screen.getString(R.string.lucky_money_envelope_no_more), text(screen, R.id.desc));
    }

    /** An envelope the user already opened shows its details, with the user's share. */
    @Test
    public void anEnvelopeAlreadyGotShowsTheUsersShare() throws Exception {
        bob = 7005L;
        replies.put("tryopen", "{\"status\":{\"code\":12001,\"msg\":\"duplicated\"}}");
        replies.put("querydetail", "{\"status\":{\"code\":200},\"money\":88,\"detail\":{\"money_id\":\"m-5\","
                + "\"sender_uid\":" + bob + ",\"total_count\":1,\"remain_count\":0,\"total_money\":88,"
                + "\"remain_money\":0,\"to_id\":" + ME + ",\"to_type\":1,\"packet_type\":1,\"msg\":\"Best wishes\","
                + "\"money_status\":3,\"open_items\":[{\"uid\":" + ME + ",\"name\":\"me\",\"money\":88}]}}");
        LuckyMoneyActivity screen = envelopeFrom(bob, "m-5", 1, LuckyMoneyActivity.ENVELOPE_DETAIL_LINKED_FRAGMENT);

        assertEquals("Bob B", text(screen, R.id.txt_displayname));
        assertEquals("0.88", text(screen, R.id.open_envelope_money_num));
    }

    /**
     * The notice that Bob opened my envelope: its highlighted part asks the server for the
     * envelope's details, which open with my wishes, what the envelope held and who got it.
     */
    @Test
    public void aNoticeOpensTheEnvelopesDetails() throws Exception {
        Chat chat = openChat(7004L);
        replies.put("querydetail", "{\"status\":{\"code\":200},\"detail\":{\"money_id\":\"m-4\",\"sender_uid\":" + ME
                + ",\"total_count\":1,\"remain_count\":0,\"total_money\":500,\"remain_money\":0,\"to_id\":" + bob
                + ",\"to_type\":1,\"packet_type\":1,\"msg\":\"for lunch\",\"money_status\":3,"
                + "\"open_items\":[{\"uid\":" + bob + ",\"name\":\"bob\",\"money\":500}]}}");
        LuckyMoneyOpenNotify notify = new LuckyMoneyOpenNotify();
        notify.setMoneyId("m-4");
        notify.setOpenerUid(bob);
        notify.setOpenerLid("bob");
        notify.setSenderUid(ME);
        notify.setChatId(bob);
        notify.setChatType(1);
        notify.setType(1);
        ChatInformation notice = new ChatInformation();
        notice.msgType = 1;
        notice.displayMsgType = 48;
        notice.setMsgCtime(String.valueOf(System.currentTimeMillis()));
        notice.setMsgBody(notify.toXml());
        ChatFragment fragment = chat.getChatFragment();
        fragment.addMessage(notice);

        View row = fragment.getAdapter().getView(fragment.getAdapter().getCount() - 1, null, fragment.getChatListView());
        TextView noticeText = (TextView) row.findViewById(R.id.chat_item_lucky_money_notify);
        Spanned shown = (Spanned) noticeText.getText();
        HighlightClickSpan[] spans = shown.getSpans(0, shown.length(), HighlightClickSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(noticeText);
        LuckyMoneyActivity screen = envelopeScreen(chat, LuckyMoneyActivity.ENVELOPE_DETAIL_LINKED_FRAGMENT);

        assertEquals("for lunch", text(screen, R.id.txt_word));
        assertEquals(String.format(screen.getString(R.string.onegetter_sender_over_desc), "5.00"),
                text(screen, R.id.txt_desc));
        ListView rows = (ListView) screen.findViewById(R.id.list_details);
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }
}
