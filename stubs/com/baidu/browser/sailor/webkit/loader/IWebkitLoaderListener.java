// Stand-in for com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener, the web engine SDK:
// told when the engine's webkit has loaded, or failed to.
package com.baidu.browser.sailor.webkit.loader;

public interface IWebkitLoaderListener {
    void onInstallZeusSDKSuccess();

    void onInstallZeusSDKFailed();
}
