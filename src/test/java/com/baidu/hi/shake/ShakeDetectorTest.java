package com.baidu.hi.shake;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private int shakes;

    /** A strong change of acceleration is a shake; small changes and readings too close together are not. */
    @Test
    public void reportsStrongMovesAsShakes() {
        ShakeDetector detector = new ShakeDetector(RuntimeEnvironment.getApplication());
        detector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                shakes++;
            }
        });

        detector.onAcceleration(1000L, 0f, 0f, 9.8f);
        detector.onAcceleration(1100L, 1f, 1f, 9.8f);
        assertEquals(0, shakes);

        detector.onAcceleration(1200L, 20f, 15f, 0f);
        assertEquals(1, shakes);

        // Too soon after the last reading: skipped.
        detector.onAcceleration(1210L, -20f, -15f, 20f);
        assertEquals(1, shakes);

        detector.stop();
        // After stop the next reading only starts a new comparison.
        detector.onAcceleration(2000L, 30f, 30f, 30f);
        assertEquals(1, shakes);
    }
}
