/*
 * Gathers device, network and hardware identifiers, each exposed through its own nested class of
 * static methods. Most getters turn a null, a missing permission or a caught failure into an empty
 * string through nonNull or an early return, so callers can concatenate results without null
 * checks; NetworkType reports "none" instead. Some values are hashed with Md5Util. Cuid always
 * hashes ANDROID_ID together with SerialNumber, while Imsi, MacAddress and IpAddress hash only on
 * request and only a non-empty value. IpAddress expects the string that NetworkType produces.
 */
package com.baidu.hi.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 设备信息：每一项是一个只含静态方法的内部类。取不到的值返回空串。
 */
public final class DeviceInfo {

    private static final String TAG = "DeviceInfo";

    private DeviceInfo() {
    }

    /**
     * checkCallingOrSelfPermission also passes when this process itself holds the permission. A
     * null context counts as not granted, which is how the telephony getters below return ""
     * without dereferencing it.
     */
    static boolean hasPermission(Context context, String permission) {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turns platform nulls into "" so that string concatenation, such as the MD5 input in Cuid,
     * never picks up the text "null".
     */
    static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * 应用版本
     */
    public static final class AppVersion {
        public static String getAppVersion(Context context) {
            // A null context returns "" before ApplicationInfoUtil is reached.
            return context == null ? "" : ApplicationInfoUtil.getVersionName(context);
        }
    }

    /**
     * 设备唯一标识：ANDROID_ID 和序列号的 MD5
     */
    public static final class Cuid {
        @SuppressLint("HardwareIds")
        public static String getCUID(Context context) {
            if (context == null) {
                return "";
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID and the serial are joined with "|" before hashing; an unavailable part
            // contributes "" and the hash is still computed, so the result then differs from one
            // where both are present.
            return Md5Util.md5(nonNull(androidId) + "|" + SerialNumber.getSerial(context));
        }
    }

    public static final class Imei {
        @SuppressLint({"MissingPermission", "HardwareIds"})
        public static String getIMEI(Context context) {
            // Without READ_PHONE_STATE, or with a null context, TelephonyManager is never queried.
            if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return "";
            }
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm == null ? "" : nonNull(tm.getDeviceId());
            } catch (SecurityException e) {
                LogUtil.e(TAG, "getIMEI", e);
                return "";
            }
        }
    }

    public static final class Imsi {
        /**
         * @param md5 true 时返回 IMSI 的 MD5
         */
        @SuppressLint({"MissingPermission", "HardwareIds"})
        public static String getImsi(Context context, boolean md5) {
            String imsi = "";
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    imsi = tm == null ? "" : nonNull(tm.getSubscriberId());
                } catch (SecurityException e) {
                    LogUtil.e(TAG, "getImsi", e);
                }
            }
            // Hashing is skipped for an empty IMSI, so a missing value stays "" rather than
            // becoming a hash.
            return md5 && !imsi.isEmpty() ? Md5Util.md5(imsi) : imsi;
        }
    }

    public static final class SimSerial {
        @SuppressLint({"MissingPermission", "HardwareIds"})
        public static String getSimSerialNum(Context context) {
            if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return "";
            }
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm == null ? "" : nonNull(tm.getSimSerialNumber());
            } catch (SecurityException e) {
                LogUtil.e(TAG, "getSimSerialNum", e);
                return "";
            }
        }
    }

    public static final class MacAddress {
        /**
         * 网卡 MAC 地址，先取 wlan0 接口，再取 WifiInfo
         */
        @SuppressLint("HardwareIds")
        public static String getMacAddress(Context context) {
            try {
                // The interface list is scanned first and only the wlan0 entry is used; the
                // WifiInfo path below is reached when wlan0 is absent, has no hardware address, or
                // enumeration throws.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : interfaces) {
                    if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                        continue;
                    }
                    byte[] mac = nif.getHardwareAddress();
                    if (mac == null) {
                        // A wlan0 without a hardware address stops the scan and falls through to
                        // WifiInfo.
                        break;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        if (sb.length() > 0) {
                            sb.append(':');
                        }
                        // Each byte becomes two lower-case hex digits, and %02x prints a negative
                        // byte unsigned (-1 gives ff), so six bytes give a 17-character
                        // colon-separated string.
                        sb.append(String.format(Locale.US, "%02x", b));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "getMacAddress2", e);
            }
            // The fallback needs ACCESS_WIFI_STATE and asks the application context for
            // WIFI_SERVICE.
            if (context != null && hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm == null ? null : wm.getConnectionInfo();
                if (info != null) {
                    return nonNull(info.getMacAddress());
                }
            }
            return "";
        }

        public static String getMacAddressMd5(Context context) {
            String mac = getMacAddress(context);
            // An empty MAC returns "" rather than a hash.
            return mac.isEmpty() ? "" : Md5Util.md5(mac);
        }
    }

    public static final class Manufacturer {
        public static String getManufacturer() {
            return nonNull(Build.MANUFACTURER);
        }
    }

    public static final class Model {
        public static String getModel() {
            return nonNull(Build.MODEL);
        }
    }

    public static final class OsVersion {
        public static String getVersion() {
            return nonNull(Build.VERSION.RELEASE);
        }
    }

    public static final class SdkVersion {
        public static String getSDKVersion() {
            return String.valueOf(Build.VERSION.SDK_INT);
        }
    }

    public static final class SerialNumber {
        @SuppressLint({"MissingPermission", "HardwareIds"})
        public static String getSerial(Context context) {
            try {
                // From API 26, Build.getSerial needs READ_PHONE_STATE, so "" is returned without
                // it; older versions read the Build.SERIAL field with no permission check.
                if (Build.VERSION.SDK_INT >= 26) {
                    if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                        return nonNull(Build.getSerial());
                    }
                    return "";
                }
                return nonNull(Build.SERIAL);
            } catch (SecurityException e) {
                LogUtil.e(TAG, "getSerial", e);
                return "";
            }
        }
    }

    /**
     * 网络类型："wifi"、"2g"、"3g"、"4g"、"mobile"，无网络时为 "none"
     */
    public static final class NetworkType {
        public static String getNetworkType(Context context) {
            if (context == null) {
                return "none";
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that is present but not connected counts as "none".
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Only TYPE_WIFI is named; any other connected type reaches the subtype switch, where
            // a subtype not listed, including unknown, yields "mobile".
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                // Only LTE maps to "4g"; subtypes not listed here, such as NR, fall to the default
                // "mobile".
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                default:
                    return "mobile";
            }
        }
    }

    /**
     * 本机 IPv4 地址
     */
    public static final class IpAddress {
        /**
         * @param networkType {@link NetworkType#getNetworkType} 的结果；"none" 时返回空串
         * @param md5         true 时返回地址的 MD5
         */
        public static String getIpAddress(String networkType, boolean md5) {
            // Only the exact string "none" short-circuits; any other value, including null, goes
            // on to scan the interfaces.
            if ("none".equals(networkType)) {
                return "";
            }
            String address = "";
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                        // Takes the first non-loopback IPv4 address in enumeration order, skipping
                        // IPv6; the outer break then stops at the first interface that yielded
                        // one.
                        if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            address = addr.getHostAddress();
                            break;
                        }
                    }
                    if (!address.isEmpty()) {
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "getIpAddress", e);
            }
            // An empty address is returned as "" even when md5 is true.
            return md5 && !address.isEmpty() ? Md5Util.md5(address) : address;
        }
    }

    /**
     * CPU 型号（/proc/cpuinfo 的 Hardware 或 model name 行）
     */
    public static final class CpuInfo {
        public static String getCpuInfo() {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                String model = "";
                // Every line is scanned: a Hardware line wins at once, otherwise the first model
                // name or Processor line is kept. For example, "Processor : X" followed by
                // "Hardware : Y" returns Y.
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    // Lines without a colon, such as the blank lines between CPU blocks, are
                    // skipped.
                    if (colon < 0) {
                        continue;
                    }
                    String key = line.substring(0, colon).trim();
                    if ("Hardware".equalsIgnoreCase(key)) {
                        return line.substring(colon + 1).trim();
                    }
                    if (model.isEmpty() && ("model name".equalsIgnoreCase(key) || "Processor".equalsIgnoreCase(key))) {
                        model = line.substring(colon + 1).trim();
                    }
                }
                // Build.HARDWARE is the fallback when neither key was found; the catch below uses
                // it too when the file cannot be read.
                return model.isEmpty() ? nonNull(Build.HARDWARE) : model;
            } catch (IOException e) {
                return nonNull(Build.HARDWARE);
            }
        }
    }

    /**
     * 数据分区总大小（字节）
     */
    public static final class DiskSize {
        public static String getDiskSize() {
            try {
                StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
                // Multiplied as long: 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is
                // beyond int range.
                return String.valueOf(stat.getBlockCountLong() * stat.getBlockSizeLong());
            } catch (Exception e) {
                LogUtil.e(TAG, "getDiskSize", e);
                return "";
            }
        }
    }

    /**
     * 内存总大小（/proc/meminfo 的 MemTotal，单位 kB）
     */
    public static final class MemorySize {
        public static String getMemorySize() {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returns only the number, still in kB: "MemTotal:    3842560 kB" yields
                    // "3842560".
                    if (line.startsWith("MemTotal:")) {
                        String value = line.substring("MemTotal:".length()).trim();
                        int space = value.indexOf(' ');
                        // Without a space after the number, the whole trimmed remainder is
                        // returned.
                        return space > 0 ? value.substring(0, space) : value;
                    }
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "getMemorySize", e);
            }
            // Both a missing MemTotal line and a read error end here with "".
            return "";
        }
    }
}
