package com.baidu.hi.voice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.baidu.hi.R;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.voice.CallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {

    /**
     * During a call the user leaves the call screen and taps the hang-up button of the ongoing-call
     * notification: the call screen that it opens ends the call, and the app leaves it.
     */
    @Test
    public void theNotificationsHangUpEndsTheCall() throws Exception {
        Application app = CallServer.signIn("hanger");
        ActivityController<InCallActivity> screen = CallServer.callBob(app);
        CallServer.bobAnswers();
        screen.pause().stop();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getNotification(1001);
        ongoing.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.custom_button).performClick();
        Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        assertTrue(CoreHost.await(() -> CallServer.seqOf("leave") > 0, 10));
        CallServer.stopEngine();
    }

    /**
     * During a call the user leaves the call screen and taps the ongoing-call notification itself:
     * it opens the call screen without the hang-up.
     */
    @Test
    public void theNotificationsBodyOpensTheCallWithoutHangingUp() throws Exception {
        Application app = CallServer.signIn("returner");
        ActivityController<InCallActivity> screen = CallServer.callBob(app);
        CallServer.bobAnswers();
        screen.pause().stop();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent opened = shadowOf(shadowOf(notifications).getNotification(1001).contentIntent).getSavedIntent();
        assertEquals(InCallActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra("notification_hangup"));
        CallServer.stopEngine();
    }

    /**
     * The user hangs up on the call screen before the colleague answers: the app cancels the call,
     * and the screen closes.
     */
    @Test
    public void theHangUpButtonCancelsAnUnansweredCall() throws Exception {
        Application app = CallServer.signIn("canceller");
        InCallActivity screen = CallServer.callBob(app).get();

        screen.findViewById(R.id.endButton).performClick();
        assertTrue(CoreHost.runUntil(() -> CallServer.seqOf("cancel") > 0 && screen.isFinishing()));
        assertEquals(0, CallServer.seqOf("leave"));
        CallServer.stopEngine();
    }
}
