/*
 * Tests NotificationBar.show against a LinearLayout holding views with the text and right ids.
 * With the flag false the second resource becomes the right view's text; with it true that
 * resource is shown as a left compound drawable and the right text stays empty. A text resource of
 * 0 leaves the text view as it was, and taps on the right view reach the listener's onRightClick,
 * counted in a field.
 */
package com.baidu.hi.common.chat.viewstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBarTest {

    /**
     * JUnit builds a new test instance per test, so this count starts at 0 in each.
     */
    private int rightClicks;

    /**
     * Places both views under a fresh layout with the ids NotificationBar looks up; the layout
     * itself gets no id.
     */
    private LinearLayout rootWith(TextView text, TextView right) {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        text.setId(R.id.notification_text);
        right.setId(R.id.notification_right);
        root.addView(text);
        root.addView(right);
        return root;
    }

    private final NotificationListener listener = new NotificationListener() {
        @Override
        public void onTextClick() {
        }

        @Override
        public void onRightClick() {
            rightClicks++;
        }
    };

    @Test
    public void showsTheNoticeAndRoutesTapsOnTheRightViewToTheLatestListener() {
        Context context = RuntimeEnvironment.getApplication();
        TextView text = new TextView(context);
        TextView right = new TextView(context);
        NotificationBar bar = new NotificationBar();

        bar.show(rootWith(text, right), R.string.app_name, R.string.accept_group_msg, false, listener);

        assertEquals(context.getString(R.string.app_name), text.getText().toString());
        assertEquals(context.getString(R.string.accept_group_msg), right.getText().toString());
        right.performClick();
        assertEquals(1, rightClicks);
        // Without a stub the bar is the views' parent: it is shown, and hidden again on dismiss.
        assertTrue(bar.isVisible());
        bar.dismiss();
        assertFalse(bar.isVisible());
    }

    @Test
    public void anIconReplacesTheRightTextAndAZeroResourceKeepsTheCurrentText() {
        Context context = RuntimeEnvironment.getApplication();
        TextView text = new TextView(context);
        TextView right = new TextView(context);
        text.setText("kept");
        NotificationBar bar = new NotificationBar();

        // Text resource 0 with the flag true: the text set beforehand must survive, and the second
        // resource is treated as an icon.
        bar.show(rootWith(text, right), 0, R.drawable.chat_top_msg_tips_selector, true, listener);

        assertEquals("kept", text.getText().toString());
        assertEquals("", right.getText().toString());
        // Compound drawables come as left, top, right, bottom; index 0 set and index 2 null means
        // the icon sits on the left only.
        assertTrue(right.getCompoundDrawables()[0] != null);
        assertNull(right.getCompoundDrawables()[2]);
    }
}
