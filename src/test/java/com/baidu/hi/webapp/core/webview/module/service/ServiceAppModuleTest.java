/*
 * Checks the service.app module's sendAppEvent through the bridge while a user is signed in. A
 * hi-app screen is opened on a local page, the page is marked loaded, and the page asks to send an
 * event to one user id. The test then waits for the event's dialog and taps its user list, and it
 * expects that no new screen was started.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.hi.R;
import com.baidu.hi.database.SignedInUser;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceAppModuleTest {

    private static final String PAGE = "http://127.0.0.1/app/index.html";

    /** sendAppEvent for one user who is no contact: tapping the users in its dialog opens nothing. */
    @Test
    public void tappingTheUsersOfAnEventForAnUnknownUserOpensNothing() throws Exception {
        CoreHost.start();
        // Signs in as user 6504 so the module runs with a current user.
        SignedInUser.signIn(6504L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiAppActivity_.class);
        intent.putExtra(HiAppActivity_.HI_APP_URL_EXTRA, PAGE);
        HiAppActivity activity = Robolectric.buildActivity(HiAppActivity_.class, intent).setup().get();
        WebView webView = ((WebViewContainer) ((ViewGroup) activity.findViewById(R.id.hiAppView)).getChildAt(0))
                .getWebView().getCurrentWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);

        // The data is a JSON string whose selectedUserids holds only u404, an id the test stores
        // no contact for.
        activity.onJsPrompt(null, PAGE, "{\"bridge\":\"BdHiJs\",\"module\":\"service.app\",\"method\":\"sendAppEvent\","
                + "\"parameters\":[{\"type\":5,\"value\":{\"data\":\"{\\\"selectedUserids\\\":[\\\"u404\\\"]}\"}}]}",
                "", new PromptResultWrapper(null));
        // The dialog can show after the prompt call returns, so the test waits for it, with a
        // limit of 5, before tapping.
        CoreHost.await(() -> ShadowDialog.getLatestDialog() != null, 5);
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.dialog_multi_share_users).performClick();
        // Runs what the tap posted to the main looper, so any screen it opened is recorded before
        // the check.
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
