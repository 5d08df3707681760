/*
 * Checks that broadcasts from the update notification's buttons remove that notification. Each
 * test starts the app host and shows the notification by calling the class's non-public
 * constructor and its builder method through reflection. It then sends an app-scoped broadcast and
 * drains the main looper. Finally it counts active notifications through the shadow
 * NotificationManager.
 */
package com.baidu.hi.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.update.ApkDownloader;
import com.baidu.hi.update.UpdateNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class HiEventReceiverTest {

    private static void showUpdateNotification() throws Exception {
        // the update download shows its notification (the downloader does this in the app)
        Constructor<UpdateNotification> create = UpdateNotification.class.getDeclaredConstructor();
        // getDeclaredConstructor also finds non-public constructors, and setAccessible lets the
        // test call it.
        create.setAccessible(true);
        Method build = UpdateNotification.class.getDeclaredMethod("buildUpdateNotification");
        build.setAccessible(true);
        build.invoke(create.newInstance());
    }

    private static void broadcast(Application app, String action) {
        Intent intent = new Intent(action);
        // Restricting the intent to the app's package delivers it only to the app's own receivers.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so without idling the count would be read before the
        // receiver ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stop button of the update download's notification sends a broadcast that takes the notification away. */
    @Test
    public void theDownloadStopBroadcastRemovesTheUpdateNotification() throws Exception {
        Application app = CoreHost.start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        showUpdateNotification();
        // Precondition: exactly one notification is showing, so the later count of 0 shows that
        // this one was removed.
        assertEquals(1, shadowOf(manager).size());

        broadcast(app, "com.baidu.hi.notification.download.stop");

        assertEquals(0, shadowOf(manager).size());
    }

    /** After a failed download, "cancel", and "retry" with no download address known, take the notification away too. */
    @Test
    public void cancelAndARetryWithoutAddressRemoveTheNotification() throws Exception {
        Application app = CoreHost.start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null address makes "retry" take the path that removes the notification instead of
        // downloading again.
        ApkDownloader.downloadUrl = null;
        showUpdateNotification();
        broadcast(app, "com.baidu.hi.notification.download.retry");
        assertEquals(0, shadowOf(manager).size());

        // The notification is shown again because the retry broadcast has already removed the
        // first one.
        showUpdateNotification();
        broadcast(app, "com.baidu.hi.notification.download.cancel");
        assertEquals(0, shadowOf(manager).size());
    }
}
