package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.FontScaleManager;
import com.baidu.hi.widget.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontSizeActivityTest {

    /** The chat font size picked on the bar is stored and the preview bubbles take it at once; the screen opens with the stored size. */
    @Test
    public void aPickedFontSizeIsStoredAndPreviewed() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6901L);
        FontSizeActivity screen = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        TextView preview = (TextView) screen.findViewById(R.id.chat_item_right_text_content);
        assertEquals(screen.getString(R.string.preview_font_size), preview.getText().toString());
        assertEquals(1, FontScaleManager.getCurrentScaleIndex(screen));

        // the bar reports where its thumb was let go: the third step
        RangeSeekBar bar = (RangeSeekBar) screen.findViewById(R.id.range_seekbar);
        screen.onRangeChanged(bar, 40f, 40f, false);

        assertEquals(2, FontScaleManager.getCurrentScaleIndex(screen));
        float expected = (16 + FontScaleManager.FONT_SCALES[2]) * screen.getResources().getDisplayMetrics().density;
        assertEquals(expected, preview.getTextSize(), 0.01f);

        FontSizeActivity again = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        assertEquals(expected, ((TextView) again.findViewById(R.id.chat_item_right_text_content)).getTextSize(), 0.01f);
    }
}
