package com.baidu.hi.common.chat.viewstub;

import android.view.View;

/**
 * Shows and hides a loading hint with a text.
 */
public interface LoadingIndicator {
    void showLoading(View view, String textRes);

    void hideLoading(View view, String textRes);
}
