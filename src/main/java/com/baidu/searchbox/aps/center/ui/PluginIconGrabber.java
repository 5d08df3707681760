/*
 * Downloads a plugin's icon from its icon URL into a temporary file, moves that file into the icon
 * cache, and decodes icons for display. grabToIconFile picks the HTTPS or HTTP download path by
 * URL prefix. After a download that wrote at least one byte, it calls promoteCacheFile. loadIcon
 * reads the cached file or else a preset asset. If neither decodes, it schedules a fetch through
 * PluginIconUpdateManager and returns a stub drawable. Temporary and cached files share one name,
 * the MD5 hex of "iconUrl|packagename", with the temporary copy kept in a "cache" subdirectory of
 * the icon directory.
 */
package com.baidu.searchbox.aps.center.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.baidu.android.common.logging.Log;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.searchbox.aps.base.PluginStorage;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.net.base.NetBaseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public final class PluginIconGrabber {
    /**
     * 复制input steam到output steam，并返回拷贝的字节数
     *
     * @return copy size 返回拷贝的字节数，出错时返回0
     */
    public static long copyStream(InputStream input, OutputStream output) {
        // Null streams copy nothing. Because 0 is also the failure value, callers treat 0 as "no
        // usable data".
        if (input == null || output == null) {
            return 0;
        }
        long count = 0;
        try {
            byte[] buffer = new byte[4096];
            int n;
            // Reads chunks of up to 4096 bytes and adds each chunk's length after writing it. The
            // loop stops when read returns -1 or 0. For example, a 10000-byte stream is written as
            // 4096, 4096 and 1808 bytes, giving a count of 10000.
            for (n = 0; (n = input.read(buffer)) > 0; count += n) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } catch (IOException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
            // A failed copy reports 0 even if some bytes were already written, so a partial file
            // is not counted as a download.
            count = 0;
        }
        return count;
    }

    /**
     * Hashes the data with MD5 and renders the 16-byte digest as 32 hex characters, lowercase when
     * encodeUpperCase is false. If MD5 is unavailable, the initial value is returned unchanged.
     */
    private static String md5Hex(byte[] data, boolean encodeUpperCase) {
        String md5Result = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(data);
            md5Result = CommonUtils.toHexString(messageDigest.digest(), "", encodeUpperCase);
        } catch (NoSuchAlgorithmException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }

        return md5Result;
    }

    /**
     * 拉取图标URL的icon到缓存文件，成功返回true。
     *
     * @return true表示拉取图标成功。
     */
    public static boolean grabToIconFile(Context context, String iconUrl, String packagename) {
        // Without both values no temporary or cache file name can be formed, so nothing is
        // fetched.
        if (TextUtils.isEmpty(iconUrl) || TextUtils.isEmpty(packagename)) {
            return false;
        }

        if(BaseConfiger.isDebug()) {
            Log.d("ImageUtils", "grabToIconFile.");
            Log.d("ImageUtils", "packagename = " + packagename + ", iconUrl = "
                    + iconUrl);
        }

        boolean isSuccess = false;
        // "https" is tested before "http" because every https URL also starts with "http". Any
        // other scheme leaves isSuccess false.
        if (iconUrl.startsWith("https")) {
            if (downloadIconWithHttpsConnection(context, iconUrl, packagename)) {
                if(BaseConfiger.isDebug()) {
                    Log.d("ImageUtils", "grabToCacheFileWithHttpsURLConnection is success.");
                }
                // Promotion moves the temporary file to the cache location that decodeIconBitmap
                // reads. The grab succeeds only if that move succeeds.
                isSuccess = promoteCacheFile(context, iconUrl, packagename);
            }
        } else if (iconUrl.startsWith("http")) {
            if (downloadIconWithHttpClient(context, iconUrl, packagename)) {
                if(BaseConfiger.isDebug()) {
                    Log.d("ImageUtils", "grabToCacheFileUseHttpClient is success.");
                }
                isSuccess = promoteCacheFile(context, iconUrl, packagename);
            }
        }
        return isSuccess;
    }

    /**
     * 采用阻塞方式加载和解码图标资源。<br/>
     * 缓存图标和预置图标都不可用时，启动拉取iconUrl对应图标的任务，并返回占位图标aps_center_icon_stub。
     *
     * @return Drawable of icon.
     */
    public static Drawable loadIcon(Context context, String iconUrl, String packagename) {
        // The first attempt uses the cache file for this URL, or the preset asset when that file
        // does not exist.
        Bitmap bitmap = decodeIconBitmap(context, iconUrl, packagename);
        if (bitmap == null) {
            // This retry matters when the cache file existed but did not decode. Passing null
            // skips the cache and reads only the package's preset asset.
            bitmap = decodeIconBitmap(context, null, packagename);
        }

        Drawable drawable = null;
        if (bitmap == null) {
            // The stub is returned right away while the fetch is handed to the update manager. A
            // later loadIcon call decodes the cached file once it exists.
            PluginIconUpdateManager.getInstance(context).grabIcon(iconUrl, packagename);
            drawable = context.getResources().getDrawable(ResourceUtils.getHostDrawableId("aps_center_icon_stub"));
        } else {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    /**
     * Returns null for an empty package name, a missing preset asset, or a failed decode,
     * including OutOfMemoryError. Errors are printed only in debug builds.
     */
    private static Bitmap decodeIconBitmap(Context context, String iconUrl, String packagename) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(packagename)) {
            return null;
        }

        File file = null;
        if (!TextUtils.isEmpty(iconUrl)) {
            file = getIconCacheFile(context, iconUrl, packagename);
        }

        InputStream stream = null;
        try {
            if (file != null && file.exists()) {
                stream = new FileInputStream(file);
            } else {
                // Preset icons are assets named after the package, so package "a.b" maps to
                // "preset/plugin/icons/a.b.icon".
                stream = context.getAssets().open("preset/plugin/icons/" + packagename + ".icon");
            }
            if (stream != null) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
        } catch (FileNotFoundException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            // Closes the stream on every path, including after a decode error.
            CommonUtils.closeSafely(stream);
        }
        return bitmap;
    }

    /**
     * 提升icon临时文件
     */
    private static boolean promoteCacheFile(Context context, String iconUrl, String packagename) {
        // Both values feed the file-name hash, so without them there is no temporary file to move.
        if (TextUtils.isEmpty(iconUrl) || TextUtils.isEmpty(packagename)) {
            return false;
        }

        boolean isSuccess = false;
        File tmpIconFile = getTempIconFile(context, iconUrl, packagename);
        if (tmpIconFile != null && tmpIconFile.exists()) {
            File cacheFile = getIconCacheFile(context, iconUrl, packagename);
            if (cacheFile != null) {
                // Deleting the old cache file first lets renameTo put the new icon at that name.
                // The rename's result becomes the method's result.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                isSuccess = tmpIconFile.renameTo(cacheFile);
            }
        }
        return isSuccess;
    }

    private static boolean downloadIconWithHttpsConnection(Context context, String iconUrl, String packagename) {
        if (TextUtils.isEmpty(iconUrl) || TextUtils.isEmpty(packagename)) {
            return false;
        }

        HttpsURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        boolean result = false;

        try {
            // The cast matches what grabToIconFile sends here, since only URLs beginning with
            // "https" take this path. An error status surfaces as an IOException from
            // getInputStream.
            conn = (HttpsURLConnection) new URL(iconUrl).openConnection();
            conn.setRequestMethod("GET");
            is = conn.getInputStream();
            File file = getTempIconFile(context, iconUrl, packagename);
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                }

                if (BaseConfiger.isDebug()) {
                    Log.d("ImageUtils", "grabToCacheFileWithHttpsURLConnection : copyStream");
                }
                fos = new FileOutputStream(file);
                long copySize = copyStream(is, fos);
                // Result is true only when at least one byte was copied. An empty body or a copy
                // failure leaves it false, so grabToIconFile skips promotion.
                if (copySize > 0) {
                    result = true;
                }
            }
        } catch (MalformedURLException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            // Both streams and the connection are released after success and after each caught
            // exception.
            CommonUtils.closeSafely(is);
            CommonUtils.closeSafely(fos);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    private static boolean downloadIconWithHttpClient(Context context, String iconUrl, String packagename) {
        if (TextUtils.isEmpty(iconUrl) || TextUtils.isEmpty(packagename)) {
            return false;
        }

        ProxyHttpClient httpClient = NetBaseUtils.createHttpClient(context);
        HttpGet httpGet = null;
        InputStream is = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            httpGet = new HttpGet(iconUrl);
            HttpResponse hrp = httpClient.executeSafely(httpGet);
            // Any status other than 200 returns false before the body is read. The finally block
            // still closes the client.
            if (hrp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }
            HttpEntity entity = hrp.getEntity();
            if (entity != null) {
                is = entity.getContent();
                File file = getTempIconFile(context, iconUrl, packagename);
                if (file != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                    fos = new FileOutputStream(file);
                    long copySize = copyStream(is, fos);
                    if (copySize > 0) {
                        result = true;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            // Aborting releases the request's connection after a failure. The result stays false,
            // so no promotion follows.
            if (httpGet != null) {
                httpGet.abort();
            }
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (httpGet != null) {
                httpGet.abort();
            }
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            if (httpGet != null) {
                httpGet.abort();
            }
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            CommonUtils.closeSafely(is);
            CommonUtils.closeSafely(fos);
            if (httpClient != null) {
                httpClient.close();
            }
        }

        return result;
    }

    private static File getTempIconFile(Context context, String iconUrl, String packageName) {
        // Temporary files sit in a "cache" subdirectory, created on demand, under the same name as
        // the final cache file. Promotion is therefore a rename from this subdirectory into its
        // parent.
        File cacheDir = new File(PluginStorage.getIconDir(), "/cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // For example, iconUrl "u" and package "p" hash the string "u|p", so changing either value
        // gives a different file. The bytes come from the platform default charset.
        String key = md5Hex((iconUrl + "|" + packageName).getBytes(), false);
        return new File(cacheDir, key + ".icon");
    }

    private static File getIconCacheFile(Context context, String iconUrl, String packageName) {
        // Cache files sit directly in the icon directory, which is created if it is missing.
        File cacheDir = PluginStorage.getIconDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        String key = md5Hex((iconUrl + "|" + packageName).getBytes(), false);

        return new File(cacheDir, key + ".icon");
    }
}
