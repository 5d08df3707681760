/*
 * Checks StackBlur.blur. On a mutable bitmap it blurs in place and returns the same object; on an
 * immutable source it returns another bitmap and leaves the source as it was; null input gives
 * null.
 */
package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackBlurTest {

    @Test
    public void aBrightDotSpreadsIntoItsNeighbours() {
        Bitmap bitmap = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(4, 4, Color.WHITE);

        // Radius 2 reaches two pixels from the white dot at (4,4), so the corner (0,0), four
        // pixels away on each axis, stays black and opaque.
        Bitmap blurred = StackBlur.blur(bitmap, 2, true);

        assertSame(bitmap, blurred);
        int centre = Color.red(blurred.getPixel(4, 4));
        int neighbour = Color.red(blurred.getPixel(5, 4));
        assertTrue(centre < 255);
        assertTrue(neighbour > 0);
        assertEquals(0, Color.red(blurred.getPixel(0, 0)));
        assertEquals(255, Color.alpha(blurred.getPixel(0, 0)));
    }

    @Test
    public void anImmutableSourceIsLeftUntouched() {
        // A bitmap created from a pixel array is immutable, so blur cannot write into it.
        Bitmap source = Bitmap.createBitmap(new int[]{Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK}, 4, 1,
                Bitmap.Config.ARGB_8888);
        Bitmap blurred = StackBlur.blur(source, 1, true);
        assertEquals(Color.WHITE, source.getPixel(0, 0));
        assertTrue(Color.red(blurred.getPixel(1, 0)) > 0);
        assertNull(StackBlur.blur(null, 1, true));
    }
}
