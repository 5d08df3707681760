package com.baidu.hi.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagesTabBadgeTest {

    /** Messages that arrive while the main screen stays open show on its Messages tab's badge. */
    @Test
    public void theBadgeCountsTheMessagesThatArriveWhileTheMainScreenIsOpen() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("uma@example.com");
        // the first sync is through: the other client's messages come after it, not within it
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView badge = (TextView) main.findViewById(R.id.main_unread_count);

        ConversationListTest.sendFromAnotherClient("liam@example.com", me.imid, "lunch at noon?", "room 5 please");

        assertTrue(CoreHost.runUntil(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText())));
    }

    /**
     * While a chat is open over the main screen, that chat is read and a message arrives in
     * another: back on the list, the badge shows the rows' new total.
     */
    @Test
    public void backFromAChatTheBadgeIsTheRowsTotal() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("vera@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final TextView badge = (TextView) main.get().findViewById(R.id.main_unread_count);
        long liam = ConversationListTest.sendFromAnotherClient("liam.v@example.com", me.imid, "lunch at noon?", "room 5 please");
        assertTrue(CoreHost.runUntil(() -> "2".contentEquals(badge.getText())));

        main.pause().stop();
        ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class, new Intent(RuntimeEnvironment.getApplication(), Chat.class)
                .putExtra("chat_intent_type", 1).putExtra("chatUserImid", liam)).setup();
        long mia = ConversationListTest.sendFromAnotherClient("mia.v@example.com", me.imid, "see you");
        assertTrue(CoreHost.runUntil(() -> ConversationDBUtil.getInstance().findLatestConversation(mia, 1) != null
                && ConversationDBUtil.getInstance().findLatestConversation(liam, 1).getUnreadCount() == 0));
        chat.pause().stop().destroy();
        // the list's events of these changes have come and gone before the user comes back
        CoreHost.await(() -> false, 1);
        main.restart().start().resume();

        assertTrue(CoreHost.runUntil(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText())));
        main.pause().stop().destroy();
    }
}
