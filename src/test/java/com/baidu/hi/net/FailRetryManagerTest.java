package com.baidu.hi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.baidu.hi.database.SendMessageFailRetryDbUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.SendRecord;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.push.hicore.CoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Commands sent with fail-retry are stored before they go out, so that they are sent again until
 * acknowledged; a newer copy of the same setting replaces the queued one.
 */
@RunWith(RobolectricTestRunner.class)
public class FailRetryManagerTest {

    @Before
    public void signedInWithoutCore() {
        SignedInUser.signIn(3501L);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CoreService.class));
    }

    @Test
    public void aNewerPinTimeOfTheSameChatReplacesTheQueuedOne() {
        // By the time a pin is synced the app has sent other commands; sequence number 1 would also
        // match the " 1" of the header's version, which the digest strips as the sequence number.
        NetManager.allocateSeqId();
        ConversationTopLogic.getInstance().syncTopTime(new ChatTopInfo(5501L, 1, 1, 5000L));
        ConversationTopLogic.getInstance().syncTopTime(new ChatTopInfo(5501L, 1, 1, 9000L));
        ConversationTopLogic.getInstance().syncTopTime(new ChatTopInfo(5502L, 1, 1, 7000L));

        List<SendRecord> queued = SendMessageFailRetryDbUtil.getInstance().findListBy(null, null, "_id asc");
        assertEquals(2, queued.size());
        assertTrue(queued.get(0).getSendDataBody().contains("chat_id=\"5501\" chat_type=\"1\" is_set=\"1\" set_time=\"9\""));
        assertTrue(queued.get(1).getSendDataBody().contains("chat_id=\"5502\" chat_type=\"1\" is_set=\"1\" set_time=\"7\""));
    }
}
