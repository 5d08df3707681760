/*
 * Checks the screen that lists more chats whose messages match a query. A local service answers
 * every request with one fixed JSON body. A seeded friend and group give the rows their names. The
 * test waits for both rows, taps each one and checks the intent it starts, while row and tap turn
 * adapter positions into ListView children and click positions.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.utils.HostMappedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The global search's list of more chats with matching messages. */
@RunWith(RobolectricTestRunner.class)
public class MoreRoamMsgSearchResultTest {

    /**
     * FRIEND is both the single chat's id and the sender, and ME is the message's receiver, so the
     * first row belongs to the friend.
     */
    private static final long ME = 6751L;
    private static final long FRIEND = 6752L;
    private static final long GID = 6760L;

    /**
     * As the message search server answers the global search's "more" (a chat with one match, a
     * group with three; rows without a sender): both rows are laid out with their names, a tap on
     * the first opens the chat at that message, a tap on the second the group's related messages.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aRowOpensTheChatAtItsMessageOrTheRelatedMessages() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        SignedInUser.addFriend(FRIEND, "Kim");
        Group group = new Group();
        group.gid = GID;
        group.groupName = "design";
        GroupDBUtil.getInstance().insert(group);
        // Built by shifting left 20 bits and adding 3; the test only needs this same long to come
        // back as the location's time.
        long baseMsgId = (1700000000000L << 20) + 3;
        // The first item (type 0) carries a messageId whose s_msgid2 and s_basemsgid reappear in
        // the chat intent's MsgLocationInfo; the second (type 1) has no messageId, only a count of
        // 3, which is passed on as the string "3".
        String answer = "{\"code\":0,\"query\":\"lunch\",\"data\":{\"msg\":{\"code\":0,\"page\":1,\"pageSize\":15,"
                + "\"total\":2,\"items\":[{\"type\":0,\"chatid\":" + FRIEND + ",\"count\":1,\"fm\":" + FRIEND
                + ",\"body\":\"<em>lunch</em> at noon?\",\"messageId\":{\"s_msgid2\":4711,\"s_basemsgid\":" + baseMsgId
                + ",\"to\":" + ME + ",\"fm\":" + FRIEND + "}},{\"type\":1,\"chatid\":" + GID + ",\"count\":3,\"fm\":" + FRIEND + "}]}}}";
        HostMappedService server = new HostMappedService("search.im.example", path -> answer);
        try {
            Intent open = new Intent(app, MoreRoamMsgSearchResult.class);
            open.putExtra("query", "lunch");
            ActivityController<MoreRoamMsgSearchResult> controller = Robolectric.buildActivity(MoreRoamMsgSearchResult.class, open);
            MoreRoamMsgSearchResult screen = controller.setup().visible().get();
            try {
                // Waits for the second row, since the list fills only after the service's answer
                // arrives.
                assertTrue(CoreHost.runUntil(() -> row(screen, 1) != null));
                assertEquals("Kim", ((TextView) row(screen, 0).findViewById(R.id.tv_name)).getText().toString());
                assertEquals("design", ((TextView) row(screen, 1).findViewById(R.id.tv_name)).getText().toString());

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
                // setup() alone, without visible(), is enough for msgRecord to carry the group's
                // name.
                MultiRelatedRoamMsgs messages = Robolectric.buildActivity(MultiRelatedRoamMsgs.class, list).setup().get();
                assertEquals("design", messages.msgRecord.getText().toString());
            } finally {
                // This class has no @After, so the screen is torn down here even when an assertion
                // fails.
                controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    /** The laid-out row of the result at position, or null while it isn't. */
    private static View row(MoreRoamMsgSearchResult screen, int position) {
        ShadowLooper.idleMainLooper();
        // Adapter position plus header views gives the ListView position, and subtracting the
        // first visible position gives the child index; for example, position 1 with one header
        // and nothing scrolled is child 2.
        int inList = position + screen.listView.getHeaderViewsCount() - screen.listView.getFirstVisiblePosition();
        // Null while the adapter is unset or the list has too few children; a child with zero
        // height or not shown does not count as laid out.
        View row = screen.adapter == null || inList >= screen.listView.getChildCount() ? null : screen.listView.getChildAt(inList);
        return row != null && row.getHeight() > 0 && row.isShown() ? row : null;
    }

    private static void tap(MoreRoamMsgSearchResult screen, int position) {
        int inList = position + screen.listView.getHeaderViewsCount();
        // ListView click positions include headers, so inList goes with the adapter's id for
        // position; row must already be non-null, which the wait on row 1 ensures.
        screen.listView.performItemClick(row(screen, position), inList, screen.adapter.getItemId(position));
    }
}
