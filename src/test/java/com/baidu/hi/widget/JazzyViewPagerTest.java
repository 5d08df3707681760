/*
 * Drives ScrollOverViewPager.animatePage on one registered page and checks the page's scale with
 * no effect set and then with the ZoomIn effect.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JazzyViewPagerTest {

    @Test
    public void zoomInShrinksPagesAsTheyLeaveTheCentre() {
        Context context = RuntimeEnvironment.getApplication();
        ScrollOverViewPager pager = new ScrollOverViewPager(context);
        View page = new View(context);
        // The page is registered at position 3, and getPageView(3) must return that same object.
        pager.addPageView(page, 3);
        assertEquals(page, pager.getPageView(3));

        // With no effect chosen yet, animating is expected to leave the scale at 1.
        pager.animatePage(page, 0.5f);
        assertEquals(1f, page.getScaleX(), 0.001f);

        pager.setTransitionEffect(JazzyViewPager.TransitionEffect.ZoomIn);
        pager.animatePage(page, 0.5f);
        // The expected values all fit a scale of 1 minus half the absolute offset: 0.5 gives 0.75,
        // -1 gives 0.5 and 0 gives 1.
        assertEquals(0.75f, page.getScaleX(), 0.001f);
        pager.animatePage(page, -1f);
        // The negative offset is checked on Y, so the shrink is expected for pages on either side
        // and on the vertical axis too.
        assertEquals(0.5f, page.getScaleY(), 0.001f);
        pager.animatePage(page, 0f);
        assertEquals(1f, page.getScaleX(), 0.001f);
    }
}
