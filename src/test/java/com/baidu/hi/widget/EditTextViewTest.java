/*
 * Builds an EditTextView from an attribute set with no attributes and checks its child count and
 * the text size of its first box.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextViewTest {

    /** A layout without a text size gives each code box text of 16 dip. */
    @Test
    public void boxesWithoutATextSizeUseSixteenDip() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set is empty, so no text size is given: that is the case under test.
        EditTextView view = new EditTextView(activity, Robolectric.buildAttributeSet().build());

        // The pixel value is cut to an int before it is compared, and the 0.5f tolerance covers
        // the rest; at a density of 1.5, for example, 16 dip is 24 px.
        float sixteenDip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        assertEquals(4, view.getChildCount());
        assertEquals(sixteenDip, ((EditText) view.getChildAt(0)).getTextSize(), 0.5f);
    }
}
