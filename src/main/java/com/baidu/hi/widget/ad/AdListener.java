package com.baidu.hi.widget.ad;

import android.support.annotation.NonNull;

/**
 * 广告回调
 */
public interface AdListener {

    /**
     * 跳转
     * @param url 链接
     */
    void openLink(@NonNull String url);

    /**
     * 广告关闭
     */
    void onAdClosed();

}
