package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.receipt.MsgLocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The global search's list of more chats with matching messages. */
@RunWith(RobolectricTestRunner.class)
public class MoreRoamMsgSearchResultTest {

    private static final long ME = 6751L;
    private static final long FRIEND = 6752L;
    private static final long GID = 6760L;

    /**
     * As the message search answers (one chat with one match, a group with three): a tap on the
     * first opens the chat at that message, a tap on the second the group's related messages.
     */
    @Test
    public void aRowOpensTheChatAtItsMessageOrTheRelatedMessages() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(ME);
        SignedInUser.addFriend(FRIEND, "Kim");
        Intent open = new Intent(app, MoreRoamMsgSearchResult.class);
        open.putExtra("query", "lunch");
        MoreRoamMsgSearchResult screen = Robolectric.buildActivity(MoreRoamMsgSearchResult.class, open).setup().get();

        long baseMsgId = (1700000000000L << 20) + 3;
        HashMap<String, String> single = new HashMap<>();
        single.put("count", "1");
        single.put("type", "0");
        single.put("suid", String.valueOf(FRIEND));
        single.put("from", String.valueOf(FRIEND));
        single.put("to", String.valueOf(ME));
        single.put("name", "Kim");
        single.put("body", "lunch at noon?");
        single.put("msgTime", String.valueOf(baseMsgId >> 20));
        single.put("s_msgid2", "4711");
        single.put("s_basemsgid", String.valueOf(baseMsgId));
        single.put("query", "lunch");
        HashMap<String, String> related = new HashMap<>();
        related.put("count", "3");
        related.put("type", "1");
        related.put("gid", String.valueOf(GID));
        related.put("name", "design");
        related.put("from", String.valueOf(FRIEND));
        related.put("fromName", "Kim");
        related.put("fromHead", "kim.jpg");
        related.put("query", "lunch");
        SparseArray<HashMap<String, String>> rows = new SparseArray<>();
        rows.put(0, single);
        rows.put(1, related);
        screen.callback.onResult("lunch", rows);
        assertTrue(CoreHost.runUntil(() -> screen.adapter != null && screen.adapter.getCount() == 2));

        tap(screen, 0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(FRIEND, chat.getLongExtra("chatUserImid", 0));
        assertEquals(1, chat.getIntExtra("chat_intent_type", 0));
        MsgLocationInfo at = chat.getParcelableExtra("msg_location_info");
        assertEquals(baseMsgId, at.getTime());
        assertEquals("4711", at.getExtraIds());

        tap(screen, 1);
        Intent list = shadowOf(app).getNextStartedActivity();
        assertNotNull(list);
        assertEquals(MultiRelatedRoamMsgs.class.getName(), list.getComponent().getClassName());
        assertEquals(String.valueOf(GID), list.getStringExtra("chatid"));
        assertEquals("lunch", list.getStringExtra("query"));
        assertEquals("3", list.getStringExtra("count"));
        MultiRelatedRoamMsgs messages = Robolectric.buildActivity(MultiRelatedRoamMsgs.class, list).setup().get();
        assertEquals("design", messages.msgRecord.getText().toString());
    }

    private static void tap(MoreRoamMsgSearchResult screen, int position) {
        View row = screen.adapter.getView(position, null, screen.listView);
        int inList = position + screen.listView.getHeaderViewsCount();
        screen.listView.performItemClick(row, inList, screen.adapter.getItemId(position));
    }
}
