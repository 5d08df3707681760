package com.baidu.hi.webapp.core.webview.views;

/**
 * The web app screen as its presenter sees it: loading indicator, blocking download view, page
 * loading, toasts and the answers to the title, menu, dialog and QR code the page asked for.
 */
public interface WebAppView {

    void showLoadingProgress(boolean autoHide);

    void showLoadingProgress(String info, boolean autoHide);

    boolean isProgressShown();

    void hideLoadingProgress();

    void showDownloadingToBlockUI(int type);

    void hideDownloadingAndReload();

    void loadURL(String url);

    void loadJS(String jsString);

    void showToast(String text, int duration);

    void onQrCodeGet(String result);

    void clickTitle(String value);

    void clickMenu(String value);

    void clickDialog(String value, String toast);
}
