package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.hi.utils.HostMappedService;
import com.baidu.hi.utils.UIEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The face-to-face group server is at the address the settings name (this machine); a local
 * service stands in for it through the app's host mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceToFaceCreateLogicTest {

    /** Leaving the waiting screen quits the temporary group: the server takes the user out and the screen hears so. */
    @Test
    public void quittingATemporaryGroupLeavesItOnTheServer() throws Exception {
        final List<Integer> events = new CopyOnWriteArrayList<>();
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        };
        HostMappedService server = new HostMappedService(path -> "{\"status\":200}");
        UIEvent.getInstance().registerHandler(screen);
        try {
            FaceToFaceCreateLogic.getInstance().quitTempGroup(77);

            assertTrue(CoreHost.runUntil(() -> events.contains(16393)));
            assertEquals("/f2f-group/tmp-group/77/members", server.called.get(0));
            // DELETE takes the caller out of the members; the other methods only read them.
            assertEquals("DELETE", server.methods.get(0));
        } finally {
            UIEvent.getInstance().unregisterHandler(screen);
            server.stop();
        }
    }
}
