/*
 * Runnable that asks the host web view to update its top-controls state, passing the flags false,
 * false, true.
 */
package com.baidu.browser.sailor;

class TopControlsUpdater implements Runnable {

    final BdSailorWebViewClientExt clientExt;
    final BdSailorWebView hostView;
    
    TopControlsUpdater(BdSailorWebViewClientExt cExt, BdSailorWebView view) {
        this.clientExt = cExt;
        this.hostView = view;
    }

    @Override
    public void run() {
        hostView.updateTopControlsState(false,false,true);
    }
    
}
