/*
 * One Robolectric test. It opens MembersRoamMsgActivity for a group member through intent extras,
 * taps the search hint, and checks that the screen neither finishes nor starts another activity.
 */
package com.baidu.hi.msgsearch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A group member's roaming messages, opened from the group's member list. */
@RunWith(RobolectricTestRunner.class)
public class MembersRoamMsgActivityTest {

    private static final long ME = 6851L;
    private static final long MEMBER = 6852L;
    private static final long GID = 6860L;

    /** A member who is no contact of mine: a tap on the search hint leaves the screen open. */
    @Test
    public void tappingTheHintForAMemberWhoIsNoContactKeepsTheScreen() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signInWithTokens(ME);
        Intent open = new Intent(app, MembersRoamMsgActivity.class);
        // Every id goes in as a string. Chat type "2" together with GID marks the chat as the
        // group.
        open.putExtra("chatUserImid", String.valueOf(MEMBER));
        open.putExtra("chat_intent_chatId", String.valueOf(GID));
        open.putExtra("chat_intent_type", "2");
        MembersRoamMsgActivity screen = Robolectric.buildActivity(MembersRoamMsgActivity.class, open)
                .setup().visible().get();
        // The condition is never true, so this simply waits the whole period of 1 and lets startup
        // work settle before the tap.
        CoreHost.await(() -> false, 1);

        screen.findViewById(R.id.search_tv).performClick();

        assertFalse(screen.isFinishing());
        // No activity was started by the tap.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
