/*
 * Tests how a panel inside KPSwitchRootLinearLayout reacts to the soft keyboard. setUp puts a
 * hidden panel 300 pixels high into a vertical root and measures the root at 600 by 1000. Later
 * measureRoot calls with a different height make the root treat the change as the keyboard
 * appearing or leaving. The tests then check the panel's visibility and the height it takes from
 * the keyboard.
 */
package com.baidu.hi.kpswitch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KPSwitchPanelLinearLayoutTest {

    private KPSwitchRootLinearLayout root;
    private KPSwitchPanelLinearLayout panel;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        root = new KPSwitchRootLinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        panel = new KPSwitchPanelLinearLayout(context);
        panel.setVisibility(View.GONE);
        root.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        // Measured at 1000 first, so the tests' later heights differ from it: 700 is 300 less and
        // 1300 is 300 more.
        measureRoot(1000);
    }

    private void measureRoot(int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void panelAskedForWhileTheKeyboardShowsComesWhenTheKeyboardLeaves() {
        panel.setKeyboardShowing(true);
        panel.setVisibility(View.VISIBLE);
        // While the keyboard shows, the request to show is held back and the panel stays GONE.
        assertEquals(View.GONE, panel.getVisibility());

        panel.setKeyboardShowing(false);
        // Growing the root by 300, the panel's height, counts as the keyboard leaving, and the
        // held request is then carried out.
        measureRoot(1300);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.isPanelShowing());
    }

    @Test
    public void keyboardComingUpPutsTheShownPanelAway() {
        panel.setVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Shrinking the root by 300 reads as the keyboard coming up, which hides the panel that
        // was shown.
        measureRoot(700);
        assertFalse(panel.isVisible());
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(panel.isPanelShowing());
    }

    @Test
    public void keyboardHeightSizesThePanelUnlessIgnored() {
        panel.setKeyboardHeight(420);
        // The keyboard height becomes the panel's layout height.
        assertEquals(420, panel.getLayoutParams().height);

        panel.setIgnoreRecommendHeight(true);
        panel.setKeyboardHeight(500);
        // With recommended heights ignored, a new keyboard height leaves the earlier 420 in place.
        assertEquals(420, panel.getLayoutParams().height);
    }
}
