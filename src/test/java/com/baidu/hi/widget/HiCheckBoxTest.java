/*
 * Runs one tap on a HiCheckBox while the device reports no active network, and checks that the box
 * ends unchecked and still enabled.
 */
package com.baidu.hi.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HiCheckBoxTest {

    @Test
    public void aTapWithoutNetworkIsUndoneAndTheBoxStaysUsable() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the connectivity service report the device as offline, which
        // is the condition this test needs.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HiCheckBox box = new HiCheckBox(context);
        // A null extended listener is passed, so the tap runs with no extra listener set.
        box.setOnCheckedChangeListenerExt(null);

        long now = SystemClock.uptimeMillis();
        // A touch down comes before performClick, as it would in a real tap.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        box.performClick();

        // The click would normally check the box; with no network it is expected to be back to
        // unchecked.
        assertFalse(box.isChecked());
        assertTrue(box.isEnabled());
    }
}
