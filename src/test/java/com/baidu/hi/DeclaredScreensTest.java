/*
 * These tests start screens with the intents their callers build. setUp starts the app through
 * CoreHost.start and turns on Robolectric's activity check on it. Each test makes a start happen,
 * either by a click or by app.startActivity. It takes the recorded intent with
 * getNextStartedActivity and builds the target activity from that same intent. It then asserts on
 * what that activity shows or starts next. The QR tests sign a user in through SignedInUser and
 * build the code with QrCodeLogic.
 */
package com.baidu.hi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.baidu.eap.lib.EapTestSetup;
import com.baidu.eap.lib.ui.LoginActivity;
import com.baidu.eap.server.AuthServerStandIn;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.Login;
import com.baidu.hi.activities.QrCodeEntrance;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.plugin.PluginDebugActivity;
import com.baidu.hi.ui.MainActivity;
import com.baidu.searchbox.aps.center.ui.center.PluginCenterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Screens started through the intents their callers build, with the activity checks on: an intent
 * that the manifest doesn't resolve throws ActivityNotFoundException, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeclaredScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // CoreHost.start returns the application whose shadow records the starts and performs the
        // check below.
        app = CoreHost.start();
        // With the check on, starting a component the manifest doesn't declare throws instead of
        // being recorded.
        shadowOf(app).checkActivities(true);
    }

    /** The plugin debug screen's center button opens the plugin center (HiPluginAPIManager). */
    @Test
    public void pluginCenterOpensFromItsButton() {
        PluginDebugActivity debug = Robolectric.buildActivity(PluginDebugActivity.class).setup().get();
        // The click's start is recorded on the debug activity's own shadow, not on the
        // application's.
        debug.findViewById(R.id.center_btn).performClick();

        Intent started = shadowOf(debug).getNextStartedActivity();
        assertEquals(PluginCenterActivity.class.getName(), started.getComponent().getClassName());
        // Building with the started intent and finding the item zone by its host id shows that the
        // center's layout was inflated.
        assertNotNull(Robolectric.buildActivity(PluginCenterActivity.class, started).setup().get()
                .findViewById(com.baidu.searchbox.aps.base.utils.ResourceUtils.getHostIdId("aps_center_item_zone")));
    }

    /** The login library's screen, started with the screen to open after the login, shows its form. */
    @Test
    public void loginLibraryScreenOpens() throws Exception {
        // The finally block stops the server even when an assertion fails.
        AuthServerStandIn server = new AuthServerStandIn().start();
        try {
            EapTestSetup.init(app, server);
            // FLAG_ACTIVITY_NEW_TASK is required when an application context starts an activity.
            // The pending_intent extra carries the MainActivity intent for after the login.
            app.startActivity(new Intent(app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("pending_intent", new Intent(app, MainActivity.class)));

            Intent started = shadowOf(app).getNextStartedActivity();
            // startActivity only records the intent, so the login screen is built from it here.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
            assertNotNull((EditText) login.findViewByTagId("editTextUsername"));
        } finally {
            server.stop();
        }
    }

    /** A QR deep link from a browser reaches QrCodeEntrance, which opens the contact its code names. */
    @Test
    public void qrDeepLinkOpensTheContact() {
        // Setting a bduss makes this user count as signed in; the next test leaves it unset to get
        // the sign-in path.
        SignedInUser.signIn(6601L).setBduss("bduss-6601");
        String code = QrCodeLogic.getInstance().buildQrUrl(1, 6602L, "Peer");
        // Uri.encode keeps the whole code, with its own separators, as one value of the url query
        // parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("baiduhi://qrcode?url=" + Uri.encode(code)))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(link);

        Intent started = shadowOf(app).getNextStartedActivity();
        // Resolving through the package manager shows that the manifest's filter matches the
        // baiduhi scheme with the browsable category.
        ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
        assertEquals(QrCodeEntrance.class.getName(), target.activityInfo.name);
        QrCodeEntrance entrance = Robolectric.buildActivity(QrCodeEntrance.class, started).setup().get();

        Intent next = shadowOf(entrance).getNextStartedActivity();
        assertEquals(FriendData.class.getName(), next.getComponent().getClassName());
        // 6602 is the id given to buildQrUrl; 0 is returned only if the extra is missing.
        assertEquals(6602L, next.getLongExtra(FriendData.IMID_TAG, 0));
    }

    /** A QR deep link opened while signed out asks for the sign-in and opens the contact after it. */
    @Test
    public void qrDeepLinkOpensTheContactAfterTheSignIn() {
        UserAccount me = SignedInUser.signIn(6601L);
        String code = QrCodeLogic.getInstance().buildQrUrl(1, 6602L, "Peer");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("baiduhi://qrcode?url=" + Uri.encode(code)));
        QrCodeEntrance entrance = Robolectric.buildActivity(QrCodeEntrance.class, link).setup().get();

        ShadowActivity shadow = shadowOf(entrance);
        // A start for a result goes into both of the shadow's lists, so the next line still finds
        // the Login intent.
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The bduss is set before the result is delivered, so the entrance now sees a signed-in
        // user.
        me.setBduss("bduss-6601");
        // receiveResult calls the entrance's onActivityResult with the request code of the login
        // start it matches.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);

        assertEquals(FriendData.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
