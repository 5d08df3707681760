package com.baidu.hi.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    /**
     * The logging environment that the application sets up when it starts (online: lines that the
     * log center keeps go through the log encryption).
     */
    @Before
    public void setUp() {
        final Context context = RuntimeEnvironment.getApplication();
        LogUtil.initHiLog(new AppEnvironment() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public BaseLogCenter.LogLevel getLogLevel() {
                return null;
            }

            @Override
            public boolean isForeground() {
                return false;
            }

            @Override
            public boolean isOnline() {
                return true;
            }

            @Override
            public String getAppStatus() {
                return "";
            }
        });
    }

    @Test
    public void aClassThatLogsAnErrorGoesOnThroughTheFileLog() throws Exception {
        // MapJsonUtils logs the parse error at error level, which the file log (HiLog) writes.
        assertTrue(MapJsonUtils.fromJson("{not json").isEmpty());
        LogUtil.w("LogUtilTest", "a warning");

        // A crash line is kept in the crash log (under external storage) as the log encryption
        // gave it back.
        LogUtil.crash("crash line 42");
        String path = LogUtil.getCrashLogPath();
        assertNotNull(path);
        File file = new File(Environment.getExternalStorageDirectory().getPath(), path);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("crash line 42"));
    }
}
