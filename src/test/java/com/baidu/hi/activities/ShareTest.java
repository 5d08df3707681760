/*
 * Tests that an ACTION_SEND intent resolves to the Share activity and what Share starts next.
 * setUp gives each test a fresh application through CoreHost.start. Whether a user is signed in
 * with SignedInUser before Share is built decides between the target picker and the Login screen.
 * The picker receives a SelectParameters under the "parameters" extra, whose select type is
 * compared for shared text and for a shared image.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.logic.CoreHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Sharing into the app from another app: the share screen takes ACTION_SEND through its intent filter. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Assigned in setUp and used for both the package manager query and the shadow's
     * started-activity queue.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CoreHost.start();
    }

    /**
     * With null text the intent carries no EXTRA_TEXT at all, only the action and the type
     * text/plain.
     */
    private static Intent sendText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        return send;
    }

    /** Text shared from another app reaches the share screen and opens the target picker. */
    @Test
    public void sharedTextOpensTheTargetPicker() {
        SignedInUser.signIn(6401L).setBduss("bduss-6401");
        Intent send = sendText("look at this");
        // Resolving through the package manager checks the manifest's intent filter: exactly one
        // activity, Share, must answer the intent.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, handlers.size());
        assertEquals(Share.class.getName(), handlers.get(0).activityInfo.name);

        // setup runs the lifecycle through resume, and Share starts the next screen during it.
        Robolectric.buildActivity(Share.class, send).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ShareMultiTargetSelect.class.getName(), next.getComponent().getClassName());
        // The select type is compared as a plain number, so a change in the picker's parameters
        // shows up here.
        assertEquals(15, ((SelectParameters) next.getParcelableExtra("parameters")).getSelectType());
    }

    /**
     * Without a signed-in user the share goes to the sign-in screen with the shared content; a
     * share with no content ends with error 477 for the calling app.
     */
    @Test
    public void aShareNeedsASignedInUserAndContent() {
        // No user is signed in at this point, so Share forwards the text to Login and finishes.
        Share share = Robolectric.buildActivity(Share.class, sendText("later")).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("later", next.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());

        // Signing in here makes the missing content, not the missing user, the only reason for the
        // error.
        SignedInUser.signIn(6402L).setBduss("bduss-6402");
        Intent nothing = new Intent(Intent.ACTION_SEND);
        nothing.setType("application/octet-stream");
        // Only create() runs; the assertions expect Share to have finished with its result already
        // by then.
        Share empty = Robolectric.buildActivity(Share.class, nothing).create().get();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(empty).getResultCode());
        // getIntExtra falls back to 0, so a result without errorCode fails this check.
        assertEquals(477, shadowOf(empty).getResultIntent().getIntExtra("errorCode", 0));
    }

    /** An image shared from another app opens the target picker for targets that take images. */
    @Test
    public void aSharedImageOpensThePickerForImageTargets() {
        SignedInUser.signIn(6403L).setBduss("bduss-6403");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/jpeg");
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
        // get(0) needs at least one resolved handler and takes the first one.
        assertEquals(Share.class.getName(),
                app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);

        Robolectric.buildActivity(Share.class, send).setup();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareMultiTargetSelect.class.getName(), next.getComponent().getClassName());
        SelectParameters parameters = next.getParcelableExtra("parameters");
        assertEquals(79, parameters.getSelectType());
    }
}
