package com.baidu.hi.webapp.core.webview.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.About;
import com.baidu.hi.activities.HttpDownloadActivity;
import com.baidu.hi.bus.OttoBus;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.eapp.event.CloseAllHiAppEvent;
import com.baidu.hi.entity.HttpDownloadFile;
import com.baidu.hi.jsbridge.common.IPromptResult;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.webapp.core.webview.presenters.HiAppPageMsgEvent;
import com.squareup.otto.Bus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HiAppActivityTest {

    /** The page asks for a native toast through the bridge; the app's toast module shows it. */
    @Test
    public void pageCallsTheToastModuleThroughTheBridge() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiAppActivity_.class);
        intent.putExtra(HiAppActivity_.HI_APP_URL_EXTRA, "http://127.0.0.1/app/index.html");
        intent.putExtra(HiAppActivity_.HI_APP_TITLE_EXTRA, "App");
        HiAppActivity activity = Robolectric.buildActivity(HiAppActivity_.class, intent).setup().get();

        final String[] answer = new String[1];
        boolean handled = activity.onJsPrompt(null, "http://127.0.0.1/app/index.html",
                "{\"bridge\":\"BdHiJs\",\"module\":\"appnative.toast\",\"method\":\"show\","
                        + "\"parameters\":[{\"type\":5,\"value\":{\"text\":\"saved\"}}]}", "",
                new com.baidu.hi.webapp.utils.PromptResultWrapper(null) {
                    @Override
                    public void confirm(String value) {
                        answer[0] = value;
                    }
                });
        ShadowLooper.idleMainLooper();

        assertTrue(handled);
        assertTrue(JSON.parseObject(answer[0]).getBooleanValue("success"));
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        // an empty text is refused by the module: no toast, and a call to another bridge is not ours
        activity.onJsPrompt(null, "", "{\"bridge\":\"BdHiJs\",\"module\":\"appnative.toast\",\"method\":\"show\","
                + "\"parameters\":[{\"type\":5,\"value\":{\"text\":\"\"}}]}", "", new com.baidu.hi.webapp.utils.PromptResultWrapper(null));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.onJsPrompt(null, "", "{\"bridge\":\"Other\",\"module\":\"appnative.toast\",\"method\":\"show\"}",
                "", new com.baidu.hi.webapp.utils.PromptResultWrapper(null)));
    }

    /**
     * Pages that earlier tests opened belong to an earlier process: they are not on the bus (they
     * would close what this test opened on top of them).
     */
    @Before
    public void dropPagesOfEarlierTests() throws Exception {
        Field byType = Bus.class.getDeclaredField("handlersByType");
        byType.setAccessible(true);
        for (Class<?> event : Arrays.asList(HiAppPageMsgEvent.class, CloseAllHiAppEvent.class)) {
            Set<?> handlers = (Set<?>) ((Map<?, ?>) byType.get(OttoBus.get())).get(event);
            if (handlers != null) {
                for (Object handler : handlers) {
                    Field target = handler.getClass().getDeclaredField("target");
                    target.setAccessible(true);
                    OttoBus.get().unregister(target.get(handler));
                }
            }
        }
    }

    /**
     * From About the user opens an app page and from it a second one; the close button ends both
     * pages, and About, which the app was opened from, is on top again.
     */
    @Test
    public void theCloseButtonClosesThePagesAndLeavesTheScreenBelow() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6503L);
        About about = Robolectric.buildActivity(About.class).setup().get();
        HiAppActivity first = openPage();
        HiAppActivity second = openPage();

        second.findViewById(R.id.closeView).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(about.isFinishing());
        assertSame(about, BaseBridgeActivity.getTopActivity());
    }

    /** A page's msgSend reaches the listener of another page of the same host, through the bus. */
    @Test
    public void msgSendOfOnePageReachesAnotherPagesListener() {
        HiAppActivity sender = openPage();
        HiAppActivity receiver = openPage();
        callBridge(receiver, "appnative.webview", "addMsgKey", "\"greeting\"");
        callBridge(sender, "appnative.webview", "msgSend", JSON.toJSONString("{\"key\":\"greeting\",\"msg\":\"hello\"}"));
        ShadowLooper.idleMainLooper();

        String js = Shadows.shadowOf(webView(receiver)).getLastLoadedUrl();
        assertTrue(js, js.contains("BdHiJs.appnative.webview.msgRcvListener") && js.contains("hello"));
    }

    /** After its config (agent id, corporate id), a page's viewContent of a file opens the download screen. */
    @Test
    public void configThenViewContentOpensTheDownloadScreen() throws Exception {
        CoreHost.start();
        SignedInUser.signIn(6502L);
        HiAppActivity page = openPage();
        call(page, "{\"bridge\":\"BdHiJs\",\"module\":\"\",\"method\":\"config\",\"parameters\":[{\"type\":1,"
                + "\"value\":\"{\\\"appAgentId\\\":\\\"101\\\",\\\"corporateId\\\":\\\"7\\\"}\"}]}");
        callBridge(page, "appnative.file", "viewContent", JSON.toJSONString("{\"fid\":\"f1\",\"name\":\"plan.pdf\","
                + "\"extension\":\"pdf\",\"file_size\":3,\"download_url\":\"http://127.0.0.1/files/f1\"}"));
        ShadowLooper.idleMainLooper();

        Intent next = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(HttpDownloadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101#f1", ((HttpDownloadFile) next.getSerializableExtra("http_file")).getPrimaryKey());
    }

    private static HiAppActivity openPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiAppActivity_.class);
        intent.putExtra(HiAppActivity_.HI_APP_URL_EXTRA, "http://127.0.0.1/app/index.html");
        HiAppActivity page = Robolectric.buildActivity(HiAppActivity_.class, intent).setup().get();
        // the page has loaded (Robolectric's web view loads nothing), and the web view shows its url
        // (Robolectric's takes the last "javascript:" call the bridge made as its url)
        Shadows.shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), "http://127.0.0.1/app/index.html");
        webView(page).loadUrl("http://127.0.0.1/app/index.html");
        return page;
    }

    private static android.webkit.WebView webView(HiAppActivity page) {
        return ((com.baidu.browser.sailor.BdSailorWebView) page.mController.getWebViewContainer().getWebView())
                .getCurrentWebView();
    }

    private static void callBridge(HiAppActivity page, String module, String method, String data) {
        call(page, "{\"bridge\":\"BdHiJs\",\"module\":\"" + module + "\",\"method\":\"" + method
                + "\",\"parameters\":[{\"type\":5,\"value\":{\"data\":" + data + "}}]}");
    }

    private static void call(HiAppActivity page, String message) {
        page.onJsPrompt(null, "http://127.0.0.1/app/index.html", message, "",
                new com.baidu.hi.webapp.utils.PromptResultWrapper(null));
    }
}
