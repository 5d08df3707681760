package com.baidu.hi.common.chat.viewstub;

import android.view.View;

/**
 * Shows and hides the loading hint while a lucky money envelope opens.
 */
public interface LuckyMoneyLoadingStub {
    void showLoading(View view);

    void hideLoading(View view);
}
