/*
 * Exercises BindDeviceActivity under Robolectric, with the library set up against
 * AuthServerStandIn and a ticket passed in as a Bundle from TicketBundles. Tests drive views found
 * by name, or call onActivityResult directly, then read what the activity started or returned
 * through its ShadowActivity. Returned tickets are decoded with TicketBundles.ticketFromBundle, so
 * the two result tests cover the ticket's plain fields and its nested session.
 */
package com.baidu.eap.lib.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.eap.lib.EapTestSetup;
import com.baidu.eap.lib.internal.TicketBundles;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.server.AuthServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device-binding screen: the code input gates the submit button, the wrong-phone link fetches
 * the server's tips into the error screen, and the confirm screen's OK hands the ticket back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindDeviceActivityTest {

    private AuthServerStandIn server;
    private BindDeviceActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AuthServerStandIn().start();
        EapTestSetup.init(RuntimeEnvironment.getApplication(), server);
        // A successful ticket for frank. Its username and success flag are what the result test
        // expects back.
        Ticket ticket = new Ticket("frank", "secret");
        ticket.success = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindDeviceActivity.class)
                .putExtra("ticket", TicketBundles.ticketToBundle(ticket));
        // setup() creates and shows the activity, so its views exist and their listeners are
        // attached before each test runs.
        activity = Robolectric.buildActivity(BindDeviceActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void submitIsEnabledOnlyWithACode() {
        Button submit = activity.findViewByName("buttonSubmit");
        EditText captcha = activity.findViewByName("editTextCaptcha");
        // The button follows the captcha text: disabled while the text is empty, enabled with six
        // digits typed, and disabled again once cleared.
        assertFalse(submit.isEnabled());
        captcha.setText("123456");
        assertTrue(submit.isEnabled());
        captcha.setText("");
        assertFalse(submit.isEnabled());
    }

    @Test
    public void wrongPhoneOpensTheServersTips() throws Exception {
        // The tips arrive from the server off the main thread. The loop alternates idling the main
        // looper with 25 ms sleeps, up to 200 rounds (about 5 seconds), until a started activity
        // shows up.
        activity.findViewByName("textViewWrongPhone").performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadow.getNextStartedActivity();
            if (started == null) {
                Thread.sleep(25);
            }
        }
        assertNotNull(started);
        assertEquals(BindDeviceErrorActivity.class.getName(), started.getComponent().getClassName());
        // message1 must carry the server's tip text, and the first request the server saw must be
        // the errorTips one.
        assertEquals("This phone number is not the one on record.", started.getStringExtra("message1"));
        assertTrue(server.getPaths().get(0).endsWith("/policy/bind/errorTips"));
    }

    @Test
    public void confirmedBindingReturnsTheTicket() {
        // The confirm screen sets RESULT_OK for request code 1.
        activity.onActivityResult(1, Activity.RESULT_OK, null);

        // Request code 1 with RESULT_OK finishes the activity. Its result is RESULT_OK, with the
        // received ticket under the same "ticket" extra.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bundle ticket = shadow.getResultIntent().getBundleExtra("ticket");
        assertEquals("frank", ticket.getString("username"));
        assertTrue(ticket.getBoolean("success"));
    }

    @Test
    public void confirmedBindingReturnsTheTicketsSession() {
        // A ticket made from the username alone, carrying a new session with uid 42, checks that
        // the nested session survives the Bundle round trip into the result.
        Session session = new Session();
        session.setAccount("frank");
        session.setUid(42);
        Ticket ticket = new Ticket("frank");
        ticket.newSession = session;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindDeviceActivity.class)
                .putExtra("ticket", TicketBundles.ticketToBundle(ticket));
        // A second activity is built for this ticket; the one from setUp is not used here.
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class, intent).setup().get();

        bind.onActivityResult(1, Activity.RESULT_OK, null);

        // Decoding with ticketFromBundle, rather than reading single keys, tests the nested
        // session's encoding end to end.
        Ticket back = TicketBundles.ticketFromBundle(shadowOf(bind).getResultIntent().getBundleExtra("ticket"));
        assertEquals("frank", back.newSession.getAccount());
        assertEquals(42, back.newSession.getUid());
    }
}
