package com.baidu.hi.activities;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Test
    public void dbg() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6101L);
        final MsgNotificationSettings screen = Robolectric.buildActivity(MsgNotificationSettings.class).setup().get();
        Thread t = new Thread(() -> {
            try { screen.loadData(201); } catch (Throwable e) { e.printStackTrace(System.out); }
        });
        t.start(); t.join();
    }
}
