/*
 * Holds the test switches: the public TEST flag and a Robolectric check that compares
 * Build.FINGERPRINT with "robolectric". ensureDebugBuildOrThrow passes if either switch is on.
 */
package com.baidu.bpit.android.utils;

import android.os.Build;

/**
 * 控制此开关，以决定是否作为测试版本来处理
 */
public class TestConfigs {

    public static boolean TEST = false;


    public static boolean isRoboUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * 非robolectric测试环境,且非debug版本的build类型调用则抛异常
     */
    public static void ensureDebugBuildOrThrow() {
        if (!isRoboUnitTest() && (!TEST)) {
            throw new IllegalStateException("You are not allowed to access this block in non-test build");
        }
    }
}
