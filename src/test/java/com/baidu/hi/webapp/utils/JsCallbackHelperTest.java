/*
 * Builds one JsBridge around an EchoModule and a recording PageView, then feeds it prompt messages
 * the way a page would. callJsPrompt dispatches on the module and method names. The module reads
 * the options through JsCallbackHelper, each callback the helper makes is captured as a
 * javascript: string in PageView.loaded, and the prompt's own reply lands in an Answer. setUp runs
 * before each test: it sets the protocol name the messages carry, injects the bridge's script, and
 * then clears what that loaded, so each test counts only its own calls.
 */
package com.baidu.hi.webapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.JsBridge;
import com.baidu.hi.jsbridge.JsBridgeConfig;
import com.baidu.hi.jsbridge.common.IPromptResult;
import com.baidu.hi.jsbridge.common.IWebView;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.jsbridge.module.JsMultiModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A page calls a module method through the JS bridge with its options object; the module answers
 * the page's onsuccess / onfail / listener functions through JsCallbackHelper, the way the web
 * app's modules do.
 */
@RunWith(RobolectricTestRunner.class)
public class JsCallbackHelperTest {

    /** Records what the bridge loads into the page. */
    static final class PageView implements IWebView {
        /**
         * Every loadUrl and evaluateJavascript call in order; evaluateJavascript entries get a
         * javascript: prefix so that both paths read alike.
         */
        final List<String> loaded = new ArrayList<>();

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void loadUrl(String url) {
            loaded.add(url);
        }

        @Override
        public void evaluateJavascript(String script) {
            loaded.add("javascript:" + script);
        }
    }

    /**
     * Keeps the last reply the bridge confirmed for a prompt, a JSON object with success and, for
     * methods that return a value, result.
     */
    static final class Answer implements IPromptResult {
        String value;

        @Override
        public void confirm(String value) {
            this.value = value;
        }
    }

    /** A module in the shape of the app's modules: it reads "data" and answers through the helper. */
    public static final class EchoModule extends JsMultiModule {
        /**
         * The helper of the latest send call, so the tests can inspect what it parsed.
         */
        JsCallbackHelper last;

        @Override
        public String[] getMultiModule() {
            // Together the two names form service.echo, the module name the test messages use.
            return new String[]{"service", "echo"};
        }

        @JSBridgeMethod
        public void send(JBMap map) {
            last = new JsCallbackHelper(map);
            String data = last.getDataString();
            // A null data string, as when the options carry no data, goes to onfail with 'data
            // error'.
            if (data == null) {
                last.callDataError();
            } else {
                last.callSuccess(data.toUpperCase(), 3);
            }
        }

        /**
         * Exposed to pages as notify; its boolean becomes the reply's result, which is false when
         * the options name no listener.
         */
        @JSBridgeMethod(methodName = "notify")
        public boolean notifyListener(JBMap map) {
            return new JsCallbackHelper(map).callListener("ping");
        }
    }

    private PageView page;
    private EchoModule module;
    private JsBridge bridge;

    @Before
    public void setUp() {
        // The protocol must match the bridge field of the test messages, BdHiJs.
        JsBridgeConfig.getSetting().setProtocol("BdHiJs").setLoadReadyMethod("onBdHiJsReady");
        page = new PageView();
        module = new EchoModule();
        bridge = JsBridge.loadModule(module);
        bridge.injectJs(page);
        // Drops what injectJs loaded, so loaded.size() counts only callback calls.
        page.loaded.clear();
    }

    private String call(String method, String options) {
        return "{\"bridge\":\"BdHiJs\",\"module\":\"service.echo\",\"method\":\"" + method
                + "\",\"parameters\":[{\"type\":5,\"value\":" + options + "}]}";
    }

    @Test
    public void successReachesThePagesOnsuccessFunctionWithTheArguments() {
        Answer answer = new Answer();
        assertTrue(bridge.callJsPrompt(call("send",
                "{\"data\":\"hi it's me\",\"onsuccess\":\"[Function]::f1\",\"onfail\":\"[Function]::f2\"}"), answer));

        assertTrue(JSON.parseObject(answer.value).getBooleanValue("success"));
        assertEquals(1, page.loaded.size());
        String js = page.loaded.get(0);
        assertTrue(js, js.startsWith("javascript:try{var callback=window.BdHiJs._callbacks['f1'];"));
        // send upper-cases the data, and the single quote is escaped in the generated call: "hi
        // it's me" becomes 'HI IT\'S ME', followed by the second argument 3.
        assertTrue(js, js.contains("callback('HI IT\\'S ME',3)"));
    }

    @Test
    public void missingDataGoesToOnfailAndAnAbsentCallbackIsReportedFalse() {
        Answer answer = new Answer();
        // Without data, only onfail f9 is given, and it is the one callback loaded.
        assertTrue(bridge.callJsPrompt(call("send", "{\"onfail\":\"[Function]::f9\"}"), answer));
        assertNull(module.last.getDataString());
        assertEquals(1, page.loaded.size());
        assertTrue(page.loaded.get(0).contains("_callbacks['f9'];"));
        assertTrue(page.loaded.get(0).contains("callback('data error')"));

        Answer noListener = new Answer();
        // The prompt still succeeds when no listener is named; only the method's returned result
        // is false.
        assertTrue(bridge.callJsPrompt(call("notify", "{\"data\":\"x\"}"), noListener));
        JSONObject result = JSON.parseObject(noListener.value);
        assertTrue(result.getBooleanValue("success"));
        assertFalse(result.getBooleanValue("result"));
    }

    @Test
    public void dataObjectsOfThePageAreReadAsMaps() {
        Answer answer = new Answer();
        assertTrue(bridge.callJsPrompt(call("send",
                "{\"data\":{\"picUrl\":\"http://127.0.0.1/a.png\",\"count\":2},\"listener\":\"[Function]::f4\"}"), answer));
        // An object given as data can be read as a map and also as its JSON text.
        JBMap data = module.last.getDataMap();
        assertEquals("http://127.0.0.1/a.png", data.getString("picUrl"));
        assertEquals(2, data.getInt("count"));
        assertEquals("{\"picUrl\":\"http://127.0.0.1/a.png\",\"count\":2}", module.last.getDataString());
        // callListener with no arguments still calls f4 and reports true.
        assertTrue(module.last.callListener());
        assertTrue(page.loaded.get(page.loaded.size() - 1).contains("_callbacks['f4'];"));
    }
}
