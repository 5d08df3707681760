package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Issue 64: the screens of area 1 laid out as a phone lays them out show each control the code
 * listens to with a word or a shape, on screen or in reach by scrolling.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAreaOneTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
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

    /** The view has a size and lies within the phone's screen. */
    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return view.getHeight() > 0 && at[1] >= 0
                && at[1] + view.getHeight() <= view.getResources().getDisplayMetrics().heightPixels;
    }
}
