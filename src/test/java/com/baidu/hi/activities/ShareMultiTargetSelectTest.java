package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareMultiTargetSelectTest {

    private static final long FRIEND = 6602L;

    /** Text shared from another app goes, after picking a recent chat and confirming, to that chat. */
    @Test
    public void sharedTextIsSentToThePickedChat() throws Exception {
        Application app = CoreHost.start();
        // signed in through the chat core, which sends what is shared
        CoreHost.signIn("13800138701");
        SignedInUser.addFriendWithChat(FRIEND, "Gina", "hello");

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "look at this");
        Robolectric.buildActivity(Share.class, send).setup();
        Intent picker = shadowOf(app).getNextStartedActivity();
        ShareMultiTargetSelect select = Robolectric.buildActivity(ShareMultiTargetSelect.class, picker).setup().get();

        final ListView list = (ListView) select.findViewById(R.id.lv_conversation);
        CoreHost.runUntil(() -> positionOf(list.getAdapter()) >= 0);
        int position = positionOf(list.getAdapter());
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        select.findViewById(R.id.btn_contacts_select).performClick();
        CoreHost.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dialog_right_bt).performClick();
        CoreHost.runUntil(() -> MessageDBUtil.getInstance().getNewestSent(FRIEND, 1) != null);

        MessageChat sent = MessageDBUtil.getInstance().getNewestSent(FRIEND, 1);
        assertNotNull(sent);
        assertEquals("look at this", sent.getMsgBody());
    }

    private static int positionOf(ListAdapter adapter) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Conversation && ((Conversation) item).getOppositeUid() == FRIEND
                    && ((Conversation) item).getItemType() != 5) {
                return i;
            }
        }
        return -1;
    }
}
