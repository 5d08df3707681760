package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderManagerTest {

    /** A picture stored on the device loads through the app's image loader from its file uri. */
    @Test
    public void aLocalPictureLoadsFromItsFileUri() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The fill gives the PNG real pixel content, but only its dimensions are checked
        // afterwards.
        picture.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The absolute path already starts with "/", so the uri has three slashes after "file:".
        Bitmap loaded = ImageLoaderManager.getInstance().loadBitmapSync("file://" + file.getAbsolutePath());

        assertNotNull(loaded);
        assertEquals(40, loaded.getWidth());
        assertEquals(30, loaded.getHeight());
    }
}
