package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.database.GroupAppDBUtil;
import com.baidu.hi.group.bean.GroupApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppOpenLogicTest {

    /**
     * A chat link to a group app whose page lies outside the app's domains opens the app's frame
     * page; data that holds a "%" after its one decoding ("50%off") is left off, not a crash.
     */
    @Test
    public void groupAppLinkWithAPercentInItsDataOpensTheFramePage() throws Exception {
        UserAccount me = SignedInUser.signIn(2051L);
        me.setCorpId(1L);
        me.setCorpAuthed(true);
        me.setBeepAuthed(true);
        GroupApp app = new GroupApp();
        app.setGid(9L);
        app.setAgent_id(5);
        app.setName("Vote");
        app.setDomain("app.example");
        app.setGroup_frame_url("http://app.example/frame");
        GroupAppDBUtil.getInstance().saveApp(app);
        // a new process: the app is read from the store, and answers on the main thread
        GroupAppLogic.getInstance().clearCache();
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        AppOpenLogic.getInstance().tryOpenAgentUrl(chat,
                "http://other.example/x?_bdAppAgentId=5&_bdGroupId=9&data=50%25off");

        Intent open = null;
        for (int i = 0; i < 200 && open == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            open = shadowOf(chat).getNextStartedActivity();
        }
        assertNotNull(open);
        assertEquals("http://app.example/frame", open.getStringExtra("hi_app_url"));
    }
}
