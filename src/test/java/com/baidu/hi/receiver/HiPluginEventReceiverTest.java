/*
 * Checks that the QR scanner's album-picker broadcast, sent within the app's package, makes the
 * receiver start the photo folder screen. After the main looper is drained, the test reads the
 * started intent from the shadow application. It checks the target class and two extras.
 */
package com.baidu.hi.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.hi.activities.album.PhotoFolders;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiPluginEventReceiverTest {

    /** The QR scanner's "pick from album" broadcast reaches the app's receiver, which opens the photo folders for one image. */
    @Test
    public void theAlbumPickerBroadcastOpensThePhotoFolders() throws Exception {
        Application app = CoreHost.start();
        Intent pick = new Intent("com.baidu.hi.qr.event.QR_ALBUM_PICKER");
        pick.setPackage(app.getPackageName());
        app.sendBroadcast(pick);
        // Idling the main looper runs the receiver before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // This returns null if the receiver started nothing, and assertNotNull catches that case.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PhotoFolders.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check instead of passing silently.
        assertEquals(1, next.getIntExtra("select_max_count", 0));
        assertEquals("CaptureActivity", next.getStringExtra("from_class_name"));
    }
}
