/*
 * These tests drive LoginActivity under Robolectric. Each test starts its own AuthServerStandIn
 * and hands it to EapTestSetup.init, which returns the session manager the tests later query. The
 * activity is then built and brought to the resumed state. The tests write into fields looked up
 * by tag id and click the login button. They check the toasts, the paths the server recorded, the
 * result the activity set and the manager's account and session.
 */
package com.baidu.eap.lib.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.baidu.eap.lib.EapTestSetup;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.R;
import com.baidu.eap.server.AuthServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's login screen: its fields are checked, then the login runs in the background
 * against the auth server's stand-in and the screen finishes with the account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginActivityTest {

    private AuthServerStandIn server;
    private IEAPSessionManager manager;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before EapTestSetup.init receives it, so the manager is set up
        // against a running server.
        server = new AuthServerStandIn().start();
        manager = EapTestSetup.init(RuntimeEnvironment.getApplication(), server);
        // setup() takes the activity through create, start and resume, so its views exist and
        // clicks reach their listeners.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next setUp start a fresh one with an empty path list.
        server.stop();
    }

    /**
     * setText replaces both fields, so a second call fully overwrites the values from the first.
     */
    private void type(String username, String password) {
        ((EditText) activity.findViewByTagId("editTextUsername")).setText(username);
        ((EditText) activity.findViewByTagId("editTextPassword")).setText(password);
    }

    private void clickLogin() {
        activity.findViewByTagId("imageButtonLogin").performClick();
    }

    /** Runs the main looper until the screen finishes (the login task runs on a worker). */
    private void waitForFinish() throws InterruptedException {
        // The loop runs at most 200 rounds of 25 ms sleep, about five seconds. It stops early once
        // the activity is finishing. Idling runs the main-thread callbacks the worker posted. If
        // the timeout passes, it returns quietly and the caller's assertion fails.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        type("", "secret");
        clickLogin();
        // Each refused click shows a new toast, so comparing the latest toast checks this click's
        // message.
        assertEquals(activity.getString(R.string.login_error_empty_username), ShadowToast.getTextOfLatestToast());

        type("erin", "");
        clickLogin();
        assertEquals(activity.getString(R.string.login_error_empty_password), ShadowToast.getTextOfLatestToast());

        // No recorded paths shows that neither refused attempt reached the server.
        assertTrue(server.getPaths().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginFinishesWithTheAccount() throws Exception {
        // The surrounding spaces are there so the check below can confirm that the name is trimmed
        // back into the field.
        type("  erin ", "secret");
        clickLogin();
        waitForFinish();

        assertTrue(activity.isFinishing());
        assertEquals("erin", ((EditText) activity.findViewByTagId("editTextUsername")).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        // The result code and intent are read through the shadow, which records what the activity
        // passed to setResult.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("erin", result.getStringExtra("account"));
        assertEquals("erin", manager.getAccountName());
    }

    @Test
    public void leavingTheScreenClearsThePassword() {
        type("erin", "secret");
        // Pausing and then stopping is what leaving the screen does. Login was never tapped, so
        // the manager should also have no session.
        controller.pause().stop();
        assertEquals("", ((EditText) activity.findViewByTagId("editTextPassword")).getText().toString());
        assertNull(manager.getSession());
    }
}
