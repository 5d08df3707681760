/*
 * Empty defaults for long-press and text-selection events, to be overridden.
 */
package com.baidu.browser.sailor;

/**
 * The engine's extra chrome events: long presses and the text-selection menu.
 */
public class BdSailorWebChromeClientExt {

    /**
     * BdSailorWebView passes the hit-test type (0 when there is no result), the hit-test extra as
     * both url and link, and 0 for both coordinates.
     */
    public void performLongClickExt(BdSailorWebView view, int longClickType, String longClickUrl,
                                    String longClickLink, int longClickX, int longClickY) {
    }

    public void hideSelectionActionDialogExt(BdSailorWebView view) {
    }

    public void showSelectionActionDialogExt(BdSailorWebView view, int startX, int startY, int endX,
                                             int endY, String selectionText) {
    }
}
