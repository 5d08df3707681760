/*
 * Static helpers shared by the plugin framework: stream closing, network state queries, a cached
 * host version code offset by PluginManager.sVersionDiff, posting work to the main thread through
 * PluginManager's main handler, toasts built from host resources, activity launching, hex and long
 * conversion and file MD5. Most failures are caught, printed only in debug mode, and turned into a
 * default result such as null, false or -1.
 */
package com.baidu.searchbox.aps.base.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.searchbox.aps.base.PluginManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 公共工具类。
 */
public class CommonUtils {
    /**
     * Sentinel meaning the host version has not been read yet.
     */
    public static final int DEFAULT_HOST_VERSION = -1;
    private static final int FILE_STREAM_BUFFER_SIZE = 8 * 1024;
    private static final long DEFAULT_LONG_VALUE = -1;

    /**
     * Stays -1 if the package lookup fails, so the next call tries again.
     */
    private static int sHostVersion = -1;

    /**
     * 安全地关闭流对象。
     *
     * @param closeable : Closeable
     */
    public static void closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 得到网络信息。
     *
     * @param context : Context
     * @return NetworkInfo对象。
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo activeNetInfo = null;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Can be null when no network is active; callers treat null as disconnected.
                activeNetInfo = cm.getActiveNetworkInfo();
            }
        }

        return activeNetInfo;
    }

    /**
     * 获取宿主App的版本
     *
     * @return 宿主版本号
     */
    public static int getAppVersion(Context context) {
        // Read once and cached; for example a versionCode of 100 with sVersionDiff 2 returns 102,
        // and a failed lookup returns -1 plus the diff.
        if (sHostVersion == DEFAULT_HOST_VERSION) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sHostVersion = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }

        // 宿主版本号加上 PluginManager 中的版本差值
        return sHostVersion + PluginManager.sVersionDiff;
    }

    /**
     * 网络是否可用。
     *
     * @param context : Context
     * @return true : 网络可用。
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkAvailable = false;
        NetworkInfo info = getActiveNetworkInfo(context);
        // Checks isAvailable, not isConnected.
        if (info != null && info.isAvailable()) {
            networkAvailable = true;
        }

        return networkAvailable;
    }

    /**
     * 是否处于 WiFi 环境。
     *
     * @param context : Context
     * @return true : 处于 WiFi 环境。
     */
    public static boolean isWifiNetworkConnected(Context context) {
        boolean networkAvailable = false;
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkAvailable = true;
        }

        return networkAvailable;
    }

    public static Thread newThread(Runnable runnable, String name) {
        return new Thread(runnable, "APS_" + name);
    }

    /**
     * 在UI线程中执行操作。
     *
     * @param runnable : 要在UI线程中执行的操作。
     */
    public static void runOnUiThread(Runnable runnable) {
        // Runs inline on the main thread so the work finishes before this method returns there,
        // and is queued otherwise.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // 如果不是运行在UI Thread，则转至UI Thread运行。
            PluginManager.getMainHandler().post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 延迟进行。
     *
     * @param runnable : 进行
     * @param milis    : 延迟时间。
     */
    public static void runOnUiThread(Runnable runnable, long milis) {
        // A zero or negative delay falls back to the immediate path, which runs inline when
        // already on the main thread.
        if (milis > 0) {
            PluginManager.getMainHandler().postDelayed(runnable, milis);
        } else {
            CommonUtils.runOnUiThread(runnable);
        }
    }

    /**
     * toast 提示。
     */
    public static void showToast(final String msg, final int duration) {
        // The toast view is built inside the runnable so that view work happens on the main
        // thread; it is always posted, even from the main thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(PluginManager.getAppContext());
                LayoutInflater inflater = (LayoutInflater) PluginManager.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Layout, background, text view id and color are all resolved by name from the
                // host package on each call.
                View toastTipView = inflater.inflate(ResourceUtils.getHostLayoutId("aps_base_toast_layout"), null);
                toastTipView.setBackground(ResourceUtils.getHostDrawable("aps_base_toast_bg"));
                TextView tipTxt = (TextView) toastTipView.findViewById(ResourceUtils.getHostIdId("aps_toast_text"));
                tipTxt.setTextColor(ResourceUtils.getHostColor("aps_base_toast_txt"));

                tipTxt.setText(msg);
                toast.setView(toastTipView);
                toast.setDuration(duration);
                toast.show();
            }
        };

        PluginManager.getMainHandler().post(runnable);
    }

    public static boolean startActivitySafely(final Context context, final Intent intent) {
        return CommonUtils.startActivitySafely(context, intent, false);
    }

    public static boolean startActivitySafely(final Context context, final Intent intent, final boolean withNewTask) {
        // Contexts that are not Activities need FLAG_ACTIVITY_NEW_TASK to start an activity; the
        // flag is added to the caller's intent object.
        if (withNewTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        boolean result = false;

        // Returns false when no activity matches or permission is denied; other exceptions still
        // propagate.
        try {
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (SecurityException securityException) {
            if (BaseConfiger.isDebug()) {
                securityException.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The charSet string is appended after every byte, including the last, and two hex digits are
     * always written; for example bytes 0x0A, 0xFF with ":" give "0a:ff:".
     */
    public static String toHexString(byte[] in, String charSet, boolean uppercase) {
        StringBuilder hexString = new StringBuilder();
        for (byte b: in) {
            // Masking stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
            String h = Integer.toHexString(0xFF & b);
            if (uppercase) {
                h = h.toUpperCase();
            }
            if (h.length() == 1) {
                hexString.append("0");
            }

            hexString.append(h).append(charSet);
        }

        return hexString.toString();
    }

    /**
     * Null, empty or unparsable input returns -1, which cannot be told apart from the input "-1".
     */
    public static long toLong(String val) {
        long longVal = DEFAULT_LONG_VALUE;
        if (!TextUtils.isEmpty(val)) {
            try {
                longVal = Long.valueOf(val);
            } catch (NumberFormatException e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
        }

        return longVal;
    }

    /**
     * Streams the file in 8 KB chunks and returns 32 hex digits, or null on any failure; the
     * stream is closed in finally on every path.
     */
    public static String toMd5(File file, boolean uppercase) {
        String md5Value = null;

        MessageDigest digest = null;
        InputStream fis = null;

        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();

            fis = new FileInputStream(file);
            int r = 0;
            byte[] data = new byte[CommonUtils.FILE_STREAM_BUFFER_SIZE];
            // Stops when read returns -1 at end of file.
            while ((r = fis.read(data)) > 0) {
                digest.update(data, 0, r);
            }

            md5Value = toHexString(digest.digest(), "", uppercase);
        } catch (NoSuchAlgorithmException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            CommonUtils.closeSafely(fis);
        }

        return md5Value;
    }
}
