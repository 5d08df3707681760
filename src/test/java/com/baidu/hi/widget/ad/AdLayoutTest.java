package com.baidu.hi.widget.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.SplashConfEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdLayoutTest {

    /** The splash's onAdClosed calls, counted. */
    private final int[] closed = {0};
    private final AdListener listener = new AdListener() {
        @Override
        public void openLink(@NonNull String url) {
        }

        @Override
        public void onAdClosed() {
            closed[0]++;
        }
    };

    /** An image ad whose file is no image. */
    private static SplashConfEntity undecodableImageAd() throws Exception {
        File file = File.createTempFile("splash", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("not an image".getBytes("UTF-8"));
        out.close();
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SplashConfEntity entity = new SplashConfEntity();
        entity.type = 1;
        entity.suffix = "jpg";
        entity.filepath = file.getPath();
        return entity;
    }

    /** An image ad whose file does not decode is not shown, and the splash is told once to move on. */
    @Test
    public void anUndecodableImageAdIsNotShownAndClosesOnce() throws Exception {
        SplashConfEntity entity = undecodableImageAd();

        AdLayout layout = new AdLayout(RuntimeEnvironment.getApplication());
        layout.showAdView(entity, listener);

        assertFalse(layout.showAd());
        assertEquals(1, closed[0]);
    }

    /** With the splash's countdown in the layout, an ad that isn't shown closes the splash once, not again when the countdown would end. */
    @Test
    public void anAdNotShownClosesOnceWithACountdownInTheLayout() throws Exception {
        SplashConfEntity entity = undecodableImageAd();
        entity.category = SplashConfEntity.createCategory(1, 3, 0);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(R.layout.logo);
        AdLayout layout = (AdLayout) screen.findViewById(R.id.adview);
        layout.showAdView(entity, listener);

        assertFalse(layout.showAd());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, closed[0]);
    }
}
