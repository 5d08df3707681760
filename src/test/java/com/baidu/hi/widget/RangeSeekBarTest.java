/*
 * Checks that RangeSeekBar holds a value set above its range at 100, and that a touch moves the
 * thumb which then settles on the nearest of six marks, with the listener told both steps.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    @Test
    public void releasedThumbRestsOnTheNearestMark() {
        RangeSeekBar bar = new RangeSeekBar(RuntimeEnvironment.getApplication());
        // Six sizes and six colours, one for each mark.
        bar.setTextSize(new int[] {14, 16, 18, 20, 22, 24});
        bar.setTextColor(new String[] {"#3c3d3e", "#9c9d9e", "#3c3d3e", "#3c3d3e", "#3c3d3e", "#3c3d3e"});
        android.widget.FrameLayout parent = new android.widget.FrameLayout(RuntimeEnvironment.getApplication());
        // The bar is given a parent before it is laid out.
        parent.addView(bar);
        // 520 px wide, which puts the line between 10 and 510 px.
        bar.layout(0, 0, 520, 60);
        final List<String> changes = new ArrayList<>();
        bar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar rangeSeekBar, float min, float max, boolean thumb) {
                // The flag is recorded next to the minimum, cut to an int, so each call can be
                // told apart.
                changes.add((int) min + ":" + thumb);
            }
        });

        bar.setValue(200);
        // 200 lies above the top of the range, so the value is expected to stay at 100.
        assertEquals(100f, bar.getValue(), 0.001f);

        // The line runs from the thumb radius (10 px) to 510 px: x 180 is 34 of 100.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 180, 30, 0));
        // The release moves the thumb from 34 to 40: with six marks across 0 to 100 they sit every
        // 20, and 34 is 6 from 40 but 14 from 20.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 180, 30, 0));

        assertEquals(40f, bar.getValue(), 0.001f);
        // The touch is reported with the flag true; the settle on the mark is reported with it
        // false.
        assertEquals("[34:true, 40:false]", changes.toString());
    }
}
