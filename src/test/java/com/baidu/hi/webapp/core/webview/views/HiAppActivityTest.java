package com.baidu.hi.webapp.core.webview.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.jsbridge.common.IPromptResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
}
