/*
 * A Robolectric test that signs a user in, opens MainActivity's person tab and uses its status
 * menu to go invisible and then back online. After each choice it checks the status in up to three
 * places: the in-memory account, the user's database row found by imid, and the resource the
 * status icon was drawn from.
 */
package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    @Test
    public void theStatusMenuOfTheMeTabTurnsTheUserInvisibleAndOnlineAgain() throws Exception {
        CoreHost.start();
        UserAccount account = CoreHost.signIn("13800138002");
        // The activity is built after signIn so that the person tab shows that account.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fragment_person).performClick();
        CoreHost.runUntil(() -> false);
        View me = main.getTabFragment(MainActivity.TAB_PERSON).getView();
        ImageView statusIcon = (ImageView) me.findViewById(R.id.user_status_img);
        // getCreatedFromResId gives the resource the drawable was made from, so the icon is
        // checked by resource id rather than by pixels.
        assertEquals(R.drawable.iv_status_online, shadowOf(statusIcon.getDrawable()).getCreatedFromResId());

        me.findViewById(R.id.change_user_status).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        menu.getContentView().findViewById(R.id.hide_button).performClick();

        assertEquals(4, AccountUtil.getInstance().getNowUser().userStatus);
        assertEquals(4, UsersDbUtil.getInstance().getUserByImid(String.valueOf(account.imid)).userStatus);
        assertEquals(R.drawable.iv_status_invisible, shadowOf(statusIcon.getDrawable()).getCreatedFromResId());

        me.findViewById(R.id.change_user_status).performClick();
        // The menu is not fetched again; the test clicks online_button in the window it found
        // after the first opening.
        menu.getContentView().findViewById(R.id.online_button).performClick();
        assertEquals(1, UsersDbUtil.getInstance().getUserByImid(String.valueOf(account.imid)).userStatus);
        assertEquals(R.drawable.iv_status_online, shadowOf(statusIcon.getDrawable()).getCreatedFromResId());
    }
}
