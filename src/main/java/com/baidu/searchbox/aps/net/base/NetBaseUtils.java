package com.baidu.searchbox.aps.net.base;

import android.content.Context;
import android.os.Build;
import android.webkit.URLUtil;

import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.android.common.util.DeviceId;
import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.megapp.pm.MAPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helpers of the plugin framework's requests.
 */
public class NetBaseUtils {

    /** The device's CPU, as /proc/cpuinfo and the build describe it (sent with plugin list requests, matched against preset plugins). */
    public static class CpuInfo {

        private static String sModel;
        private static String sFeature;

        /** The processor's model line ("Processor" or "model name"), "" when unknown. */
        public static synchronized String getCpuModel() {
            if (sModel == null) {
                read();
            }
            return sModel;
        }

        /** The processor's feature line ("Features" or "flags"), "" when unknown. */
        public static synchronized String getCpuFeature() {
            if (sFeature == null) {
                read();
            }
            return sFeature;
        }

        /** The device's main instruction set, e.g. "arm64-v8a". */
        public static String getArch() {
            String[] abis = Build.SUPPORTED_ABIS;
            return abis != null && abis.length > 0 ? abis[0] : "";
        }

        public static String getFeatures() {
            return getCpuFeature();
        }

        private static void read() {
            String model = "";
            String feature = "";
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String key = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (model.isEmpty() && ("Processor".equals(key) || "model name".equals(key))) {
                        model = value;
                    } else if (feature.isEmpty() && ("Features".equals(key) || "flags".equals(key))) {
                        feature = value;
                    }
                }
            } catch (IOException e) {
                // unreadable: model and features stay unknown
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // nothing left to do
                    }
                }
            }
            sModel = model;
            sFeature = feature;
        }
    }

    /**
     * The plugin servers' addresses: a setting (system property aps.server.host), this machine
     * unless set.
     */
    public static class ServerUrl {
        public static final String HOST = System.getProperty("aps.server.host", "http://127.0.0.1");
        public static final String LIST_URL = HOST + "/aps/plugin/list";
        public static final String ONE_URL = HOST + "/aps/plugin/one";
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /** The whole stream as UTF-8 text. */
    public static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toString("UTF-8");
    }

    /** The HTTP client for plugin downloads (icons); the caller closes it. */
    public static ProxyHttpClient createHttpClient(Context context) {
        return new ProxyHttpClient(context);
    }

    /** The device's id sent with plugin requests. */
    public static String getCuid(Context context) {
        return DeviceId.getDeviceID(context);
    }

    /** Path of the installed APK of the plugin, null when it is not installed. */
    public static String getPluginPath(Context context, String packageName) {
        MAPackageInfo info = MAPackageManager.getInstance(context).getPackageInfo(packageName);
        return info == null ? null : info.srcApkPath;
    }
}
