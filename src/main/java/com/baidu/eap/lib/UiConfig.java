package com.baidu.eap.lib;

import android.net.Uri;

/**
 * Colours and logo of the login screen. A null value keeps the screen's default.
 */
public class UiConfig {

    private static final UiConfig instance = new UiConfig();

    public Integer backgroundColor;
    public Integer buttonBackgroundStart;
    public Integer buttonBackgroundEnd;
    public Integer buttonTextColor;
    public Uri logoUri;

    public static UiConfig getInstance() {
        return instance;
    }
}
