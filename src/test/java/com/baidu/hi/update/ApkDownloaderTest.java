/*
 * Checks that ApkDownloader.moveToFinalApk, given a finished temporary download and a target path
 * it cannot write to, reports failure in the returned entity and leaves the stored "update_sign"
 * preference as it was. The app is started through CoreHost first, so the preference store and the
 * cache directory exist.
 */
package com.baidu.hi.update;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.DownloadEntity;
import com.baidu.hi.logic.CoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    /** A downloaded update that can't be moved to its final name fails as a download (10002) and keeps the update's stored sign. */
    @Test
    public void aFailedMoveKeepsTheStoredSign() throws Exception {
        Application app = CoreHost.start();
        // A known sign is stored beforehand, so the last assertion can tell whether the failing
        // move cleared or replaced it.
        PreferenceUtil.putVersionRecordString("update_sign", "sign");
        File temp = new File(app.getCacheDir(), "TEMP.apk");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[] {1, 2, 3});
        }
        // "missing-dir" is never created, so the move target's parent directory does not exist.
        String finalFile = new File(app.getCacheDir(), "missing-dir/hi.apk").getPath();

        DownloadEntity result = ApkDownloader.moveToFinalApk(true, temp.getPath(), finalFile, "hi.apk", new DownloadEntity());

        assertEquals(10002, result.getRespStatus());
        assertEquals("sign", PreferenceUtil.getVersionRecordString("update_sign"));
    }
}
