package com.baidu.searchbox.aps.net.base;

import android.os.Build;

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

    public static class ServerUrl {
    }
}
