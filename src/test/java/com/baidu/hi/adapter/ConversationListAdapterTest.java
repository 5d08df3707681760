/*
 * Checks ConversationListAdapter against conversations written straight to the database through
 * ConversationDbUtil builders, alongside stored friends, groups, pins, a public account and a
 * verify-box answer. Most tests build an adapter, call refreshListData to load it, and bind view
 * holders by hand through onCreateViewHolder and onBindViewHolder, so no screen needs to run. The
 * last test instead lays out MainActivity's Messages tab at a phone size. Without a pin, rows come
 * back with the higher message key first.
 */
package com.baidu.hi.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.VerifyBoxLogic;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.HostMappedService;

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

@RunWith(RobolectricTestRunner.class)
public class ConversationListAdapterTest {

    @Before
    public void signIn() {
        SignedInUser.signIn(3402L);
    }

    /**
     * Stores one conversation. Type 2 is keyed by group id and every other type by the other
     * party's uid. The key orders the list, so a key of 200 lists before 100.
     */
    private static void chat(int type, long id, String body, long key, int unread) {
        Conversation conversation = new Conversation();
        conversation.setType(type);
        ConversationDbUtil builder = new ConversationDbUtil(conversation).putType()
                .withMsgBody(body).withMsgKeyOne(key).withUnreadCount(unread).withEffective(true);
        if (type == 2) {
            builder.withGid(id);
        } else {
            builder.withOppositeUid(id);
        }
        ConversationDBUtil.getInstance().saveBuilder(builder);
    }

    /**
     * Creates and binds a holder for the position without any layout pass; the list serves only as
     * the parent to inflate into.
     */
    private static ConversationListAdapter.ConversationViewHolder row(ConversationListAdapter adapter, RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return (ConversationListAdapter.ConversationViewHolder) holder;
    }

    private static String name(ConversationListAdapter adapter, RecyclerView list, int position) {
        return row(adapter, list, position).tvName.getText().toString();
    }

    /** The conversation list shows each chat under its contact's or group's name, and the unread total. */
    @Test
    public void theListShowsTheChatsUnderTheirNamesWithTheUnreadTotal() {
        Friend friend = new Friend();
        friend.imId = 5401L;
        friend.validated = 1;
        friend.nickname = "Alice";
        friend.setIdentity(1);
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend), 1);
        Group group = new Group();
        group.gid = 890101L;
        group.groupName = "design";
        GroupDBUtil.getInstance().insertValue(group);
        // The friend's chat has key 200 and 2 unread, the group's chat 100 and 1 unread. The
        // friend's row therefore comes first and the tip reads 2 + 1 = 3.
        chat(1, 5401L, "hi", 200L, 2);
        chat(2, 890101L, "meeting at 3", 100L, 1);

        Context context = RuntimeEnvironment.getApplication();
        TextView tip = new TextView(context);
        // The tip view passed in here is where the adapter writes the unread total.
        ConversationListAdapter adapter = new ConversationListAdapter(context, tip, new ImageView(context));
        adapter.refreshListData();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        new FrameLayout(context).addView(list);

        assertEquals(2, adapter.getItemCount());
        assertEquals("Alice", name(adapter, list, 0));
        assertEquals("design", name(adapter, list, 1));
        assertEquals("3", tip.getText().toString());
        assertEquals(View.VISIBLE, tip.getVisibility());
    }

    /** A row shows the time of a message of today as HH:mm, and the word for yesterday's. */
    @Test
    public void aRowShowsTodaysTimeAndTheYesterdayWord() {
        long now = System.currentTimeMillis();
        long dayBefore = now - 24L * 3600 * 1000;
        // Keys hold millis shifted left by 20 bits, the same form as basemsgid further down; now
        // << 20 makes this chat the newer one, so it is row 0.
        chat(1, 5402L, "today", now << 20, 0);
        chat(1, 5403L, "yesterday", dayBefore << 20, 0);

        Context context = RuntimeEnvironment.getApplication();
        ConversationListAdapter adapter = new ConversationListAdapter(context, null, null);
        adapter.refreshListData();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        new FrameLayout(context).addView(list);

        // The expected time is formatted with the same utility and pattern, so it follows the same
        // time zone as the row.
        assertEquals(DateUtils.formatTimeMillis(now, "HH:mm"), row(adapter, list, 0).tvTime.getText().toString());
        assertEquals(context.getString(R.string.yestoday), row(adapter, list, 1).tvTime.getText().toString());
    }

    /** A chat pinned and then unpinned on another device (set_vip_notify2) goes back to its place by time. */
    @Test
    public void aChatUnpinnedElsewhereReturnsToItsPlaceByTime() {
        // Keys 100, 200 and 300: by key alone, the order is 5503, 5502, 5501.
        chat(1, 5501L, "oldest", 100L, 0);
        chat(1, 5502L, "middle", 200L, 0);
        chat(1, 5503L, "newest", 300L, 0);
        ChatTopInfo pin = new ChatTopInfo();
        pin.setChatId(5501L);
        pin.setChatType(1);
        pin.setTop(1);
        pin.setTopTime(1500000L);
        // A pin with top 1 and a top time puts the chat with the oldest key first.
        ConversationTopLogic.getInstance().processTopInfo(pin);
        Context context = RuntimeEnvironment.getApplication();
        ConversationListAdapter adapter = new ConversationListAdapter(context, null, null);
        adapter.refreshListData();
        assertEquals(5501L, adapter.getItem(0).getOppositeUid());

        // Clearing both the flag and its time unpins the chat, so the list must fall back to key
        // order 300, 200, 100.
        pin.setTop(0);
        pin.setTopTime(0);
        ConversationTopLogic.getInstance().processTopInfo(pin);
        adapter.refreshListData();
        assertEquals(5503L, adapter.getItem(0).getOppositeUid());
        assertEquals(5502L, adapter.getItem(1).getOppositeUid());
        assertEquals(5501L, adapter.getItem(2).getOppositeUid());
    }

    private static RecyclerView listOf(Context context) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        new FrameLayout(context).addView(list);
        return list;
    }

    /**
     * The verify box's unread answer (its HTTP server played here) puts the system messages' row
     * on the list: it reads the system messages' title and the newest request's text.
     */
    @Test
    public void theSystemMessageRowReadsItsTitleAndTheNewestRequest() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(3403L);
        // The last message is a JSON array held as a string inside the JSON answer. Its quotes are
        // escaped once for that answer and once for Java, so \\\" in the source becomes \" in the
        // body.
        String request = "[{\\\"vid\\\":71,\\\"reqtype\\\":10001,\\\"fromuid\\\":5404,\\\"fromname\\\":\\\"Tom\\\","
                + "\\\"from\\\":\\\"tom\\\",\\\"touid\\\":3403,\\\"basemsgid\\\":" + (System.currentTimeMillis() << 20)
                + ",\\\"message\\\":\\\"hello\\\"}]";
        // Only the unread-count path gets an answer: one type-1 entry with 1 unread and the
        // request above as its last message. Every other path gets code 1.
        HostMappedService verifyBox = new HostMappedService("api.example", path -> path.endsWith("/vbox/get/unreadcount")
                ? "{\"code\":0,\"unread\":[{\"type\":1,\"unreadcount\":1,\"last_msg\":\"" + request + "\"}]}"
                : "{\"code\":1}");
        try {
            // This call does not wait for the answer; runUntil below refreshes the adapter until
            // the row shows up.
            VerifyBoxLogic.getInstance().requestUnreadCount();
            Context context = RuntimeEnvironment.getApplication();
            ConversationListAdapter adapter = new ConversationListAdapter(context, null, null);
            RecyclerView list = listOf(context);
            // Each pass reloads the adapter, until exactly one row, the system messages' row, is
            // listed.
            boolean ok = CoreHost.runUntil(() -> {
                adapter.refreshListData();
                return adapter.getItemCount() == 1;
            });
            assertTrue(ok);

            ConversationListAdapter.ConversationViewHolder row = row(adapter, list, 0);
            assertEquals(context.getString(R.string.conversation_system_msg), row.tvName.getText().toString());
            // The row's text is built from the request's fromname and from fields, as name<from>.
            assertEquals("Tom<tom> wants to add you as a contact", row.tvContent.getText().toString());
        } finally {
            // The service stops even when an assertion fails.
            verifyBox.stop();
        }
    }

    /** A followed public account's chat is listed under the account's name. */
    @Test
    public void aPublicAccountsChatReadsTheAccountsName() {
        PublicAccount weather = new PublicAccount();
        weather.setId(7701L);
        weather.setName("Weather");
        weather.setFollowed(true);
        PublicAccountDBUtil.getInstance().insertEntity(weather);
        // Type 7 is keyed by uid in chat(), so the account id 7701 goes in as the other party's id
        // and matches the stored account.
        chat(7, 7701L, "sunny", 300L, 1);

        Context context = RuntimeEnvironment.getApplication();
        ConversationListAdapter adapter = new ConversationListAdapter(context, null, null);
        adapter.refreshListData();

        assertEquals("Weather", name(adapter, listOf(context), 0));
    }

    /**
     * The Messages tab, laid out as a phone lays it out: a chat's long text stops
     * before its unread count, and each row shows its contact's or group's head (here the default
     * heads).
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theMessagesRowsShowTheirHeadsAndKeepTheTextBeforeTheCount() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(3404L);
        SignedInUser.addFriend(5405L, "Alice");
        Group group = new Group();
        group.gid = 890102L;
        group.groupName = "design";
        GroupDBUtil.getInstance().insertValue(group);
        // Forty copies of a 26-character phrase, joined by spaces, make a 1079-character body, far
        // longer than one row can show.
        chat(1, 5405L, String.join(" ", Collections.nCopies(40, "the minutes of the meeting")), 200L, 3);
        chat(2, 890102L, "lunch?", 100L, 1);
        // visible() attaches the activity to a window, so the list really lays out its rows.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        try {
            MainActivity main = controller.get();
            RecyclerView list = main.findViewById(R.id.lv_conversation);
            // the heads show once the image loader is through
            assertTrue(CoreHost.runUntil(() -> chatRows(list).size() == 2 && chatRows(list).stream()
                    .allMatch(row -> ((ImageView) row.findViewById(R.id.conversation_head)).getDrawable() != null)));
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(main));
            for (View row : chatRows(list)) {
                TextView content = row.findViewById(R.id.conversation_content);
                View count = row.findViewById(R.id.conversation_unread_count);
                assertTrue(count.isShown());
                // The message gives both edges, so a failure shows how far the text runs over the
                // count.
                assertTrue(content.getText() + ": " + content.getRight() + " over " + count.getLeft(), content.getRight() <= count.getLeft());
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** The list's rows of chats (not its headers). */
    private static List<View> chatRows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child counts as a chat row when it holds a conversation_content view.
            if (list.getChildAt(i).findViewById(R.id.conversation_content) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }
}
