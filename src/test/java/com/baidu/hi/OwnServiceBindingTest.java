package com.baidu.hi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.net.NetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class OwnServiceBindingTest {

    /**
     * While Robolectric sets a test up, before the test's application exists, a thread of an
     * earlier test's app that still runs binds the core service: the bind is refused, so nothing
     * connects the app to a core that this test's host never gave, and the host starts.
     */
    @Test
    public void aBindMadeBeforeTheAppExistsIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetManager.getInstance().unbindCoreService();
        // the set-up's state before it makes the application: none, and nothing to make one
        Field making = RuntimeEnvironment.class.getDeclaredField("applicationSupplier");
        making.setAccessible(true);
        Object supplier = making.get(null);
        making.set(null, null);
        RuntimeEnvironment.application = null;
        try {
            Thread earlier = new Thread(() -> NetManager.getInstance().bindCoreService());
            earlier.start();
            earlier.join();
        } finally {
            RuntimeEnvironment.application = app;
            making.set(null, supplier);
        }

        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        CoreHost.start();
    }
}
