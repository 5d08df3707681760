package com.baidu.hi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.hi.common.Constant;
import com.baidu.hi.jsbridge.JsBridgeConfig;
import com.baidu.hi.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HiApplicationTest {

    /**
     * The manifest's application starts on the main process: it is the app's context, has made
     * the app's folders, catches uncaught exceptions and has set up the JS bridge protocol.
     */
    @Test
    public void startsAsTheManifestApplicationOnTheMainProcess() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof HiApplication);
        assertSame(app, HiApplication.getInstance());
        assertSame(app, HiApplication.context);
        assertTrue(new File(Constant.APP_CACHE_PATH).isDirectory());
        assertTrue(new File(Constant.MULTIMEDIA_PATH + ".nomedia").isFile());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals("BdHiJs", JsBridgeConfig.getSetting().getProtocol());
        assertEquals("onBdHiJsReady", JsBridgeConfig.getSetting().getLoadReadyMethod());
    }
}
