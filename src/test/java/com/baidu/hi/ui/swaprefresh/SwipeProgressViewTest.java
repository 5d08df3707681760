/*
 * A Robolectric test that installs a SwipeProgressView in a CustomedSwipeRefreshLayout and checks
 * that it becomes the drawable of the layout's spinner image and that its running state follows
 * setRefreshing.
 */
package com.baidu.hi.ui.swaprefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeProgressViewTest {

    /** The custom spinner replaces the layout's own and turns only while the layout refreshes. */
    @Test
    public void spinnerReplacesTheLayoutsOwnAndTurnsWhileRefreshing() {
        CustomedSwipeRefreshLayout layout = new CustomedSwipeRefreshLayout(RuntimeEnvironment.getApplication());
        SwipeProgressView progress = new SwipeProgressView(RuntimeEnvironment.getApplication(), layout);
        progress.setBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        layout.setProgressView(progress);

        ImageView circle = null;
        // The loop keeps the last ImageView child it meets; if there is none, circle stays null.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ImageView) {
                circle = (ImageView) child;
            }
        }
        assertSame(progress, circle.getDrawable());
        assertFalse(progress.isRunning());

        layout.setRefreshing(true);
        assertTrue(progress.isRunning());
        progress.run();
        // One run() while refreshing moves the angle from 0 by exactly one STEP_DEGREES; the 0.001
        // delta allows for float rounding.
        assertEquals(SwipeProgressView.STEP_DEGREES, progress.getDegrees(), 0.001f);

        layout.setRefreshing(false);
        assertFalse(progress.isRunning());
        progress.run();
        // A frame that was already queued still draws, but doesn't keep it turning.
        assertFalse(progress.isRunning());
    }
}
