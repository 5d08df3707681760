/*
 * Draws a MyTextView with text set in code and checks the minimum height it is left with.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTextViewTest {

    @Test
    public void textSetInCodeIsDrawnOnOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty attribute set leaves the text size at its default.
        MyTextView view = new MyTextView(activity, Robolectric.buildAttributeSet().build());
        view.setText("hello");

        // The minimum height is checked only after a draw pass, so drawing is expected to be what
        // sets it.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        // One line of the default 15 px text plus 5 px.
        assertEquals(20, view.getMinHeight());
    }
}
