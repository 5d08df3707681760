/*
 * Builds an attribute set for the round text view styleable and hands it to `RoundTextViewHelper`
 * along with a plain TextView. After `refresh`, it checks the bold and italic flags the helper
 * read. It also checks that the view now has a state-list background. Finally, it checks that only
 * the pressed state took the pressed text colour while the default colour stayed black.
 */
package com.baidu.hi.file.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.baidu.hi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundTextViewHelperTest {

    /** The helper reads the RoundTextView styleable by index: bold is 7, ripple 8, italic 9, pressed text colour 13. */
    @Test
    public void readsItsXmlAttributesAndColoursThePressedState() {
        Context context = RuntimeEnvironment.getApplication();
        // Italic is left out of the set, so `getItalic` must report its default of false.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rtv_background_color, "#FFFFFF")
                .addAttribute(R.attr.rtv_background_pressed_color, "#CCCCCC")
                .addAttribute(R.attr.rtv_text_bold, "true")
                .addAttribute(R.attr.rtv_ripple_enabled, "false")
                .addAttribute(R.attr.rtv_text_pressed_color, "#FF0000")
                .build();
        TextView view = new TextView(context);
        // Black is set before the helper runs, so the helper must keep it as the unpressed colour.
        view.setTextColor(Color.BLACK);

        RoundTextViewHelper helper = new RoundTextViewHelper(view, context, attrs);
        // The background and text colours are only applied by `refresh`; building the helper alone
        // is not what the assertions check.
        helper.refresh();

        assertTrue(helper.getBold());
        assertFalse(helper.getItalic());
        assertTrue(view.getBackground() instanceof StateListDrawable);
        // Black is only the fallback if no colour is defined for the pressed state; getting red
        // proves the pressed colour was added.
        assertEquals(Color.RED, view.getTextColors()
                .getColorForState(new int[] {android.R.attr.state_pressed}, Color.BLACK));
        assertEquals(Color.BLACK, view.getTextColors().getDefaultColor());
    }
}
