/*
 * Checks that MarqueeTextView shows text set from a string resource, reports itself focused, and
 * stops doing so once the marquee is turned off.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.hi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTextViewTest {

    @Test
    public void scrollsItsTextUntilTheMarqueeIsTurnedOff() {
        Context context = RuntimeEnvironment.getApplication();
        MarqueeTextView view = new MarqueeTextView(context);
        view.setText(R.string.app_name);

        assertEquals(context.getString(R.string.app_name), view.getText().toString());
        // The test never asks for focus, so the view is expected to report focus on its own while
        // the marquee is on.
        assertTrue(view.isFocused());
        view.setIsMarquee(false);
        assertFalse(view.isFocused());
    }
}
