/*
 * Robolectric tests of the first-start guide screen. Each test gets a fresh process with the start
 * permissions granted. It then builds the guide, moves its pager and checks what the last page's
 * controls do. setUp and tearDown wrap every test in the StartScreens process start and end calls,
 * so those two calls always come as a pair.
 */
package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // This application is the one whose started activities StartScreens.nextStartedActivity
        // reads later in the test.
        app = StartScreens.freshProcessWithPermissions();
    }

    @After
    public void tearDown() throws Exception {
        StartScreens.endProcess();
    }

    /**
     * "Start now" on the last page marks this version's guide as seen and, with nobody signed in,
     * opens the sign-in screen.
     */
    @Test
    public void startNowOpensTheLoginAndMarksTheGuideSeen() throws Exception {
        Guide guide = Robolectric.buildActivity(Guide.class).setup().get();
        // Before the click, isNotSupported reports true for the guide. The last assertion checks
        // that it reports false after Start now is handled, which is how the test sees the guide
        // marked as seen.
        assertTrue(CommonUtils.isNotSupported(guide));

        // Jumps straight to the last page. Its index is size minus one, for example 2 for three
        // pages.
        guide.viewPager.setCurrentItem(guide.views.size() - 1);
        View startNow = guide.findViewById(R.id.btn_usernow);
        assertTrue(startNow.isShown());
        startNow.performClick();

        Intent next = StartScreens.nextStartedActivity(app);
        assertNotNull(next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // The extra names the guide as the screen the sign-in was reached from.
        assertEquals("Guide", next.getStringExtra("login_from"));
        assertTrue(guide.isFinishing());
        assertTrue(!CommonUtils.isNotSupported(guide));
    }

    /** The buttons show on the last page only. */
    @Test
    public void buttonsShowOnTheLastPageOnly() {
        Guide guide = Robolectric.buildActivity(Guide.class).setup().get();
        View buttons = guide.findViewById(R.id.guide_button);
        // The pager starts on page 0, so the buttons begin invisible. INVISIBLE still keeps their
        // space in the layout, unlike GONE.
        assertEquals(View.INVISIBLE, buttons.getVisibility());

        guide.viewPager.setCurrentItem(guide.views.size() - 1);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Going back to page 0 hides them again, so the visibility follows the current page every
        // time it changes, not only the first time.
        guide.viewPager.setCurrentItem(0);
        assertEquals(View.INVISIBLE, buttons.getVisibility());
    }
}
