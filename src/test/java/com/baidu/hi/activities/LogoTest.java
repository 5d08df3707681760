/*
 * Robolectric tests of the launcher screen Logo. Logo asks for the start permissions and then
 * routes to the guide, the sign-in screen or the main screen. Each test starts from
 * StartScreens.freshProcess, the variant without permissions granted. Tests therefore either
 * answer Logo's permission request by hand or call allowStartPermissions before building Logo.
 * routeFromLogo builds Logo, takes the next started activity and checks that Logo is finishing.
 * The route depends on whether this version's guide was marked seen and whether a kept signed-in
 * user is stored. The last test also stores an image ad and follows its skip countdown.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;

import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.eapp.entity.SplashConfEntity;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.permission.PermissionDialog;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.utils.permission.PermissionRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = StartScreens.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        StartScreens.endProcess();
    }

    /**
     * Returns the class name of the screen Logo opened; the message on the null check covers the
     * case where Logo opened nothing.
     */
    private String routeFromLogo() throws InterruptedException {
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        Intent next = StartScreens.nextStartedActivity(app);
        assertNotNull("Logo opened no screen", next);
        assertTrue(logo.isFinishing());
        return next.getComponent().getClassName();
    }

    /** Asked at the start, the person allows storage and phone state: the launcher routes on. */
    @Test
    public void routesOnceTheAskedPermissionsAreAllowed() throws Exception {
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(logo).getLastRequestedPermission();
        assertNotNull(request);

        // The permissions are granted in the shadow application as well as answered as GRANTED, so
        // that later permission checks agree with the answer.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        logo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                answers(request, PackageManager.PERMISSION_GRANTED));

        assertEquals(Guide.class.getName(), StartScreens.nextStartedActivity(app).getComponent().getClassName());
    }

    /** Denied, the launcher stays up and shows the dialog that leads to the settings. */
    @Test
    public void staysWithTheDialogWhenThePermissionsAreDenied() throws Exception {
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(logo).getLastRequestedPermission();

        logo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                answers(request, PackageManager.PERMISSION_DENIED));
        // Idles the main looper so that work posted on the denial runs before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(logo.isFinishing());
    }

    private static int secondsOf(TextView countdown) {
        // Drops every non-digit and parses what is left, so a label containing 12 gives 12. The
        // label must contain exactly one number.
        return Integer.parseInt(countdown.getText().toString().replaceAll("\\D", ""));
    }

    private static int[] answers(ShadowActivity.PermissionsRequest request, int answer) {
        // Builds one answer per requested permission, in the same order, as
        // onRequestPermissionsResult expects.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        return results;
    }

    /**
     * Another screen asks for the camera, then the microphone, while the start's request is
     * outstanding; once that one is answered, the camera is asked next.
     */
    @Test
    public void theFirstWaitingRequestIsAskedOnceTheStartsOneIsAnswered() throws Exception {
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(logo).getLastRequestedPermission();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Two requests are made from another activity while Logo's request is unanswered: camera
        // first, then microphone.
        PermissionRequester.RequestBuilder.with(other).camera().withCallback(null).setCallbackOnMain(true).check();
        PermissionRequester.RequestBuilder.with(other).microphone().withCallback(null).setCallbackOnMain(true).check();

        logo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                answers(request, PackageManager.PERMISSION_DENIED));

        // Even a denied answer lets the queued requests go on, and the first one queued, the
        // camera, is asked next rather than the microphone.
        assertArrayEquals(PermissionGroups.cameraPermissions, shadowOf(other).getLastRequestedPermission().requestedPermissions);
    }

    /** The first start of this version shows the guide. */
    @Test
    public void firstStartOpensTheGuide() throws Exception {
        StartScreens.allowStartPermissions(app);
        assertEquals(Guide.class.getName(), routeFromLogo());
    }

    /** Once the guide of this version was seen, nobody signed in gets the sign-in screen. */
    @Test
    public void guideSeenAndSignedOutOpensTheLogin() throws Exception {
        StartScreens.allowStartPermissions(app);
        // setGuided on a created guide marks this version's guide as seen, without going through
        // its pages.
        Robolectric.buildActivity(Guide.class).create().get().setGuided();

        assertEquals(Login.class.getName(), routeFromLogo());
    }

    /** A user whose sign-in the app kept goes straight to the main screen. */
    @Test
    public void signedInOpensTheMainScreen() throws Exception {
        StartScreens.allowStartPermissions(app);
        Robolectric.buildActivity(Guide.class).create().get().setGuided();
        UserAccount account = new UserAccount(4711L);
        account.account = "user4711";
        account.setBduss("bduss-4711");
        account.buildPassportCookie();
        // isLogin 1 and a last login time of now are what this stored user carries as a kept
        // sign-in.
        account.isLogin = 1;
        account.lastLoginTime = System.currentTimeMillis();
        UsersDbUtil.getInstance().insertUser(account);

        assertEquals(MainActivity.class.getName(), routeFromLogo());
    }

    /**
     * A corp member with a downloaded image ad in its show time sees the ad with a skip label that
     * counts the seconds down; tapping it opens the main screen.
     */
    @Test
    public void storedImageAdCountsDownAndSkipsToTheMainScreen() throws Exception {
        StartScreens.allowStartPermissions(app);
        Robolectric.buildActivity(Guide.class).create().get().setGuided();
        UserAccount account = new UserAccount(4712L);
        account.account = "user4712";
        account.setBduss("bduss-4712");
        account.buildPassportCookie();
        account.isLogin = 1;
        account.lastLoginTime = System.currentTimeMillis();
        account.setCorpId(77L);
        UsersDbUtil.getInstance().insertUser(account);
        // The user is also made current before the ad is saved with saveUserJson.
        AccountUtil.getInstance().setNowUser(account);

        File image = new File(app.getFilesDir(), "splash_4712.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SplashConfEntity ad = new SplashConfEntity();
        ad.type = 1;
        ad.suffix = "png";
        ad.filepath = image.getAbsolutePath();
        // The show time is in seconds: it starts one hour ago (now/1000 - 3600) and ends one hour
        // from now (start + 7200).
        ad.starttime = System.currentTimeMillis() / 1000 - 3600;
        ad.endtime = ad.starttime + 7200;
        ad.category = SplashConfEntity.createCategory(1, 30, 0);
        PreferenceUtil.saveUserJson("ad_logic_entity", ad);

        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        View adView = logo.findViewById(R.id.adview);
        // Polls up to 100 times, each time advancing the main looper by 100 ms and sleeping 20 ms
        // of real time so that the background loading can finish, until the ad view is visible.
        for (int i = 0; i < 100 && adView.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // the label shows the seconds left (the clock here also moves with the background work's waits)
        TextView skip = (TextView) logo.findViewById(R.id.text_countdown);
        int shown = secondsOf(skip);
        assertEquals(logo.getString(R.string.splash_ad_skip, shown), skip.getText().toString());
        // shown > 1 leaves room for the decrease checked after one more second.
        assertTrue(shown > 1 && shown <= 30);
        // Advancing the looper clock by 1000 ms must lower the number on the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(secondsOf(skip) < shown);

        skip.performClick();
        assertEquals(MainActivity.class.getName(), StartScreens.nextStartedActivity(app).getComponent().getClassName());
        assertTrue(logo.isFinishing());
    }
}
