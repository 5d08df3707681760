package com.baidu.browser.sailor;

/**
 * Hears the downloads a page starts. Part of the web engine's API (this package is the engine's;
 * written for the web app screens, to be completed by the engine's owner).
 */
public interface ISailorDownloadListener {

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                         long contentLength);

    void onDownloadFlash(String url);
}
