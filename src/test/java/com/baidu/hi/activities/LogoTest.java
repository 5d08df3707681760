package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.permission.PermissionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(logo.isFinishing());
    }

    private static int[] answers(ShadowActivity.PermissionsRequest request, int answer) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        return results;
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
        account.isLogin = 1;
        account.lastLoginTime = System.currentTimeMillis();
        UsersDbUtil.getInstance().insertUser(account);

        assertEquals(MainActivity.class.getName(), routeFromLogo());
    }
}
