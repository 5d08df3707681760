package com.baidu.hi.voice.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.voice.CallServer;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceEngine;
import com.baidu.hi.voice.view.InCallActivity;
import com.baidu.hi.voiceinput.VoiceInputEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InCallPresenterTest {

    /**
     * Calling a contact goes through the call logic (its engine started as after sign-in), which
     * refuses while the user is not online in the chat core: the user is told, and no call is made.
     */
    @Test
    public void callingAContactWhileNotOnlineIsRefused() throws Exception {
        CallServer.stopEngine();
        SignedInUser.signIn(1007L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionGroups.storagePermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceInputEditActivity screen = Robolectric.buildActivity(VoiceInputEditActivity.class).setup().get();
        VoiceEngine.getInstance().start(HiApplication.context);
        assertTrue(VoiceEngine.getInstance().isStarted());

        InCallPresenter.getInstance().createDoubleCallById(2008L, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(screen.getString(R.string.error_create_voice_no_login), ShadowToast.getTextOfLatestToast());
        assertNull(CallHandler.getInstance().getCurrentCall());
    }

    /**
     * Calling a colleague whom the call's member cache doesn't hold: the app looks him up at the
     * chat core, which answers, and the call goes through; 3 s on, while connected, it doesn't say
     * the call could not be started.
     */
    @Test
    public void aCallToAContactLookedUpFirstDoesNotSayItFailed() throws Exception {
        Application app = CallServer.signIn("prober");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallServer.awaitEngine();
        String[] dina = new String[1];
        ConversationListTest.anotherClient("dina@example.com", new IEvtCallback(), dina);
        CallServer.openHistory();

        long start = SystemClock.uptimeMillis();
        InCallPresenter.getInstance().createDoubleCallById(Long.parseLong(dina[0]), 0);
        CallServer.inNoConference(AccountUtil.getInstance().getImid());
        assertTrue(CoreHost.await(() -> CallServer.seqOf("create") > 0, 10));
        Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CallServer.created(Long.parseLong(dina[0]), "dina@example.com");
        assertTrue(CoreHost.runUntil(() -> SystemClock.uptimeMillis() - start > 4000));

        assertFalse(ShadowToast.showedToast(app.getString(R.string.error_create_voice_conf_fail)));
        CallServer.stopEngine();
    }
}
