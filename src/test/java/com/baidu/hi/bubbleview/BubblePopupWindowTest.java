/*
 * Shows a bubble popup against a 100 by 40 anchor, first above it and then below it, and checks
 * which way the arrow points each time. The same BubbleFrameLayout is passed as both the popup's
 * content and its bubble, so the arrow direction is read from the view that is shown.
 */
package com.baidu.hi.bubbleview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubblePopupWindowTest {

    @Test
    public void bubblePointsItsArrowAtTheAnchorOnTheChosenSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 40));
        activity.setContentView(root);
        // Running the main looper's queue lets the content view be attached and laid out before
        // the popup is placed against the anchor.
        shadowOf(Looper.getMainLooper()).idle();

        BubbleFrameLayout bubble = new BubbleFrameLayout(activity);
        bubble.addView(new TextView(activity));
        BubblePopupWindow popup = new BubblePopupWindow(bubble, bubble);
        popup.setPadding(18);

        popup.showArrowTo(anchor, new RelativePos(RelativePos.CENTER_HORIZONTAL, RelativePos.ABOVE), 0, 6);
        assertTrue(popup.isShowing());
        assertEquals(BubbleFrameLayout.ArrowDirection.Down, bubble.getArrowDirection());

        // Showing the popup again, below the anchor, flips the arrow to point up and gives the
        // bubble room on top.
        popup.showArrowTo(anchor, new RelativePos(RelativePos.CENTER_HORIZONTAL, RelativePos.BELOW), 0, 6);
        assertEquals(BubbleFrameLayout.ArrowDirection.Up, bubble.getArrowDirection());
        assertTrue(bubble.getPaddingTop() > 0);

        popup.dismiss();
    }
}
