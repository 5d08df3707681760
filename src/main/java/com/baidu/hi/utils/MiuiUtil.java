/*
 * Checks the device maker string and reads one system property through a shell command; both
 * methods are static and keep no state.
 */
package com.baidu.hi.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MiuiUtil {
    /**
     * 判断系统是否MIUI
     */
    public static boolean isMIUI() {
        // The comparison is exact and case-sensitive, so any other spelling of the maker name
        // gives false.
        return Build.MANUFACTURER.equals("Xiaomi");
    }

    public static String getMiuiVersionName(){
        BufferedReader bufferedReader = null;
        String ProKey = "ro.miui.ui.version.name";
        Process process = null;
        try {

            // Runs getprop as a child process and returns only the first line of its output. The
            // result is null if the property prints nothing or an IOException occurs.
            process = Runtime.getRuntime().exec("getprop " + ProKey);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line = bufferedReader.readLine();
            bufferedReader.close();
            return line;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // The process is destroyed on every exit path. The reader may be closed a second
                // time here after the normal close, which has no further effect.
                process.destroy();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

            }
        }
        return null;
    }
}
