/*
 * Checks that a page's service.task add call ends in a call to its onsuccess function. The screen
 * is opened on a local page with no core host started and nobody signed in. The web view is found
 * by walking the window's views, and the bridge prompt is sent after the page is marked loaded.
 * The callback shows up as the last URL the shadow web view loaded.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.hi.webapp.core.webview.views.HiAppActivity;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.webapp.utils.PromptResultWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceTaskModuleTest {

    private static final String PAGE = "http://127.0.0.1/app/index.html";

    /**
     * Depth-first search of the view tree: it returns the first WebView it meets, trying children
     * in index order, or null when the tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A page adds a to-do through service.task.add and its onsuccess function is called back. */
    @Test
    public void addingATaskCallsThePageBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiAppActivity_.class);
        intent.putExtra(HiAppActivity_.HI_APP_URL_EXTRA, PAGE);
        HiAppActivity activity = Robolectric.buildActivity(HiAppActivity_.class, intent).setup().get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        // Robolectric's web view loads nothing, so the page's load end is reported by hand, and
        // the idle that follows runs whatever that posted.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        ShadowLooper.idleMainLooper();

        // The task data is a JSON string with id t1, title Review, and start and end times in
        // milliseconds that are 3,600,000 apart, which is one hour.
        activity.onJsPrompt(null, PAGE, "{\"bridge\":\"BdHiJs\",\"module\":\"service.task\",\"method\":\"add\","
                + "\"parameters\":[{\"type\":5,\"value\":{\"data\":\"{\\\"taskid\\\":\\\"t1\\\",\\\"title\\\":\\\"Review\\\","
                + "\\\"starttime\\\":1700000000000,\\\"endtime\\\":1700003600000}\",\"onsuccess\":\"[Function]::f7\"}}]}",
                "", new PromptResultWrapper(null));
        // Lets the module's answer reach the web view if it was posted to the main looper, before
        // the last URL is read.
        ShadowLooper.idleMainLooper();

        String called = shadowOf(webView).getLastLoadedUrl();
        assertTrue(called, called.contains("_callbacks['f7']"));
    }
}
