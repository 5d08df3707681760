package com.baidu.hi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.logic.ConfigLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingDbUtilTest {

    @Before
    public void signIn() {
        SignedInUser.signIn(3103L);
    }

    /** A new user's settings exist with notifications on; a switch turned off reads back off, the others stay. */
    @Test
    public void aSwitchTurnedOffReadsBackOffAndTheOthersStay() {
        NotifySettings initial = SettingDbUtil.getInstance().getSetting();
        assertNotNull(initial);
        assertTrue(initial.sound);
        assertTrue(initial.push);

        SettingDbUtil.getInstance().disableSound();

        NotifySettings stored = SettingDbUtil.getInstance().getSetting();
        assertFalse(stored.sound);
        assertTrue(stored.shock);
        assertTrue(stored.push);
        assertTrue(stored.loggedIn);
    }

    /**
     * The group assistant switch is stored in the settings and shows or hides the assistant's row
     * (message type 1001) in the conversation list; the app's config reads the switch back.
     */
    @Test
    public void theGroupAssistantSwitchShowsOrHidesItsConversation() {
        ConversationDBUtil.getInstance().saveBuilder(ConversationDbUtil.create().withMsgType(1001)
                .withOppositeUid(1001L).withMsgBody("assistant").withEffective(false));
        assertEquals(0, ConversationDBUtil.getInstance().getConversationList().size());

        SettingDbUtil.getInstance().setGroupAssistant(true);
        assertTrue(ConfigLogic.getInstance().getConfig().groupAssistantEnabled);
        assertEquals(1, ConversationDBUtil.getInstance().getConversationList().size());

        SettingDbUtil.getInstance().setGroupAssistant(false);
        assertFalse(ConfigLogic.getInstance().getConfig().groupAssistantEnabled);
        assertEquals(0, ConversationDBUtil.getInstance().getConversationList().size());
    }
}
