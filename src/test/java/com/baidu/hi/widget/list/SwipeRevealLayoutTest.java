/*
 * Drives SwipeRevealLayout with hand-made touch events and checks what its listener is told and
 * where its two children end up. The layout is measured and laid out at 300x50 before any touch,
 * with a back view 80 wide and a main view 300 wide. A leftward drag must report open=true and a
 * rightward drag open=false. The listener here applies each reported state itself through
 * setRevealed, so the translation checks depend on that call.
 */
package com.baidu.hi.widget.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeRevealLayoutTest {

    @Test
    public void dragLeftAsksTheListenerAndOpeningMovesTheBackViewIn() {
        Context context = RuntimeEnvironment.getApplication();
        final SwipeRevealLayout layout = new SwipeRevealLayout(context);
        View back = new View(context);
        View main = new View(context);
        layout.addView(back, new FrameLayout.LayoutParams(80, 50));
        layout.addView(main, new FrameLayout.LayoutParams(300, 50));
        // Measure and layout have to run before the touches, because back's starting left of 300
        // and the later offsets come from this pass.
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 50);
        // the back view waits past the right edge
        assertEquals(300, back.getLeft());

        final List<Boolean> actions = new ArrayList<>();
        layout.setOnAction(new SwipeRevealLayout.OnActionListener() {
            @Override
            public void onAction(boolean open) {
                actions.add(open);
                // The assertions below are read right after the touch events, with no clock
                // advanced, so they see only what this call leaves behind.
                layout.setRevealed(open, false);
            }
        });

        // The drag runs from x=250 to x=190, 60 px to the left, which is less than the back view's
        // 80 px width, and it still counts as an open.
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 20, 0));
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 190, 20, 0));
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 190, 20, 0));

        assertEquals("[true]", actions.toString());
        assertTrue(layout.isOpen());
        // Opening moves main by the back view's full width, 0 - 80 = -80. The back view then shows
        // at 300 - 80 = 220.
        assertEquals(-80f, main.getTranslationX(), 0.001f);
        assertEquals(220f, back.getLeft() + back.getTranslationX(), 0.001f);

        // The second drag runs 50 px to the right, from 100 to 150. It reports false, and the
        // listener's close brings main back to 0.
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 20, 0));
        layout.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 20, 0));

        assertEquals("[true, false]", actions.toString());
        assertEquals(0f, main.getTranslationX(), 0.001f);
    }
}
