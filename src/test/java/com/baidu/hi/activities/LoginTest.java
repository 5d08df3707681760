/*
 * Robolectric tests of the sign-in screen against the core host started before each test. Setup
 * builds Login, opens its account form with a click on login_hi_account, and runs the host until
 * the username field exists. signIn fills both fields and clicks the login button. Tests then poll
 * the host for the next started activity and check where it leads, the toast shown, and what
 * AccountUtil, UsersDbUtil and LoginLogic report. Some tests destroy the screen or build new ones
 * themselves; the After method closes the first controller only if it is still alive.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.push.hicore.local.LocalLoginResult;
import com.baidu.hi.push.hicore.local.LocalLoginState;
import com.baidu.hi.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A phone-number-shaped account that exists nowhere else; the core accepts it and gives it an
     * id.
     */
    private static final String ACCOUNT = "13800138000";

    private Application app;
    private ActivityController<Login> controller;
    private Login login;

    @Before
    public void openTheAccountForm() throws Exception {
        app = CoreHost.start();
        controller = Robolectric.buildActivity(Login.class).setup();
        login = controller.get();
        login.findViewById(R.id.login_hi_account).performClick();
        // The form appears after the click rather than at once, so the host runs until the
        // username view can be found.
        CoreHost.runUntil(() -> login.findViewById(R.id.username) != null);
    }

    @After
    public void closeTheScreen() {
        // Login and its form listen to UIEvent, which outlives this test's application.
        if (!login.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void signIn(String account, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(account);
        ((EditText) login.findViewById(R.id.passwd)).setText(password);
        login.findViewById(R.id.loginbt).performClick();
    }

    @Test
    public void aMadeUpAccountSignsInThroughTheCoreAndOpensTheMainScreen() throws Exception {
        signIn(ACCOUNT, "secret12");

        Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the intent from the poll that ended the wait. A
        // second getNextStartedActivity call would already have consumed it.
        assertTrue(CoreHost.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        // a screen that asked for the sign-in for a result (QrCodeEntrance) hears that it is done
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(HiApplication.AppStatus.LOGIN_READLY, HiApplication.getAppStatus2());
        // The core gave the account its id; the account is the current user, kept in the database.
        UserAccount user = AccountUtil.getInstance().getNowUser();
        assertEquals(ACCOUNT, user.account);
        // A positive imid shows that the core assigned an id. The same id is then the key for the
        // database lookup.
        assertTrue(user.imid > 0);
        assertEquals(ACCOUNT, UsersDbUtil.getInstance().getUserByImid(String.valueOf(user.imid)).account);
        // With the user signed in and kept, needLogin(false) must report that no sign-in is
        // needed.
        assertFalse(LoginLogic.getInstance().needLogin(false));
    }

    /**
     * Signed in, with only a chat open (as the message notification opens it), the core reports a
     * kick-out (its LS_UNLOGIN with the kick-out's reason): the user is told the account signed in
     * elsewhere, signed out (the next start opens Login) and shown Login.
     */
    @Test
    public void aKickOutWithOnlyAChatOpenTellsTheUserSignsOutAndShowsLogin() throws Exception {
        signIn(ACCOUNT, "secret12");
        Intent[] next = new Intent[1];
        assertTrue(CoreHost.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        // Login has finished; the main screen isn't open
        controller.pause().stop().destroy();
        List<ActivityController<Chat>> opened = new ArrayList<>();
        Chat chat = ChatScreenTest.openChat(opened, ChatFragment.CHAT_TYPE_SINGLE, 5201L);
        try {
            LocalLoginResult kicked = new LocalLoginResult();
            kicked.kickout = new LocalLoginResult.Kickout();
            kicked.kickout.method = "kickout";
            kicked.kickout.reason = "signed in on a PC";
            // The state change is fed straight into LoginLogic as if the core had reported it:
            // LS_UNLOGIN given by its ordinal, with a result whose kickout carries a method and a
            // reason.
            LoginLogic.getInstance().onLoginStateChanged(
                    new LocalLoginState(LocalLoginState.state_enum.LS_UNLOGIN.ordinal()), 0, kicked);

            assertTrue(CoreHost.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
            assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
            assertTrue(chat.isFinishing());
            // The reason is formatted into the string resource, so this checks both the message
            // and its argument.
            assertEquals(app.getString(R.string.kickout_signed_in_elsewhere_reason, "signed in on a PC"),
                    ShadowToast.getTextOfLatestToast());
            // signed out: the stored account, which the next start reads, is no longer signed in
            UserAccount user = AccountUtil.getInstance().getNowUser();
            // The stored row, found by the current user's imid, must hold isLogin 2 rather than
            // the 1 a kept sign-in has.
            assertEquals(2, UsersDbUtil.getInstance().getUserByImid(String.valueOf(user.imid)).isLogin);
            assertTrue(LoginLogic.getInstance().needLogin(true));
        } finally {
            ChatScreenTest.closeAll(opened);
        }
    }

    @Test
    public void anEmptyAccountIsRefused() throws Exception {
        signIn("", "secret12");

        // With an empty account, the button ends up disabled and a toast names the missing
        // account.
        assertFalse(login.findViewById(R.id.loginbt).isEnabled());
        assertEquals(app.getString(R.string.login_error_empty_username), ShadowToast.getTextOfLatestToast());
        // A predicate that never holds runs the host for its whole bound. This gives any wrongly
        // started sign-in time to show up before the null checks.
        CoreHost.runUntil(() -> false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(LoginLogic.getInstance().isLoggingIn());
        assertNull(AccountUtil.getInstance().getNowUser());
    }

    @Test
    public void anEmptyPasswordIsRefused() throws Exception {
        signIn(ACCOUNT, "");

        assertFalse(login.findViewById(R.id.loginbt).isEnabled());
        assertEquals(app.getString(R.string.login_error_empty_password), ShadowToast.getTextOfLatestToast());
        // Same bounded run as above, here after an empty password.
        CoreHost.runUntil(() -> false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(LoginLogic.getInstance().isLoggingIn());
        assertNull(AccountUtil.getInstance().getNowUser());
    }

    @Test
    public void thePassportSignInFailsWithoutASignInServiceAndTheScreenStays() throws Exception {
        // Back from the account form to the choice of sign-in.
        login.onBackPressed();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_main).getVisibility());

        // There is no sign-in service in this environment, so the passport click fails with a
        // toast that starts with the app's fixed failure prefix.
        login.findViewById(R.id.login_passport).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        CoreHost.runUntil(() -> false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(LoginLogic.getInstance().isLoggingIn());
    }

    /**
     * Signs in with the password remembered, signs out again the way the settings screen does it,
     * and opens a new sign-in screen's account form with its saved accounts drop-down.
     */
    private android.widget.ListView signInRememberedThenOpenTheSavedAccounts() throws Exception {
        ((android.widget.CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);
        // Remember me is ticked before signing in, so the password is saved with the account.
        signIn(ACCOUNT, "secret12");
        assertTrue(CoreHost.runUntil(() -> shadowOf(app).getNextStartedActivity() != null));
        // The finished sign-in screen goes; signed out again, the way the settings screen does it,
        // the user is back on a new sign-in screen.
        controller.pause().stop().destroy();
        // The sign-out is awaited through the host by polling the shared login state until it
        // reads LS_UNLOGIN, and only then is a new Login built.
        LoginLogic.getInstance().logout();
        assertTrue(CoreHost.runUntil(() -> com.baidu.hi.push.hicore.LoginStateHolder.getInstance().getLoginState()
                .getStateEnum() == com.baidu.hi.push.hicore.local.LocalLoginState.state_enum.LS_UNLOGIN));
        controller = Robolectric.buildActivity(Login.class).setup();
        login = controller.get();
        // The new screen has loaded the saved accounts once created, and the remembered one must
        // be among them.
        assertTrue(login.cmUserPhoneList.contains(ACCOUNT));
        login.findViewById(R.id.login_hi_account).performClick();
        CoreHost.runUntil(() -> login.findViewById(R.id.username) != null);

        login.findViewById(R.id.dropdownbt).performClick();
        // The drop-down is the latest popup window, and its content view is the account list,
        // which must hold exactly the one saved account.
        android.widget.ListView accounts = (android.widget.ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(1, accounts.getAdapter().getCount());
        return accounts;
    }

    @Test
    public void aRememberedAccountIsOfferedAgainAndSignsInWithItsSavedPassword() throws Exception {
        android.widget.ListView accounts = signInRememberedThenOpenTheSavedAccounts();
        // Clicking a freshly bound row 0 fills the form from that saved account.
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        assertEquals(ACCOUNT, ((EditText) login.findViewById(R.id.username)).getText().toString());
        // The field shows a stand-in; the sign-in takes the saved password.
        assertEquals("00000000", ((EditText) login.findViewById(R.id.passwd)).getText().toString());
        login.findViewById(R.id.loginbt).performClick();

        // The password used for the sign-in is the saved one, not the text shown in the field.
        assertEquals("secret12", LoginLogic.getInstance().getCurrentLoginInfo().getPassword());
        Intent[] next = new Intent[1];
        assertTrue(CoreHost.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void aForgottenAccountIsNoLongerOffered() throws Exception {
        android.widget.ListView accounts = signInRememberedThenOpenTheSavedAccounts();
        android.widget.PopupWindow dropDown = shadowOf(app).getLatestPopupWindow();

        // Clicks the delete button inside a freshly bound row view, which removes the only saved
        // account.
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.login_account_delete).performClick();

        assertEquals(0, accounts.getAdapter().getCount());
        // With no account left, the drop-down closes and the stored user list is empty.
        assertFalse(dropDown.isShowing());
        assertTrue(AccountUtil.getUserList().isEmpty());
    }

    @Test
    public void handedOverSignInDataOpensTheAccountFormPrefilled() throws Exception {
        LoginLogic.LoginInputData data = new LoginLogic.LoginInputData();
        data.setInputType("mail");
        data.setData("carol@example.com");
        // gotoLogin starts a new Login with the input data in its intent, instead of filling in
        // the current screen.
        LoginLogic.getInstance().gotoLogin(login, data);
        Intent handedOver = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), handedOver.getComponent().getClassName());

        ActivityController<Login> second = Robolectric.buildActivity(Login.class, handedOver).setup();
        try {
            CoreHost.runUntil(() -> second.get().findViewById(R.id.username) != null);
            // The form is open at once, in mail mode, with the address filled in, once only.
            assertEquals(android.view.View.GONE, second.get().findViewById(R.id.login_main).getVisibility());
            assertEquals("carol@example.com",
                    ((EditText) second.get().findViewById(R.id.username)).getText().toString());
            // The mail input type shows up as this preference value.
            assertEquals("HiAccountLoginFragment_email", com.baidu.hi.common.PreferenceUtil.getI18nVersionParams());
            // loginInputData is cleared once used, so the prefill happens only once.
            assertNull(second.get().loginInputData);
        } finally {
            // This second screen is destroyed here, since the After method only handles the first
            // controller.
            second.pause().stop().destroy();
        }
    }
}
