package com.baidu.hi.ui;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTabBadgeTest {

    /** Messages that arrive while the main screen stays open show on its Messages tab's badge. */
    @Test
    public void theBadgeCountsTheMessagesThatArriveWhileTheMainScreenIsOpen() throws Exception {
        CoreHost.start();
        UserAccount me = CoreHost.signIn("uma@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView badge = (TextView) main.findViewById(R.id.main_unread_count);

        ConversationListTest.sendFromAnotherClient("liam@example.com", me.imid, "lunch at noon?", "room 5 please");

        assertTrue(CoreHost.runUntil(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText())));
    }
}
