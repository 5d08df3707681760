/*
 * Runnable that times two startup phases of the sailor engine and logs each. It first initializes
 * the BdSailor singleton, then checks whether the zeus native library exists. It then registers an
 * optional listener, sets whether webkit is enabled and calls initWebkit.
 */
package com.baidu.browser.sailor;

import android.util.Log;

import com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener;
import com.baidu.webkit.sdk.WebViewFactory;

import java.io.File;

final class SailorInitTask implements Runnable {

    final IWebkitLoaderListener listener;
    final boolean disableWebkit;

    SailorInitTask(IWebkitLoaderListener l, boolean disable) {
        this.listener = l;
        this.disableWebkit = disable;
    }

    @Override
    public void run() {

        long t = System.currentTimeMillis();
        BdSailor.getInstance().init(WebViewFactory.getContext(), "");
        Log.d("T7Perfermance","BBS sailor init =  : " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        // Builds the path of the zeus library inside the app's native library directory.
        String libZeusPath = WebViewFactory.getContext().getApplicationInfo().nativeLibraryDir
                + File.separator + "libcom.baidu.zeus.so";
        File file = new File(libZeusPath);
        // This existence flag is passed to initWebkit.
        boolean e = file.exists();

        if (listener != null){
            // The listener is added before initWebkit is called, and only when it is non-null.
            BdSailor.getInstance().addListener(listener);
        }

        // The flag is inverted: passing true to the constructor disables webkit.
        BdSailor.getInstance().setWebkitEnable(!disableWebkit);
        BdSailor.getInstance().initWebkit(
                WebViewFactory.getContext().getPackageName(), e);

        Log.d("T7Perfermance","BBS init initWebkit =  : " + (System.currentTimeMillis() - t));

    }
}
