package com.baidu.hi.apssdk;

import com.baidu.megapp.ma.MAApplication;

/**
 * Base of a plugin's application class. The plugin container creates it as the plugin's MAApplication; a
 * subclass sets itself up in onCreate.
 */
public class BaseApplication extends MAApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
