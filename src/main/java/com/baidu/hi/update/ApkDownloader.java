/*
 * Downloads an update APK and installs it, or hands its path to the caller, only once its
 * signature has been verified. downloadApk first checks for an already downloaded file at the
 * final path. It then downloads to a fixed temp file, and its callback calls moveToFinalApk, which
 * renames the file into place, checks its signature and installs or records it. All outcomes are
 * written into one shared DownloadEntity as status codes: 200 success, 10002 file or network
 * failure, 10007 download stopped, 10008 signature rejected. verifyApkSignature compares the
 * stored "update_sign" with the file's MD5 using an RSA public key held in the code.
 */
package com.baidu.hi.update;

import android.text.TextUtils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.DownloadEntity;
import com.baidu.hi.http.FileDownloadCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.security.SignatureVerifier;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;

/**
 * DownloadApk
 *
 */
public class ApkDownloader {

    /**
     * Holds the URL from the most recent downloadApk call, overwritten on every call.
     */
    public static String downloadUrl = null;

    static void resetState() {
    }

    /**
     * 下载APK的逻辑
     */
    public static DownloadEntity downloadApk(final UpdateNotification notification, String downloadUrl, final boolean showNotification) {

        LogUtil.d("DownLoad", "AppUpdate::receiveApkData --> downloadUrl : " + downloadUrl);

        final DownloadEntity result = new DownloadEntity();
        // Connect code starts at 0, and the status is filled in by whichever branch or callback
        // finishes.
        result.setConnectCode(0);

        resetState();

        ApkDownloader.downloadUrl = downloadUrl;

        final String downloadFileName = FileUtil.getFileNameWithExtension(downloadUrl);
        // The final path is APK_DOWNLOAD_DIR plus whatever name FileUtil derives from the URL, so
        // one URL always maps to the same final file.
        final String finalFileName = Constant.APK_DOWNLOAD_DIR + downloadFileName;
        // A new download is needed when showNotification is true, when no file exists, or when the
        // existing file fails the signature check. For example, with showNotification false and a
        // present, verified file, the else branch installs it at once with status 200.
        if (showNotification || !new File(finalFileName).exists() || !verifyApkSignature(finalFileName)) {
            // The temp name is fixed, so any leftover from an earlier attempt is removed first. If
            // that deletion fails, the call returns 10002 without downloading.
            final String tempFile = Constant.APK_DOWNLOAD_DIR + "TEMP.apk";
            File tmpFile = new File(tempFile);
            if (tmpFile.exists()) {
                /* 如果存在，先删除下载临时文件 */
                boolean success = tmpFile.delete();
                if (!success) {
                    LogUtil.e("DownLoad", "Failed to delete temp apk");
                    result.setRespStatus(10002);
                    return result;
                }
            }
            HttpClientManager.getInstance().download(downloadUrl, Constant.APK_DOWNLOAD_DIR, "TEMP.apk", null, new FileDownloadCallback() {

                @Override
                public void onProgress(long downloadSize, long totalSize) {
                    // Skips unknown or zero totals, which would divide by zero, and overshoots,
                    // which would give more than 100 percent.
                    if (totalSize <= 0 || downloadSize > totalSize) {
                        return;
                    }
                    // Multiplying before dividing keeps integer precision: 3,000,000 of 12,000,000
                    // bytes gives 25.
                    int progress = (int) (100 * downloadSize / totalSize);
                    LogUtil.w("DownLoad", "AppUpdate::download --> totalSize : " + totalSize + " downloadSize : " + downloadSize
                            + " progress : " + progress);
                    // Progress reaches the notification only when showNotification is false and a
                    // notification object was passed in.
                    if (!showNotification && notification != null) {
                        notification.updateProgress(totalSize, downloadSize, progress);
                    }
                }

                @Override
                public void onFailure(int responseCode, HttpHeader[] headers, String responseString) {
                    resetState();
                    // A response code of -2 is reported as a user stop (10007); every other
                    // failure becomes 10002.
                    if (responseCode == -2) {
                        LogUtil.e("DownLoad", "AppUpdate::download stop by user!");
                        result.setRespStatus(10007);
                    } else {
                        LogUtil.e("DownLoad", "AppUpdate::download error! err code: " + responseCode + ", msg: " + responseString);
                        result.setRespStatus(10002);
                    }
                }

                @Override
                public void onMessage(String data) {

                }

                @Override
                public void onSuccess(int responseCode, HttpHeader[] headers, String data) {
                    LogUtil.d("DownLoad", "AppUpdate::receiveApkData download file name : " + tempFile);
                    // Fills the same result object that downloadApk returns.
                    moveToFinalApk(showNotification, tempFile, finalFileName, downloadFileName, result);
                }

                @Override
                public void onProxy(Proxy proxy) {

                }
            });

            if (!showNotification) {
                UpdateNotification.cancelUpdateNotification();
            }
        } else {
            LogUtil.d("DownLoad", "AppUpdate::已经下载完毕！");
            // Reuses the verified file from a previous download instead of fetching it again.
            UpdateNotification.cancelUpdateNotification();
            FileUtil.installApk(finalFileName, downloadFileName);
            result.setRespStatus(200);
        }
        return result;
    }

    /**
     * Moves the downloaded temp file to its final name, then gates installation on the signature
     * check, recording the outcome in the given result.
     */
    static DownloadEntity moveToFinalApk(boolean showNotification, String tempFile, String finalFile, String newApkName,
            DownloadEntity result) {
        File tmpFile = new File(tempFile);

        try {
            File floadFile = new File(finalFile);
            LogUtil.d("DownLoad", "AppUpdate::final apk File: " + floadFile.getAbsolutePath());
            // A failed rename stops here with 10002 before the signature check.
            boolean success = tmpFile.renameTo(floadFile);
            if (!success) {
                LogUtil.e("DownLoad", "rename file fail: " + tmpFile.getName() + " to " + floadFile.getName());
                resetState();
                result.setRespStatus(10002);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("DownLoad", "AppUpdate::TEMP TO FINAL APK FAIL. " + e.getMessage());
            resetState();
            result.setRespStatus(10002);
            return result;
        } finally {
            // Runs on every exit, including the early returns above. After a successful rename the
            // temp file is gone, so this only removes leftovers after a failed rename or an
            // exception.
            if (tmpFile.exists()) {
                boolean success = tmpFile.delete();
                if (!success) {
                    LogUtil.e("DownLoad", "AppUpdate::onApkDownloadSuccess del file failed");
                }
            }
        }

        if (!verifyApkSignature(finalFile)) {
            // Clearing the stored sign makes verifyApkSignature return false from then on, so the
            // next downloadApk call will not reuse this file.
            PreferenceUtil.putVersionRecordString("update_url", "");
            PreferenceUtil.putVersionRecordString("update_sign", "");
            result.setRespStatus(10008);
            return result;
        }

        // With showNotification false the APK is installed here. Otherwise its name and path go
        // back to the caller, which decides when to install.
        if (!showNotification) {
            FileUtil.installApk(finalFile, newApkName);
        } else {
            result.setApkName(newApkName);
            result.setApkPath(finalFile);
            result.setApkDownloaded(true);
        }

        result.setRespStatus(200);
        return result;
    }

    /**
     * 验证升级APK的签名
     */
    private static boolean verifyApkSignature(String filePath) {
        // With no stored sign the method returns false, so a file is never accepted without one.
        String sign = PreferenceUtil.getVersionRecordString("update_sign");

        if (!TextUtils.isEmpty(sign)) {
            // Stays empty if hashing throws, which sends control to the failure log below.
            String md5 = "";
            try {
                md5 = FileUtil.getFileMd5Buffered(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("DownLoad", "AppUpdate::verifyDownloadSign Get apk md5 fail.");
            }

            if (TextUtils.isEmpty(md5)) {
                LogUtil.e("DownLoad", "AppUpdate::verifyDownloadSign Get apk md5 is null.");
            } else {
                String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDG6yMs/A3tpWjWgqT79zZ72yRso4sDl0bnJ9yFc91UMpFot3o2lT0YCxR1+OKlCMw88QEmf3UTKGf1SXCFrV29hxvxHbEktjC9Wce5z1kn4PPOYiGrSAyVOSDDuDcElYQrz/6Lm+mSwbXfzm05xLgXlSKxCJtpCtOsDGgKC8SZYwIDAQAB";

                if (!TextUtils.isEmpty(key)) {
                    LogUtil.d("DownLoad", "AppUpdate::verifyDownloadSign md5: " + md5 + " sign: " + sign + " key: " + key);
                    // The hex-free MD5 string of the file is the signed message. The stored sign,
                    // the public key and the utf-8 charset are passed through unchanged.
                    return SignatureVerifier.verifyRsaSignature(md5, sign, key, "utf-8");
                } else {
                    LogUtil.e("DownLoad", "AppUpdate::verifyDownloadSign Get public key is null.");
                }
            }
        }
        // Every path that cannot complete the check ends here as a rejection.
        return false;
    }

}
