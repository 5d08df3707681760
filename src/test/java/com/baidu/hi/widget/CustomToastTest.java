/*
 * Checks that text given to a CustomToast ends up in the TextView with the id android.R.id.message
 * inside the view handed to setView.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomToastTest {

    /** A toast can be made, and its text goes to the message of the view it was given. */
    @Test
    public void aToastIsMadeAndItsTextGoesToItsViewsMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty anonymous subclass is enough here; the test uses only the constructor, setView
        // and setText.
        CustomToast toast = new CustomToast(context) {
        };
        TextView message = new TextView(context);
        // The expected text is read back from this TextView, so the assertion depends on it
        // carrying android.R.id.message, the id of the view's message.
        message.setId(android.R.id.message);
        FrameLayout view = new FrameLayout(context);
        view.addView(message);
        toast.setView(view);

        toast.setText("Font size: large");

        assertEquals("Font size: large", message.getText().toString());
    }
}
