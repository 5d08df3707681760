/*
 * Checks the script JsListenerModule.callJsListener sends to a page. PageView records every URL or
 * script it receives, and PageEvents exposes the helper through static methods. The expected
 * script looks the listener up by its dotted name, calls it only if it is a function, passes each
 * argument in order, and swallows any error in a try/catch.
 */
package com.baidu.hi.jsbridge.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.hi.jsbridge.common.IWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Modules that push events into the page (page shown/hidden, messages) call the page's listener
 * function through JsListenerModule.callJsListener.
 */
@RunWith(RobolectricTestRunner.class)
public class JsListenerModuleTest {

    static final class PageView implements IWebView {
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
            // Scripts are stored with a "javascript:" prefix, so one list holds both kinds of load
            // and a single assertion can match either.
            loaded.add("javascript:" + script);
        }
    }

    /** A listener module like the app's page and web view modules. */
    static final class PageEvents extends JsListenerModule {
        @Override
        public String getModuleName() {
            return "appnative.page";
        }

        static void onResume(IWebView view, Object... args) {
            // The action is a dotted path that the script resolves in the page's global scope.
            callJsListener("BdHiJs.appnative.page.onResume", view, args);
        }

        static void fire(String action, IWebView view) {
            callJsListener(action, view);
        }
    }

    @Test
    public void theListenerIsCalledOnlyWhenThePageDefinesIt() {
        PageView page = new PageView();
        WritableJBMap state = new WritableJBMap.Create();
        state.putString("visibility", "visible");
        state.putInt("count", 2);

        // Four kinds of argument: a map, an int, a boolean and a string.
        PageEvents.onResume(page, state, 5, true, "say \"hi\"");

        assertEquals(1, page.loaded.size());
        // The map is written as JSON, the number and boolean as they are, and the string in single
        // quotes with each double quote preceded by a backslash.
        assertEquals("javascript:try{var callback=BdHiJs.appnative.page.onResume;"
                        + "if(callback && typeof callback === 'function'){"
                        + "callback({\"visibility\":\"visible\",\"count\":2},5,true,'say \\\"hi\\\"')}}catch(e){}",
                page.loaded.get(0));
    }

    @Test
    public void anEmptyActionOrNoViewSendsNothing() {
        PageView page = new PageView();
        // An empty action name sends nothing.
        PageEvents.fire("", page);
        // A null view with no arguments must return without sending anything or throwing.
        PageEvents.onResume(null);
        assertTrue(page.loaded.isEmpty());
    }
}
