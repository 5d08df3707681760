/*
 * Collects device, OS, network, display and app facts as strings through static methods that read
 * Build, Settings and Android system services. The methods work independently, except that the two
 * MAC lookups share one cached value. The device-id methods return a fixed value when running
 * under Robolectric. Most failures are absorbed rather than thrown. Depending on the method, a
 * failure gives "unknown", an empty string or null, so callers must check which one a given method
 * can return.
 */
package com.baidu.bpit.android.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.baidu.android.common.util.DeviceId;
import com.baidu.bpit.android.utils.TestConfigs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Enumeration;

import org.json.JSONObject;

public final class ClientInfoHelper {

    public static final String TAG = "ClientInfoHelper";
    public static final String UNKNOWN = "unknown";
    /**
     * Holds the Wi-Fi MAC for the life of the process once a non-empty value has been read. A null
     * or empty result is not cached, so the next call asks WifiManager again.
     */
    private static String cachedMacAddress;
    /**
     * getDeviceType, getCountryCode and getClientVersion return these three fields unchanged, and
     * nothing in this class assigns them.
     */
    private static String deviceType = "cuid";
    private static String countryCode = "86";
    private static String clientVersion = "0.1";

    /**
     * Under Robolectric this returns "testDevice" and skips the id lookup. Otherwise it returns
     * the "sdid-" prefixed id, or null.
     */
    public static String getDeviceId(Context context) {
        if (TestConfigs.isRoboUnitTest()) {
            return "testDevice";
        }
        return getSecureDeviceId(context);//自己的device_id
    }

    /**
     * The native id is lowercased and prefixed, so "abc" becomes "sdid-abc". An exception from the
     * lookup is printed and handled like a null id, which makes the method return null.
     */
    @Nullable
    private static String getSecureDeviceId(Context context) {
        String str_sdid = null;
        try {
            str_sdid = getSecureDeviceIdNative(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (str_sdid != null) return "sdid-" + str_sdid.toLowerCase();
        return null;
    }

    /**
     * Uses the same test shortcut as getDeviceId, but returns the older id raw, with no "sdid-"
     * prefix and no lowercasing.
     */
    public static String getDeviceIdVer1(Context context) {
        if (TestConfigs.isRoboUnitTest()) {
            return "testDevice";
        }
        return getSecureDeviceIdNativeVer1(context);//自己的device_id的旧算法
    }
    @Nullable
    private static String getSecureDeviceIdNative(Context context) {
        return "abc";
    }

    @Nullable
    private static String getSecureDeviceIdNativeVer1(Context context) {
        return "abc";
    }
    
    public static String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gives the API level as a decimal string, e.g. "28".
     */
    public static String getOsVersionCode() {
        return Build.VERSION.SDK_INT + "";
    }

    /**
     * Calls the hidden static Build.getString by reflection to read the "net.hostname" property.
     * Any failure leaves "unknown", including a missing method or a null result whose toString
     * throws.
     */
    public static String getHostName() {
        String hostname = UNKNOWN;
        try {
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            hostname = getString.invoke(null, "net.hostname").toString();
        } catch (Exception ex) {
            // ignored
        }

        return hostname;
    }

    public static String getMacAddress(Context context) {
        if (TextUtils.isEmpty(cachedMacAddress)) {
            WifiManager wifiManager =
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            cachedMacAddress = wifiManager.getConnectionInfo().getMacAddress();
        }
        return cachedMacAddress;
    }

    /**
     * When no MAC is cached, this retries up to three times. Each retry turns Wi-Fi on and sleeps
     * 500 ms before asking again. It can therefore block the calling thread for about 1.5 s and
     * may change the device's Wi-Fi state. It still returns null if every attempt fails.
     */
    public static String getMacAddressForced(Context context) {

        String macAddress = getMacAddress(context);
        int retryCount = 3;
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // retryCount-- > 0 tests 3, 2 and 1 before decrementing, which gives exactly three extra
        // attempts after the first lookup.
        while (macAddress == null && retryCount-- > 0) {
            wifiManager.setWifiEnabled(true);
            SystemClock.sleep(500);
            macAddress = getMacAddress(context);
        }

        return macAddress;
    }

    /**
     * Any exception from the telephony lookup, such as a refused permission, is printed and
     * swallowed. Both null and empty come back as "", never null.
     */
    public static String getIMEI(Context ctx) {
        String imei = null;
        try {
            imei = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imei))
            imei = "";

        return imei;
    }

    /**
     * Follows the same contract as getIMEI: a failed or empty ANDROID_ID read gives "".
     */
    public static String getAndroidId(Context ctx) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(androidId))
            androidId = "";

        return androidId;
    }


    public static String getVendorModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsPlatformName() {
        return "android";
    }

    /**
     * Reads this app's own package. It returns "unknown" only when the package is not found; a
     * manifest without a versionName yields null instead.
     */
    public static String getAppVersion(Context context) {
        String versionName = "unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;

    }

    /**
     * Returns the dotted IPv4 address of the current Wi-Fi connection. It returns null when
     * ACCESS_WIFI_STATE is denied or the address cannot be built.
     */
    @Nullable
    public static String getWifiInetAddress(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) ==
                PackageManager.PERMISSION_DENIED) {
            Log.e("DeviceHelper", "Unable to get host address. You probably need " +
                    "android.permission.ACCESS_WIFI_STATE permission.");
        } else {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();

            // Reverse the byte order on little-endian devices.
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            // The BigInteger's two's-complement bytes form the big-endian array. With no
            // connection the address is 0, which yields a single byte; getByAddress rejects that
            // length, and the method returns null.
            final byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

            String ipAddressString;
            try {
                ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
            } catch (UnknownHostException ex) {
                Log.e("WIFIIP", "Unable to get host address.");
                ipAddressString = null;
            }
            return ipAddressString;
        }
        return null;
    }

    public static String getDeviceBrand() {
        return Build.MANUFACTURER;
    }

    /**
     * 获取手机系统的Build信息
     */
    public static String getAndroidOSBuildInfo() {
        JSONObject deviceInfo = new JSONObject();
        // Reads every declared field of Build, private ones included, as a static value keyed by
        // the field's name. String.valueOf turns nulls into "null". A field that cannot be read is
        // skipped instead of failing the whole dump.
        for (Field f : Build.class.getDeclaredFields()) {
            f.setAccessible(true);
            try {
                String key = f.getName();
                String value = String.valueOf(f.get(null));
                deviceInfo.put(key, value);
            } catch (Exception ex) {
                continue;
            }
        }
        return deviceInfo.toString();
    }

    /**
     * Unlike getDeviceId, this checks the TEST switch rather than Robolectric. When TEST is set it
     * returns null instead of calling DeviceId.
     */
    public static String getBaiduDeviceId(Context context) {
        if (TestConfigs.TEST) {
            return null;
        }
        return DeviceId.getDeviceID(context);
    }

    /**
     * Reports the screen size as "widthxheight", e.g. "1080x1920". API 17 and above use
     * getRealMetrics, which counts system decoration. API 14 to 16 call the hidden getRawWidth and
     * getRawHeight, falling back to getWidth and getHeight on any error. Older versions use
     * getWidth and getHeight directly.
     */
    @TargetApi(17)
    public static String getResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = 0;
        int screenHeight = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            screenWidth = realDisplayMetrics.widthPixels;
            screenHeight = realDisplayMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
                android.util.Log.e("Display Info",
                        "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        }
        return screenWidth + "x" + screenHeight;
    }

    /**
     * getSimOperator returns the SIM's MCC followed by its MNC as one digit string.
     */
    public static String getOperator(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager.getSimOperator();
    }

    public static String getOperatorName(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager.getSimOperatorName();
    }

    public static String getDeviceType() {
        return deviceType;
    }

    /**
     * Walks the interfaces in the order the system lists them. It returns the first non-loopback
     * IPv4 address found on an interface that is up, not loopback and not virtual. Returns null
     * when nothing matches or a SocketException occurs.
     */
    public static String getDeviceIp() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isVirtual()) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            String ip = inetAddress.getHostAddress();
                            Log.d(TAG, "getDeviceIp found ip " + ip);
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static String getClientOs() {
        return "android";
    }

}
