/*
 * Robolectric tests that drive the main screen after a user is signed in before each test. They
 * cover the four tabs and how a tab click changes the pager, the buttons and the title views,
 * which screen each entry starts, and where the contact tab puts its head view as the account's
 * company fields change. Each test builds MainActivity through setup, clicks views, lets the core
 * run with CoreHost.runUntil, and then reads the views, the pager and the shadow application's
 * queue of started activities.
 */
package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Message;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so every test starts with the core running and a user signed in, and
     * MainActivity is built afterwards against that account.
     */
    @Before
    public void signIn() throws Exception {
        CoreHost.start();
        CoreHost.signIn("13800138001");
    }

    @Test
    public void theMainScreenShowsItsFourTabsAndATapSwitchesTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so the call runs the core for the whole span runUntil allows,
        // letting queued work finish before the views are read.
        CoreHost.runUntil(() -> false);
        MainActivityViewPager pager = (MainActivityViewPager) main.findViewById(R.id.main_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(MainActivity.TAB_CONVERSATION, main.getCurrentTab());
        assertTrue(main.findViewById(R.id.fragment_conversation).isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_title_add).getVisibility());

        main.findViewById(R.id.fragment_contact).performClick();
        assertEquals(MainActivity.TAB_CONTACT, main.getCurrentTab());
        assertEquals(MainActivity.TAB_CONTACT, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.fragment_contact).isSelected());
        assertFalse(main.findViewById(R.id.fragment_conversation).isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tips_main_contact_left).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_title_add).getVisibility());

        main.findViewById(R.id.fragment_person).performClick();
        assertEquals(MainActivity.TAB_PERSON, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tips_main_mine).getVisibility());
        // each tab's fragment is in place
        assertTrue(main.getTabFragment(MainActivity.TAB_PERSON).isAdded());
        // The app tab was never clicked in this test, yet the assertion expects its fragment to be
        // added.
        assertTrue(main.getTabFragment(MainActivity.TAB_APP).isAdded());
    }

    @Test
    public void theEntriesOfTheTabsOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The conversation tab's add button: the menu of new chat, add contact, scan, to-do, note.
        main.findViewById(R.id.main_title_add).performClick();
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow();
        android.widget.ListView items = (android.widget.ListView) menu.getContentView();
        // The popup list must hold one row per string in main_menu_strs, so its count follows that
        // resource array.
        assertEquals(main.getResources().getStringArray(R.array.main_menu_strs).length, items.getAdapter().getCount());
        // Row 1 is the add contact entry in the menu order above; it is clicked with its own row
        // view, position 1 and id 1.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        // getNextStartedActivity takes the next started intent off the shadow's queue, so each
        // check here sees only the start that its own click caused.
        assertEquals("com.baidu.hi.activities.AddFriendOrGroup",
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.fragment_contact).performClick();
        CoreHost.runUntil(() -> false);
        View contacts = main.getTabFragment(MainActivity.TAB_CONTACT).getView();
        // Each pair is a view id name in the contact tab's layout and the activity class that
        // clicking that view must start.
        String[][] entries = {
                {"friend_enter", "com.baidu.hi.activities.FriendActivity"},
                {"group_enter", "com.baidu.hi.activities.GroupActivity"},
                {"topic_enter", "com.baidu.hi.activities.TopicActivity"},
                {"public_enter", "com.baidu.hi.activities.PublicAccountActivity"}};
        for (String[] entry : entries) {
            contacts.findViewById(main.getResources().getIdentifier(entry[0], "id", main.getPackageName())).performClick();
            assertEquals(entry[1], org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        main.findViewById(R.id.fragment_person).performClick();
        CoreHost.runUntil(() -> false);
        main.getTabFragment(MainActivity.TAB_PERSON).getView().findViewById(R.id.setting_rl).performClick();
        assertEquals("com.baidu.hi.activities.Setting",
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The contact tab's head moves to the employee list when the account joins a company, and back when it leaves. */
    @Test
    public void theContactTabsHeadFollowsTheAccountIntoAndOutOfACompany() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fragment_contact).performClick();
        CoreHost.runUntil(() -> false);
        ContactFragment contacts = (ContactFragment) main.getTabFragment(MainActivity.TAB_CONTACT);
        // The head is the list's first child at this point; the test keeps the view itself so it
        // can follow it from one parent to the other.
        View head = contacts.mContactListView.getChildAt(0);
        UserAccount me = AccountUtil.getInstance().getNowUser();

        me.setCorpId(1);
        me.setCorpAuthed(true);
        me.setBeepAuthed(true);
        // Message 26 is handed straight to the fragment's handler, and the test relies on it
        // making the fragment place the head again from the account's current fields.
        contacts.handleMessage(Message.obtain(null, 26));
        CoreHost.runUntil(() -> false);
        assertSame(contacts.recentContactList, head.getParent());
        // indexOfChild gives -1 for a view that is not a child, so the head sits in only one of
        // the two parents.
        assertEquals(-1, contacts.mContactListView.indexOfChild(head));

        // Only the corp id goes back to 0 while both auth flags stay true, and that alone must
        // send the head back to the contact list.
        me.setCorpId(0);
        contacts.handleMessage(Message.obtain(null, 26));
        CoreHost.runUntil(() -> false);
        assertSame(contacts.mContactListView, head.getParent());
        assertEquals(-1, contacts.recentContactList.indexOfChild(head));
    }
}
