/*
 * Drives the service.account module the way a page would. A hi-app screen is opened on a local
 * page and the page is marked loaded. A bridge prompt then asks loadUserInfo while nobody is
 * signed in. The module's answer is read back from the last URL the shadow web view loaded, which
 * is where the bridge's call to the page's listener lands.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.hi.R;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.webapp.core.webview.WebViewContainer;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.webapp.utils.PromptResultWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceAccountModuleTest {

    private static final String PAGE = "http://127.0.0.1/app/index.html";

    /** With nobody signed in, a page's loadUserInfo of a user still gets its listener called back. */
    @Test
    public void loadingUserInfoWithNobodySignedInAnswersTheListener() throws Exception {
        CoreHost.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiAppActivity_.class);
        intent.putExtra(HiAppActivity_.HI_APP_URL_EXTRA, PAGE);
        HiAppActivity activity = Robolectric.buildActivity(HiAppActivity_.class, intent).setup().get();
        WebView webView = ((WebViewContainer) ((ViewGroup) activity.findViewById(R.id.hiAppView)).getChildAt(0))
                .getWebView().getCurrentWebView();
        // Robolectric's web view loads nothing, so the end of the load is reported to the screen's
        // web view client by hand before the page's bridge call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);

        // The type 5 parameter carries an options object: its data is itself a JSON string (userId
        // 42, userType 1), and listener names the page function f9 that the answer calls.
        activity.onJsPrompt(null, PAGE, "{\"bridge\":\"BdHiJs\",\"module\":\"service.account\",\"method\":\"loadUserInfo\","
                + "\"parameters\":[{\"type\":5,\"value\":{\"data\":\"{\\\"userId\\\":\\\"42\\\",\\\"userType\\\":\\\"1\\\"}\","
                + "\"listener\":\"[Function]::f9\"}}]}", "", new PromptResultWrapper(null));
        // The answer can come after onJsPrompt returns, so the test waits, with a limit of 5,
        // until the last loaded URL names f9.
        CoreHost.await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("_callbacks['f9']"), 5);

        String called = shadowOf(webView).getLastLoadedUrl();
        assertTrue(called, called.contains("_callbacks['f9']") && called.contains("400"));
    }
}
