/*
 * Two Robolectric tests drive sharing from a StaffInvitation host through
 * ShareLogic.selectShareTargets into the ShareTargetSelect picker. The first test taps the recent
 * chat of FRIEND, confirms the dialog, and checks that the newest message sent to FRIEND carries
 * the shared link. The second test follows the picker's New chat entry into
 * ShareTargetNewConversationForEmployee, checks its search and then its Back button. Each screen
 * is built from the intent taken off the application's started-activity queue, so those reads must
 * follow the order in which the screens are launched.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetSelectTest {

    /**
     * Seeds the friend and its chat, and is also the key used to find the friend's row by opposite
     * uid and to read back the sent message.
     */
    private static final long FRIEND = 6902L;

    /** A link shared to one target goes, after tapping a recent chat and confirming, to that chat. */
    @Test
    public void aShareIsSentToTheTappedChat() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800138901");
        SignedInUser.addFriendWithChat(FRIEND, "Hugo", "hello");

        // as the staff invitation shares its card through the app
        StaffInvitation host = Robolectric.buildActivity(StaffInvitation.class).setup().get();
        ShareMessage message = new ShareMessage();
        message.setSource("android");
        message.setTitle("Join us");
        message.setDigest("Our team");
        message.setThumbUrl("null");
        message.setContentUrl("http://127.0.0.1/join");
        message.setContentType(ContentType.WEB);
        // The picker is not built directly: selectShareTargets starts it, and the test reads that
        // intent so ShareTargetSelect is created with the extras the share put there.
        ShareLogic.getInstance().selectShareTargets(host, message, new Handler(Looper.getMainLooper()), null, false);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareTargetSelect.class.getName(), picker.getComponent().getClassName());
        ShareTargetSelect select = Robolectric.buildActivity(ShareTargetSelect.class, picker).setup().get();

        final ListView list = (ListView) select.findViewById(R.id.lv_conversation);
        // The adapter can be null or lack the friend's row at first; positionOf returns -1 until
        // the row is there.
        CoreHost.runUntil(() -> positionOf(list.getAdapter()) >= 0);
        int position = positionOf(list.getAdapter());
        // A real row view is passed with the click, and the position doubles as the item id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        CoreHost.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dialog_right_bt).performClick();
        // Sending happens after the confirm tap, so the test waits until a sent message to FRIEND
        // can be read before asserting on it.
        CoreHost.runUntil(() -> MessageDBUtil.getInstance().getNewestSent(FRIEND, 1) != null);

        MessageChat sent = MessageDBUtil.getInstance().getNewestSent(FRIEND, 1);
        assertNotNull(sent);
        // The body is the failure message, so a miss shows what was actually sent.
        assertTrue(sent.getMsgBody(), sent.getMsgBody().contains("http://127.0.0.1/join"));
    }

    /**
     * Controllers of screens this test opens; close() hands them to ChatScreenTest.closeAll after
     * each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        ChatScreenTest.closeAll(opened);
    }

    /**
     * From a share (share → New chat): after a plain sign-in
     * the new chat screen's search lists a friend and a group
     * (ShareMultiTargetSelectTest.searchFindsCarlAndCrew); the screen stays open, its friends
     * loaded, until its Back closes it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aSharesNewChatSearchFindsAFriendAndAGroupAndBackClosesIt() throws Exception {
        Application app = CoreHost.start();
        ChatScreensTest.newProcessStatusBar();
        ShareMultiTargetSelectTest.signInWithCarlAndCrew("13800138902");
        ShareMessage message = new ShareMessage();
        message.setTitle("Join us");
        message.setContentUrl("http://127.0.0.1/join");
        message.setContentType(ContentType.WEB);
        ActivityController<StaffInvitation> host = Robolectric.buildActivity(StaffInvitation.class).setup();
        opened.add(host);
        ShareLogic.getInstance().selectShareTargets(host.get(), message, new Handler(Looper.getMainLooper()), null, false);
        // The next started activity here is the picker started by selectShareTargets.
        ActivityController<ShareTargetSelect> select = Robolectric.buildActivity(ShareTargetSelect.class, shadowOf(app).getNextStartedActivity());
        opened.add(select);
        ShareMultiTargetSelectTest.tapNewChat((ListView) select.setup().get().findViewById(R.id.lv_conversation));
        // tapNewChat starts the new chat screen, which is the next intent on the queue.
        ActivityController<ShareTargetNewConversationForEmployee> newChat = Robolectric.buildActivity(
                ShareTargetNewConversationForEmployee.class, shadowOf(app).getNextStartedActivity());
        opened.add(newChat);

        ShareMultiTargetSelectTest.searchFindsCarlAndCrew(newChat.setup().visible().get());
        // Checked before Back so the later isFinishing can only come from the Back tap.
        assertFalse(newChat.get().isFinishing());
        newChat.get().findViewById(R.id.back_btn).performClick();
        assertTrue(newChat.get().isFinishing());
    }

    /**
     * Walks the adapter from index 0 and returns the first index whose item is a Conversation with
     * opposite uid FRIEND; other item types are skipped. A null or empty adapter, or no match,
     * gives -1. Example: items [header, Conversation 6902] return 1.
     */
    private static int positionOf(ListAdapter adapter) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getOppositeUid() == FRIEND) {
                return i;
            }
        }
        return -1;
    }
}
