package com.baidu.hi.webapp.core.webview;

/**
 * What a long press on a page element gives, by the kind of element under the finger.
 */
public interface WebViewCallback {

    void onLongPressImgAnchor(String url);

    void onLongPressSrcAnchor(String url);

    void onLongPressNumber(String number);

    void onLongPressEmail(String email);

    void onLongPressGEO(String address);

    void onPlayVideo(String videoUrl);
}
