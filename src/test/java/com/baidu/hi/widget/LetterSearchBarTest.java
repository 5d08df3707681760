/*
 * Feeds touch events to LetterSearchBar and SideBar at known heights and checks which letters
 * their listeners hear. For LetterSearchBar it also checks the pop-up TextView, which shows the
 * letter while the finger is down and is hidden on release.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.widget.sortlistview.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LetterSearchBarTest {

    /**
     * All events use time 0 and x 5, inside the 20 px wide bar; only the action and the y position
     * change.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
    }

    @Test
    public void touchedLetterIsReportedAndShownWhileTheFingerIsDown() {
        Context context = RuntimeEnvironment.getApplication();
        LetterSearchBar bar = new LetterSearchBar(context);
        // The layout gives the bar its 290 px height; the y values below are chosen against that
        // height.
        bar.layout(0, 0, 20, 290);
        TextView dialog = new TextView(context);
        bar.setTextView(dialog);
        final List<String> letters = new ArrayList<>();
        bar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnLetterSearchListener() {
            @Override
            public void onLetterSelected(String letter, int index) {
                // The letter and its index are joined, so "A2" means letter A at index 2.
                letters.add(letter + index);
            }
        });

        // 29 entries in 290 px: 10 px each; y 25 is the third entry, "A".
        touch(bar, MotionEvent.ACTION_DOWN, 25);
        assertEquals("A", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // y 27 is still in the third entry (27 / 10 = 2), so no second report is expected.
        touch(bar, MotionEvent.ACTION_MOVE, 27);
        // y 5 is in the first entry, expected to be reported as "↑" at index 0.
        touch(bar, MotionEvent.ACTION_MOVE, 5);
        // y 5000 is far past the bottom; the expected "#28" shows it is held at the last of the 29
        // entries.
        touch(bar, MotionEvent.ACTION_MOVE, 5000);
        // Releasing at the same place adds no report and is expected to hide the pop-up.
        touch(bar, MotionEvent.ACTION_UP, 5000);

        assertEquals("[A2, ↑0, #28]", letters.toString());
        assertEquals(View.INVISIBLE, dialog.getVisibility());
    }

    @Test
    public void sideBarIndexesFromA() {
        SideBar sideBar = new SideBar(RuntimeEnvironment.getApplication());
        // y 1 falls in the first entry of the 270 px height and y 265 in its last 5 px, where "#"
        // is expected.
        sideBar.layout(0, 0, 20, 270);
        final List<String> letters = new ArrayList<>();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                letters.add(letter);
            }
        });

        touch(sideBar, MotionEvent.ACTION_DOWN, 1);
        touch(sideBar, MotionEvent.ACTION_MOVE, 265);

        assertEquals("[A, #]", letters.toString());
    }
}
