package com.baidu.megapp.api;

import android.content.Context;
import android.view.View;

/**
 * Makes the view shown while a plugin loads.
 */
public interface ILoadingViewCreator {

    View createLoadingView(Context context);
}
