package com.baidu.megapp.api;

import android.content.Context;

/**
 * The application context of a loaded plugin, or the failure code and null.
 */
public interface INewGetContextCallBack {

    void onGetTargetApplicationContext(int result, Context context);
}
