package com.baidu.hi.apssdk;

import android.app.Activity;

/**
 * Base of a plugin's activities. getActivity gives the activity that the screens use as their
 * context (dialogs, presenters, tasks).
 */
public class BaseActivity extends Activity {

    public Activity getActivity() {
        return this;
    }
}
