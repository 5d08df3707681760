package com.baidu.hi.activities;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Test host: the font metrics of a text paint, which Robolectric's legacy graphics leave at 0 (so
 * a bitmap of a text, as the input's mention and receipt spans draw, could not be made): the
 * ascent is the text size above the baseline, the descent a quarter of it below.
 */
@Implements(Paint.class)
public class ShadowTextPaint extends ShadowPaint {

    @Implementation
    protected float getFontMetrics(Paint.FontMetrics metrics) {
        float size = getTextSize();
        if (metrics != null) {
            metrics.top = -size;
            metrics.ascent = -size;
            metrics.descent = size / 4;
            metrics.bottom = size / 4;
            metrics.leading = 0;
        }
        return size * 1.25f;
    }
}
