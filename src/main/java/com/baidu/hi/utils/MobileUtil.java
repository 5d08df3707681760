/*
 * Gathers device facts for the app: screen size cached in static fields, storage state, build
 * fields and app version as text, and a device identifier. getDeviceID picks the telephony id, or
 * else a MAC address, or else model plus serial, appends the Android ID and any phone number, and
 * hashes the result with toMd5. getImei then reshuffles that hash into an HI-prefixed string. File
 * checks hash a file's bytes and compare the hex digest with an expected value.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MobileUtil {
    private final static String TAG = "MobileUtil";
    private static String packageName = null;

    /**
     * Zero means not yet read, and both getters reload on zero, so a missing window manager leaves
     * them at zero and the next call tries again.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static String cachedSummary = null;

    public static int getScreenWidth() {
        if (screenWidth == 0) {
            initScreenSize();
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            initScreenSize();
        }
        return screenHeight;
    }

    private static void initScreenSize() {
        WindowManager wm = (WindowManager) HiApplication.context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    /**
     * 判断SD卡是否存在
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }





    /**
     * 获取当前设备信息
     */
    static String getBuildInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            // Each declared field of Build becomes a name=value line, read as a static; any
            // exception ends the loop and the lines gathered so far are returned.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                String name = f.getName();
                Object value = f.get(null);
                String valueStr = String.valueOf(value);
                sb.append(name).append("=").append(valueStr);
                sb.append("\n");
            }
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
        }
        return sb.toString();
    }

    static String getAppVersionName(Context ctx) {
        String version = "";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
            // When the package lookup fails, the unknown-version resource string is returned
            // instead.
            version = ctx.getResources().getString(R.string.unknown_version);
        }
        return version;
    }

    public static String getImei(Context context) {
        String imeiSrc = getDeviceID(context);
        StringBuilder imei = new StringBuilder();
        imei.append("HI");
        imei.append(imeiSrc, 0, imeiSrc.length() / 2);
        // The source is a 32-character lowercase MD5 hex string, so its third character always
        // parses as a hex digit, giving idx from 0 to 15.
        int idx = Integer.parseInt(Character.toString(imeiSrc.charAt(2)), 16);
        // Four characters are taken at idx+1, idx+9, idx+17 and idx+25, wrapped by the length; idx
        // 10 picks positions 11, 19, 27 and 3. The result is HI, the first 16 hex characters,
        // these 4, then the last 16, uppercased: 38 characters.
        for (int i = 0; i < 4; i++) {
            imei.append(imeiSrc.charAt((idx + i * 8 + 1) % imeiSrc.length()));
        }
        imei.append(imeiSrc.substring(imeiSrc.length() / 2));
        String result = imei.toString().toUpperCase(Locale.US);
        LogUtil.w(TAG, "imei:" + result);
        return result;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getDeviceID(Context context) {
        String androidId = "";
        String tmDevice = "";
        String tmSerial = "";
        String phoneNumber = "";
        String id = "";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // String.valueOf turns a null device id into the text "null" rather than null.
                tmDevice = String.valueOf(tm.getDeviceId());
                if ("000000000000000".equals(tmDevice)) {
                    // Only for this fixed id is the line number read; it is appended to the id
                    // before hashing.
                    phoneNumber = String.valueOf(tm.getLine1Number());
                }
            }
        } catch (Exception e) {
            // On any telephony failure the empty starting values are kept.
            e.printStackTrace();
        }

        id = tmDevice;
        // Fallback order when the telephony id has no text: MAC address, then model plus serial
        // number; if neither has text, the id stays the telephony value.
        if (!StringUtil.hasNonBlankText(tmDevice)) {
            String macAddr = DeviceInfo.MacAddress.getMacAddress(context);
            if (StringUtil.hasNonBlankText(macAddr)) {
                id = macAddr;
            } else {
                String serialNo = DeviceInfo.SerialNumber.getSerial(context);
                String model = Build.MODEL;
                tmSerial = model + serialNo;

                if (StringUtil.hasNonBlankText(tmSerial)) {
                    id = tmSerial;
                }
            }
        }

        androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID and the phone number are appended after the chosen id, and the whole text
        // is hashed to lowercase hex.
        id += androidId;
        id += phoneNumber;
        return toMd5(id.getBytes(), false);
    }

    /**
     * 计算字节数组的MD5
     *
     * @param input 输入
     * @return MD5的16进制字符串
     */
    public static String toMd5(byte[] input, boolean isToUpper) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(input);
            byte[] md5 = messageDigest.digest();
            // An empty separator gives 32 hex characters for the 16-byte digest.
            return toHexString(md5, "", isToUpper);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean checkFileMd5(final String md5, final File file)
            throws Exception {
        String fileMd5 = computeFileMd5(file);
        if (fileMd5 != null) {
            // The comparison ignores case, so an uppercase expected digest matches the lowercase
            // one computed here.
            if (fileMd5.equalsIgnoreCase(md5)) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * 计算文件的MD5
     */
    private static String computeFileMd5(final File file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The stream is closed in the finally block even when a read throws, and the exception
        // still reaches the caller.
        FileInputStream in = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] result = md5.digest();
        // BigInteger drops leading zero digits, so the text is left-padded to 32 with spaces that
        // become zeros; a digest starting with byte 0x0f yields 31 digits plus one added zero.
        String s = String.format("%32s", new BigInteger(1, result).toString(16)).replace(
                ' ', '0');
        return s;
    }

    /**
     * toHexString
     * <p>
     * 将一个byte数组转化为16进制字符串,指定分隔符
     *
     * @param bytes     byte数组
     * @param separator 分隔符
     * @param isToUpper 是否大写(X/x)
     */
    private static String toHexString(final byte[] bytes, final String separator,
                                      boolean isToUpper) {
        StringBuilder hexString = new StringBuilder();
        for (final byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive, so byte 0xFE gives fe rather than a
            // sign-extended value.
            String hex = Integer.toHexString(0xFF & b);
            if (isToUpper) {
                hex = hex.toUpperCase(Locale.US);
            }
            // Single-digit values get a leading zero so each byte takes two characters, e.g. 0x05
            // becomes 05; the separator follows every byte, including the last.
            if (hex.length() == 1) {
                hexString.append("0");
            }
            hexString.append(hex).append(separator);
        }
        return hexString.toString();
    }
}
