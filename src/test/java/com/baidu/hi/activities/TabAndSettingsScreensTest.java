package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.eap.lib.internal.EapComponentFactory;
import com.baidu.eap.server.AuthServerStandIn;
import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.beep.BeepGestureActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.view.FShareActivity;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.luckymoney.LuckyMoneySend;
import com.baidu.hi.msgsearch.MembersRoamMsgActivity;
import com.baidu.hi.notes.ui.NotesDirActivity;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.permission.PermissionGroups;
import com.baidu.hi.webapp.debug.HiAppDebugActivity_;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tabs, Settings, profiles, sign-in and title bars laid out as a phone lays them out show each
 * control the code listens to with a word or a shape, on screen or in reach by scrolling.
 */
@RunWith(RobolectricTestRunner.class)
public class TabAndSettingsScreensTest {

    /** A phone of 720 x 1280 px at xhdpi. */
    private static final String PHONE = "w360dp-h640dp-xhdpi";

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        PopupManager.getInstance().dismiss();
        ChatScreenTest.closeAll(opened);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        opened.add(controller);
        T activity = controller.get();
        assertEquals(screen.getSimpleName(), Collections.emptyList(), ScreenCheck.unseenControls(activity));
        return activity;
    }

    /** The four tabs, each named by the title bar, the contacts list filling its tab, and the Me tab's way into Settings. */
    @Test
    public void theTabsShowTheirControlsAndTheTitleNamesTheTab() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(6401L);
        SignedInUser.addFriendWithChat(6404L, "Dave", "see you at ten");
        MainActivity main = open(MainActivity.class, new Intent());
        TextView title = (TextView) main.findViewById(R.id.main_title);
        int[] tabs = {R.id.fragment_contact, R.id.fragment_app, R.id.fragment_person, R.id.fragment_conversation};
        for (int tab : tabs) {
            TextView label = (TextView) main.findViewById(tab);
            label.performClick();
            assertEquals(label.getText().toString(), title.getText().toString());
            assertEquals(label.getText().toString(), Collections.emptyList(), ScreenCheck.unseenControls(main));
        }
        // the contacts list fills the tab below its bar
        assertTrue(main.getTabFragment(MainActivity.TAB_CONTACT).getView().findViewById(R.id.contact_list).getHeight() > 0);
        // the Messages tab's list fills its tab and draws the chat's row on screen
        final View list = main.findViewById(R.id.lv_conversation);
        assertTrue(CoreHost.runUntil(() -> list.findViewById(R.id.conversation_name) != null));
        TextView name = (TextView) list.findViewById(R.id.conversation_name);
        assertEquals("Dave", name.getText().toString());
        assertTrue(list.getHeight() > 0 && onScreen(name));
        main.findViewById(R.id.setting_rl).performClick();
        assertEquals(Setting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Settings, Font and language, About, a friend's profile and the system messages. */
    @Test
    public void theSettingsProfileAndSystemMessageScreensShowTheirControls() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(6402L);
        Friend friend = new Friend();
        friend.imId = 6403L;
        friend.validated = 1;
        friend.nickname = "Carol";
        friend.setIdentity(1);
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend), 1);

        open(Setting.class, new Intent()).findViewById(R.id.setting_font_language_layout).performClick();
        assertEquals(FontAndLanguageSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        open(FontAndLanguageSettings.class, new Intent());
        open(About.class, new Intent());
        open(FriendData.class, new Intent().putExtra("info_type", 1).putExtra(FriendData.IMID_TAG, 6403L));
        open(SystemMessage.class, new Intent());
        // with no chat, the Messages tab says so on screen
        View noMessages = open(MainActivity.class, new Intent()).findViewById(R.id.no_msg).findViewById(R.id.empty_text);
        assertEquals("No messages", noMessages == null ? null : ((TextView) noMessages).getText().toString());
        assertTrue(onScreen(noMessages));
    }

    /** The Messages tab's "+" menu is half the screen wide, each item on one line and on screen. */
    @Test
    @Config(qualifiers = PHONE)
    public void thePlusMenuReadsEachItemOnOneLineOnScreen() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7101L);
        MainActivity main = open(MainActivity.class, new Intent());
        main.findViewById(R.id.main_title_add).performClick();
        assertEquals(main.getResources().getStringArray(R.array.main_menu_strs).length, menuReadOnScreen(app));
    }

    /**
     * The items of the menu shown last, each on screen with room for its text on one line (half the
     * text size a letter: Robolectric's legacy graphics measure a letter 1 px wide); their count.
     */
    private static int menuReadOnScreen(Application app) {
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) menu.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            int room = item.getWidth() - item.getCompoundPaddingLeft() - item.getCompoundPaddingRight();
            assertTrue(item.getText() + " in " + room + " px", room >= item.getText().length() * item.getTextSize() / 2);
            assertTrue(item.getText().toString(), onScreen(item));
        }
        return items.getChildCount();
    }

    /**
     * Adding a friend, a friend's data and its menu, the user's own signature and QR card
     * (from the own data screen): the title bar on top, its right-hand button with its word, and
     * a tap on it doing its job.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void titleBarsShowTheirButtonsWithTheirWords() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("13800137101");
        SignedInUser.addFriend(7102L, "Erin");

        // before a search only the search controls show, under the bar
        AddFriend add = open(AddFriend.class, new Intent());
        assertFalse(add.findViewById(R.id.bt_add_friend).isShown());
        assertTrue(bounds(add.findViewById(R.id.back_btn))[1] < bounds(add.findViewById(R.id.search_bt))[1]);

        FriendData friend = open(FriendData.class, new Intent().putExtra("info_type", 1).putExtra(FriendData.IMID_TAG, 7102L));
        shownForward(friend, R.string.more).performClick();
        assertEquals(3, menuReadOnScreen(app)); // report, share, delete contact
        friend.findViewById(R.id.back_btn).performClick();
        assertTrue(friend.isFinishing());

        SelfData self = open(SelfData.class, new Intent());
        self.findViewById(R.id.selfdata_userinfo_qr_layout).performClick();
        QrCodeGen card = open(QrCodeGen.class, shadowOf(self).getNextStartedActivity());
        shownForward(card, R.string.long_click_items_save);
        assertTrue(bounds(card.findViewById(R.id.navibar_layout))[3] <= bounds(card.findViewById(R.id.qr_code_gen_image))[1]);
        card.findViewById(R.id.back_btn).performClick();
        assertTrue(card.isFinishing());

        self.findViewById(R.id.selfdata_userinfo_sign_layout).performClick();
        final PersonalDataEdit sign = open(PersonalDataEdit.class, shadowOf(self).getNextStartedActivity());
        ((EditText) sign.findViewById(R.id.personal_data_edit_body_edit)).setText("on the road");
        shownForward(sign, R.string.long_click_items_save).performClick();
        assertTrue(CoreHost.runUntil(sign::isFinishing));
        assertEquals("on the road", AccountUtil.getInstance().getNowUser().personalComment);
    }

    /**
     * The sign-in form names the other way to sign in from the start, and a tap switches
     * to it; the country list under it fills the screen below its filter, its letters a strip at
     * the right.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void theSignInFormAndTheCountryListShowTheirControls() throws Exception {
        Application app = CoreHost.start();
        Field instance = EapComponentFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AuthServerStandIn server = new AuthServerStandIn().start();
        System.setProperty("eap.base.url", server.getBaseUrl());
        try {
            Login login = open(Login.class, new Intent());
            login.findViewById(R.id.login_hi_account).performClick();
            assertTrue(CoreHost.runUntil(() -> login.findViewById(R.id.reverse_login_type) != null));
            assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(login));
            TextView reverse = (TextView) login.findViewById(R.id.reverse_login_type);
            assertEquals(login.getString(R.string.sapi_reverse_to_email_channal), reverse.getText().toString());

            login.findViewById(R.id.international_switch).performClick();
            CountrySelectActivity countries = open(CountrySelectActivity.class, StartScreens.nextStartedActivity(app));
            ListView list = (ListView) countries.findViewById(R.id.country_lvcountry);
            assertTrue(CoreHost.runUntil(() -> list.getAdapter() != null && list.getChildCount() == 3));
            View filter = countries.findViewById(R.id.filter_edit);
            View letters = countries.findViewById(R.id.sidrbar);
            assertTrue(onScreen(filter) && onScreen(list) && onScreen(letters));
            // the list fills the screen below the filter, the letters a narrow strip at its right
            assertTrue(bounds(filter)[3] <= bounds(list)[1]);
            assertEquals(bounds(countries.findViewById(android.R.id.content))[3], bounds(list)[3]);
            assertTrue(letters.getWidth() < list.getWidth() / 5 && bounds(letters)[2] == bounds(list)[2]);
            assertTrue(((TextView) countries.findViewById(R.id.title)).getText().length() > 0);

            reverse.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(login.getString(R.string.sapi_reverse_to_phone_channal), reverse.getText().toString());
        } finally {
            System.clearProperty("eap.base.url");
            server.stop();
        }
    }

    /**
     * A web page's menu button with its word; a web app's menu button hidden until the
     * page sets a menu, then shown with it; the beep gesture switch says what it turns on; the web
     * apps' debug screen shows its environment button with its word, and a tap opens the switch.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void webPagesAndTheBeepSwitchShowTheirWords() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7103L);
        shownForward(open(CommonWebView.class, new Intent().putExtra(CommonWebView.COMMON_WEBVIEW_INTENT_URL, "http://127.0.0.1/page.html")),
                R.string.more);

        // a web app of a local package (type 2) gets no default menu
        HiAppActivity_ page = open(HiAppActivity_.class, new Intent().putExtra(HiAppActivity_.HI_APP_URL_EXTRA, "http://127.0.0.1/app/index.html")
                .putExtra(HiAppActivity_.HI_APP_TITLE_EXTRA, "App").putExtra(HiAppActivity_.HI_APP_TYPE_EXTRA, 2));
        Button menu = (Button) page.findViewById(R.id.forward_btn);
        assertFalse(menu.isShown());
        page.setButtonMenu("Share", "share");
        assertTrue(menu.isShown() && menu.hasOnClickListeners());
        assertEquals("Share", menu.getText().toString());
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(page));

        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        BeepGestureActivity beep = open(BeepGestureActivity.class, new Intent());
        TextView gesture = (TextView) beep.findViewById(R.id.beep_gesture_switch);
        assertEquals(beep.getString(R.string.security_beep), gesture.getText().toString());
        assertTrue(onScreen(gesture));

        shownForward(open(HiAppDebugActivity_.class, new Intent()), R.string.hi_app_debug_env).performClick();
        AlertDialog environments = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(environments != null && environments.isShowing());
        assertEquals(3, environments.getListView().getCount()); // online, RD, QA
    }

    /**
     * The title bars that drew Back with nothing listening to it close their screen when
     * Back is tapped, as the phone's Back key does.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void eachTitleBarsBackClosesItsScreen() throws Exception {
        Application app = CoreHost.start();
        SignedInUser.signIn(7801L);
        shadowOf(app).grantPermissions(PermissionGroups.storagePermissions);
        FShareFile file = new FShareFile();
        file.fileName = "plan.docx";
        file.status = FILE_STATUS.FINISHED;
        FShareActivity.setFShareFile(file);
        List<Class<? extends Activity>> screens = Arrays.asList(AddPhoneContactActivity.class, ElectronicCardActivity.class,
                GroupAssistantActivity.class, MeetingDetailActivity.class, MembersRoamMsgActivity.class, NotesDirActivity.class,
                PictureWallActivity.class, CustomExpression.class, FriendDataNotStranger.class, FShareActivity.class,
                HiAppDebugActivity_.class, LoginUN.class, LuckyMoneySend.class, PhoneContactDetail.class,
                PublicAccountDetail.class, PublicAccountActivity.class, QrScanDisplay.class, SendValidateMsg.class,
                SendGroupValidateMsg.class);
        for (Class<? extends Activity> screen : screens) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().visible();
            opened.add(controller);
            Activity shown = controller.get();
            View back = shown.findViewById(R.id.back_btn);
            assertTrue(screen.getSimpleName(), back.isShown() && onScreen(back) && !shown.isFinishing());
            back.performClick();
            assertTrue(screen.getSimpleName(), shown.isFinishing());
        }
    }

    /** The title bar's right-hand button of the screen: shown, on screen, with the word it is given. */
    private static Button shownForward(Activity screen, int word) {
        Button forward = (Button) screen.findViewById(R.id.navibar_layout).findViewById(R.id.forward_btn);
        assertTrue(screen.getClass().getSimpleName(), forward.isShown() && onScreen(forward));
        assertEquals(screen.getString(word), forward.getText().toString());
        return forward;
    }

    /** left, top, right and bottom of the view on the screen. */
    private static int[] bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[]{at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()};
    }

    /** The view has a size and lies within the phone's screen. */
    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return view.getHeight() > 0 && at[1] >= 0
                && at[1] + view.getHeight() <= view.getResources().getDisplayMetrics().heightPixels;
    }
}
