/*
 * Android helpers for the speech package. CheckMD5AndCopyFile keeps a target file in sync with a
 * source given as a plain path or a file, asset(s) or res URL, comparing MD5 digests before
 * copying. pfm builds a platform string from Utility, a network suffix and the device id fetched
 * through getDevId by reflection; the rest check strings for punctuation, create a fixed directory
 * and forward MD5 hashing.
 */
package com.baidu.speech.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * some util
 */
public final class Util {

    /**
     * Returns true when the target already matches the source digest or the copy finishes; returns
     * false for empty paths, an empty source digest, an unresolvable source or any copy error. A
     * mismatching target is deleted and rewritten.
     */
    public static boolean CheckMD5AndCopyFile(String souceFilePath,String targetFilePath) {
        boolean ret = false;
        if(!TextUtils.isEmpty(souceFilePath)&&!TextUtils.isEmpty(targetFilePath)){
            File targetFile = new File(targetFilePath);
            if(targetFile.exists()){
                try {
                    String souceFileMD5 = MD5Util.getModleFileMD5String(souceFilePath);
                    if(TextUtils.isEmpty(souceFileMD5)){
                        Log.w("Util","targetFile exists and souceFilePath invalid : " + souceFilePath);
                        return ret;
                    }
                    String targetFileMD5 = MD5Util.getFileMD5String(targetFile);
                    if(souceFileMD5.equals(targetFileMD5)){
                        ret = true;
                        return ret;
                    }else{
                        targetFile.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return ret;
                }
            }
            // Both handles are closed in finally whichever path is taken.
            InputStream inStream = null;
            RandomAccessFile rf = null;
            try {
                if(new File(souceFilePath).exists()){ // plain file path
                    inStream = new FileInputStream(souceFilePath);
                }else{
                    Pattern pattern = Pattern.compile("(.*?)://(.*)");;
                    Matcher matcher=pattern.matcher(souceFilePath);
                    if(matcher.find()){
                        String head = matcher.group(1);
                        String path = matcher.group(2);
                        if (head.equalsIgnoreCase("file")) {
                            inStream = new FileInputStream(path);
                        } else if (head.equalsIgnoreCase("asset")
                                || head.equalsIgnoreCase("assets")) {
                            String pre = "";
                            if (!path.startsWith("/")) {
                                pre = "/";
                            }
                            inStream = Util.class.getResourceAsStream("/assets" + pre
                                    + path);
                        } else if (head.equalsIgnoreCase("res")) {
                            inStream = Util.class.getResourceAsStream(path);
                        }
                    }
                }
                // Reached when no file or resource could be opened.
                if(inStream==null){
                    Log.w("Util","souceFilePath invalid : " + souceFilePath);
                    return ret;
                }
                byte[] buf = new byte[1024];
                int len = 0;
                File tmpFile = new File(targetFilePath);
                rf = new RandomAccessFile(tmpFile, "rw");
                // Copies in 1 KB chunks until read reports end of stream.
                while ((len = (inStream.read(buf))) > 0) {
                    rf.write(buf, 0, len);
                }
                ret = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }finally{
                if(inStream!=null){
                    try {
                        inStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                if(rf!=null){
                    try {
                        rf.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }else{
            Log.w("Util","souceFilePath or targetFilePath is null");
        }
        return ret;
    }

    /**
     *
     * @param str  检测字符串
     * @return 是否包含特殊字符
     */
    public static boolean containsInvalidChar(String str) {
        // Matches any one listed ASCII or full-width punctuation mark or a space, so find is true
        // for a b but false for hello_world since underscore is not listed.
        String regEx = "[`~!@#$%^&*()+=|{}':;',//\\[//\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    /**
     * Log tag used by mkDir.
     */
    private static final String TAG = "Util";

    public static String getDevId(TelephonyManager telephonyManager) {

        if (telephonyManager == null) {
            return "";
        }

        String devId = "";
        try {

            // getDevName supplies Device, so this invokes getDeviceId; a null manager, a
            // non-String result or any thrown exception yields an empty string.
            Method me = telephonyManager.getClass().getMethod("get" + getDevName() + "Id");
            Object obj = me.invoke(telephonyManager);
            if (obj instanceof String) {
                devId = (String) obj;
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return devId;

    }

    private static String getDevName() {
        return "Device";
    }

    /**
     * Creates /data/local/ipc with parents when absent and logs which case occurred.
     */
    public static void mkDir(){
        File file = new File("/data/local/ipc");
        if(!file.exists()){
            file.mkdirs();
            Log.i(TAG, "/data/local/ipc mkdir succ!");
        }else{
            Log.i(TAG, "/data/local/ipc mkdir already exist!");
        }
    }

    /**
     * Appends &1 on Wi-Fi or &3 otherwise, then &id when a device id is found, e.g. platform P on
     * Wi-Fi with id D gives P&1&D. Telephony errors are swallowed, but exceptions from the Utility
     * calls propagate.
     */
    public static String pfm(Context context) throws SecurityException {
        boolean isWifi = Utility.isUsingWifi(context);
        String ret = Utility.generatePlatformString();
        if(isWifi){
            ret += "&1";
        }else {
            ret += "&3";
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                String imei = Util.getDevId(tm);
                if(!TextUtils.isEmpty(imei)){
                    ret += "&";
                    ret += imei;
                }
            }
        } catch (Exception localException) {}
        return ret;
    }

    /**
     * Delegates to MD5Util with the case flag.
     */
    public static String toMd5(byte[] bytes, boolean uppercase) {
        return MD5Util.toMd5(bytes, uppercase);
    }
}
