package com.baidu.hi.activities.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewTouchTest {

    private ImageViewTouch view;

    @Before
    public void setUp() {
        view = new ImageViewTouch(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
    }

    /** A preview image is fitted to the view and then zoomed within its limits. */
    @Test
    public void fitsTheImageAndZoomsWithinItsLimits() {
        view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), null, 1f, 4f);

        RectF fitted = new RectF(view.getBitmapRect());
        assertEquals(400f, fitted.width(), 0.01f);
        assertEquals(200f, fitted.height(), 0.01f);
        assertEquals(100f, fitted.top, 0.01f);

        view.zoomTo(10f);
        assertEquals(4f, view.getScale(), 0.001f);
        view.zoomTo(0.2f);
        assertEquals(1f, view.getScale(), 0.001f);

        view.zoomTo(3f);
        view.setScaleRange(1f, 2f);
        assertEquals(2f, view.getScale(), 0.001f);
    }

    /** Only a zoomed image that still has hidden parts keeps a horizontal drag from the pager. */
    @Test
    public void aZoomedImageTakesTheDragOnlyWhereItCanMove() {
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), null, 1f, 4f);
        assertFalse(view.canScroll(10));
        assertFalse(view.canScroll(-10));

        view.zoomTo(2f);
        // Zoomed about the centre: both edges are hidden.
        assertTrue(view.canScroll(10));
        assertTrue(view.canScroll(-10));

        view.panBy(10000f, 0f);
        // At the left edge now: only the right part can come into view.
        assertFalse(view.canScroll(10));
        assertTrue(view.canScroll(-10));
    }

    /** A double tap doubles the zoom up to the maximum, and from the maximum goes back to 1. */
    @Test
    public void doubleTapStepsUpToTheMaximumAndBack() {
        assertEquals(2f, ImageViewTouch.onDoubleTapPost(1f, 4f), 0.001f);
        assertEquals(4f, ImageViewTouch.onDoubleTapPost(2f, 4f), 0.001f);
        assertEquals(4f, ImageViewTouch.onDoubleTapPost(3f, 4f), 0.001f);
        assertEquals(1f, ImageViewTouch.onDoubleTapPost(4f, 4f), 0.001f);
    }
}
