/*
 * Provides static helpers that pack an int into four big-endian bytes and back, gzip-compress a
 * string into a string with one char per byte, and read connection settings by reflection from
 * DumiParams. Each settings getter loads that class by name, invokes a static no-argument method
 * with the getter's own name, and returns a fixed default when the lookup, the call or the cast
 * fails, so callers never see an exception from them.
 */
package com.baidu.speech.dcs.connection.aidl;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

public class  Util {

    public static byte[]intToByteArray(int value)
    {
        byte[] b = new byte[4];
        // Byte 0 gets the highest-order bits, so 0x01020304 becomes {1, 2, 3, 4}.
        b[0] = (byte) ((value >> 24) & 0xff);  // 最高位
        b[1] = (byte) ((value >> 16) & 0xff);  // 次高位
        b[2] = (byte) ((value >> 8) & 0xff);   // 次低位
        b[3] = (byte) (value & 0xff);          // 最低位
        return b;
    }

    public static int byteArrayToInt(byte[] b)
    {
        // Reverses intToByteArray and needs at least four bytes. Each byte is masked with 0xFF so
        // that a negative byte such as (byte) 0xFF adds 255 instead of sign-extending to -1. For
        // example, {1, 2, 3, 4} gives 0x01020304.
        return   b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }

    public static String compress(String str) {
        // Null and empty input are returned unchanged.
        if (str == null || str.length() <= 0) {  
            return str;
        }
        String out = str;
        // 创建一个新的 byte 数组输出流
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(byteOut);  
            // getBytes uses the platform default charset. The gzip stream must be closed before
            // byteOut is read, so that the trailer is written.
            gzip.write(str.getBytes());  
            gzip.close();
            // ISO-8859-1 maps each byte to one char of the same value, so the result holds the
            // compressed bytes one-to-one and getBytes("ISO-8859-1") turns it back. If any step
            // throws, out still holds the original str.
            out =  byteOut.toString("ISO-8859-1");
        } catch (Exception e) {
        }
        return out;  
    }

    public static int isDcsLCSSlSocket() {
        int is_dcs_ssl = 1;
        try {
            final Class<?> cls = Class.forName("com.baidu.speech.dcs.connection.aidl.DumiParams");
            final Method method = cls.getMethod("isDcsLCSSlSocket");
            // A null receiver works only because the method is static. A null or non-Integer
            // result throws during the cast, which is caught and leaves the default of 1.
            is_dcs_ssl = (int) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is_dcs_ssl;
    };

    public static int getDcsLCPort() {
        // Same reflective lookup as above, with 443 kept when it fails.
        int dcsLCPort = 443;
        try {
            final Class<?> cls = Class.forName("com.baidu.speech.dcs.connection.aidl.DumiParams");
            final Method method = cls.getMethod("getDcsLCPort");
            dcsLCPort = (int) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcsLCPort;
    };

    public static String getDcsLCUrl() {
        String dcslcurl = "";
        try {
            final Class<?> cls = Class.forName("com.baidu.speech.dcs.connection.aidl.DumiParams");
            final Method method = cls.getMethod("getDcsLCUrl");
            dcslcurl = (String) method.invoke(null);
            // A null result falls through to the empty-string return, as does any exception.
            if (dcslcurl != null) {
                return dcslcurl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    };

    public static String getDcsLCPam() {
        String dcslcpam = "";
        try {
            final Class<?> cls = Class.forName("com.baidu.speech.dcs.connection.aidl.DumiParams");
            final Method method = cls.getMethod("getDcsLCPam");
            dcslcpam = (String) method.invoke(null);
            if (dcslcpam != null) {
                return dcslcpam;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    };

    public static String getDcsLCUid() {
        String dcslcuid = "";
        try {
            final Class<?> cls = Class.forName("com.baidu.speech.dcs.connection.aidl.DumiParams");
            final Method method = cls.getMethod("getDcsLCUid");
            dcslcuid = (String) method.invoke(null);
            if (dcslcuid != null) {
                return dcslcuid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    };

    public static int getDcsLCPid() {
        // 0 stays in place when the lookup, the call or the unboxing fails.
        int dcsLCPID = 0;
        try {
            final Class<?> cls = Class.forName("com.baidu.speech.dcs.connection.aidl.DumiParams");
            final Method method = cls.getMethod("getDcsLCPid");
            dcsLCPID = (int) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcsLCPID;
    };

    public static String getLogId() {
        String logId = "";
        try {
            final Class<?> cls = Class.forName("com.baidu.speech.dcs.connection.aidl.DumiParams");
            final Method method = cls.getMethod("getLogId");
            logId = (String) method.invoke(null);
            if (logId != null) {
                return logId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    };
}
