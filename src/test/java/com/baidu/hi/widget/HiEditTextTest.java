/*
 * Builds two HiEditText views from layout attributes with the same limit of 6, one with text under
 * the limit and one over it. It checks the counter text, the counter colour and the cut text.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.baidu.hi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiEditTextTest {

    /** Text given by the layout is cut to the limit, and the counter shows what is left of it. */
    @Test
    public void textFromTheLayoutCountsAgainstItsLimit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "Crew" has 4 characters, so under a limit of 6 the counter is expected to show 2.
        HiEditText shortText = new HiEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Crew")
                .addAttribute(R.attr.hi_edit_limit, "6").build());
        // This text is longer than 6 characters, so it is expected to be cut to its first six,
        // "Crew t", leaving 0.
        HiEditText longText = new HiEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Crew two and three")
                .addAttribute(R.attr.hi_edit_limit, "6").build());

        // countView is read directly as a field, so it must stay visible to this package.
        assertEquals("2", shortText.countView.getText().toString());
        // The colour is checked only for the text that is under its limit.
        assertEquals(activity.getResources().getColor(R.color.sys_msg_content_bg), shortText.countView.getCurrentTextColor());
        assertEquals("Crew t", longText.getText());
        assertEquals("0", longText.countView.getText().toString());
    }
}
