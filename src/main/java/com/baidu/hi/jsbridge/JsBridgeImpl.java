/*
 * Exposes JsModule methods as page functions and dispatches the page's prompt() calls back to them
 * by reflection. The constructor indexes each module's public, non-static @JSBridgeMethod methods
 * by module name and exposed name, and buildScript turns that index into page functions that
 * serialize their arguments and call prompt(). callJsPrompt parses the message, finds the method
 * and a module of its declaring class, converts the arguments, invokes the method and confirms the
 * prompt with JSON. injectJs records the web view that PageCallback later uses to call page
 * functions back.
 */
package com.baidu.hi.jsbridge;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.common.IPromptResult;
import com.baidu.hi.jsbridge.common.IWebView;
import com.baidu.hi.jsbridge.module.JBArray;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.jsbridge.module.JsModule;
import com.baidu.hi.jsbridge.module.WritableJBArray;
import com.baidu.hi.jsbridge.module.WritableJBMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bridge. A page call reaches callJsPrompt as the JSON text
 * {"bridge": protocol, "module": name, "method": name, "parameters": [{"type": t, "value": v}]}.
 * A function given by the page, alone or inside an object or array, arrives as the string
 * "[Function]::id"; the page keeps the function under protocol._callbacks[id]. The prompt is
 * answered with {"success": true, "result": value} or {"success": false, "msg": reason}.
 */
class JsBridgeImpl extends JsBridge {

    private static final String TAG = "JsBridge";

    /**
     * The page script puts this marker before a callback id, and toBridgeValue turns such strings
     * back into a PageCallback.
     */
    static final String FUNCTION_PREFIX = "[Function]::";

    /**
     * Module instances are keyed "name#n", where n is the count of modules already registered, so
     * modules that share a name each keep an entry, iterated in registration order.
     */
    private final Map<String, JsModule> modules = new LinkedHashMap<>();

    /**
     * Maps module name to exposed name to Method. Modules sharing a name merge into one inner map,
     * and a later method with the same exposed name replaces the earlier one.
     */
    private final Map<String, Map<String, Method>> methods = new LinkedHashMap<>();

    /**
     * Set by injectJs and cleared by release. PageCallback reads it at call time, so callbacks go
     * to the view most recently injected.
     */
    private Object webView;

    /**
     * A script waiting for the next buildScript, set when executeJSAfterBridgeReady cannot run it
     * at once.
     */
    private String pendingScript;

    /**
     * True between injectJs and clean or release, and decides whether executeJSAfterBridgeReady
     * runs a script now or keeps it.
     */
    private boolean injected;

    JsBridgeImpl(JsModule... jsModules) {
        if (jsModules != null) {
            for (JsModule module : jsModules) {
                if (module == null) {
                    continue;
                }
                // A null module name is stored as "", the same key that callJsPrompt uses for a
                // call with no module.
                String name = module.getModuleName() == null ? "" : module.getModuleName();
                // The existing inner map is reused, so a second module of the same name adds its
                // methods to the first one's.
                Map<String, Method> found = methods.get(name);
                if (found == null) {
                    found = new LinkedHashMap<>();
                }
                // getMethods returns public methods, inherited ones included, so an annotated
                // public method of a superclass is exposed as well.
                for (Method method : module.getClass().getMethods()) {
                    JSBridgeMethod annotation = method.getAnnotation(JSBridgeMethod.class);
                    if (annotation == null || Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    // An empty methodName in the annotation falls back to the Java name; for
                    // example, an annotated share() with no name is exposed as "share".
                    String methodName = TextUtils.isEmpty(annotation.methodName())
                            ? method.getName() : annotation.methodName();
                    found.put(methodName, method);
                }
                // Two modules of one name share the object on the page; a method goes to the
                // module that declares it.
                modules.put(name + "#" + modules.size(), module);
                methods.put(name, found);
            }
        }
    }

    @Override
    public synchronized void injectJs(IWebView view) {
        // A null view changes nothing.
        if (view == null) {
            return;
        }
        webView = view;
        for (JsModule module : modules.values()) {
            // Every module gets the view and its context before the script loads, so a method
            // called from the page can use them.
            module.mContext = view.getContext();
            module.mWebView = view;
        }
        // Set before loading, so a script passed to executeJSAfterBridgeReady from now on runs at
        // once instead of waiting.
        injected = true;
        // loadOnMain runs the script at once when already on the main thread, and posts it there
        // from any other thread.
        JBUtils.loadOnMain(view, "javascript:" + buildScript());
    }

    @Override
    public synchronized void executeJSAfterBridgeReady(String script) {
        // A script runs at once only after injection. An empty script, or any call before
        // injectJs, replaces pendingScript, so only the latest waiting script is kept and an empty
        // one clears it.
        if (injected && webView != null && !TextUtils.isEmpty(script)) {
            JBUtils.loadOnMain(webView, "javascript:" + script);
            pendingScript = null;
        } else {
            pendingScript = script;
        }
    }

    @Override
    public boolean callJsPrompt(String message, IPromptResult result) {
        // An empty message, or one that does not start with "{", is refused without parsing and
        // the result is left untouched.
        if (TextUtils.isEmpty(message) || result == null || !message.startsWith("{")) {
            return false;
        }
        JSONObject call;
        // Malformed JSON is likewise not a bridge call.
        try {
            call = JSON.parseObject(message);
        } catch (Exception e) {
            return false;
        }
        // A bridge field that differs from the configured protocol means the prompt belongs to
        // something else. From here on every path confirms the result, even on failure.
        if (call == null || !JsBridgeConfig.getSetting().getProtocol().equals(call.getString("bridge"))) {
            return false;
        }
        // A missing module is looked up as "", matching how the constructor stores unnamed
        // modules.
        String moduleName = call.getString("module") == null ? "" : call.getString("module");
        String methodName = call.getString("method");
        Method method = null;
        Map<String, Method> moduleMethods = methods.get(moduleName);
        if (moduleMethods != null && methodName != null) {
            method = moduleMethods.get(methodName);
        }
        // Modules sharing a name share one method map, so findModule picks the one the method's
        // declaring class fits. An unknown module or method, or no matching instance, all answer
        // with success false.
        JsModule target = method == null ? null : findModule(moduleName, method);
        if (target == null) {
            answer(result, false, null, "no such method: " + moduleName + "." + methodName);
            return true;
        }
        // Parameters match by position: extra ones are ignored and missing ones become null. Each
        // entry is the {type, value} object the page builds and only value is used; a bare entry
        // is taken as is.
        JSONArray parameters = call.getJSONArray("parameters");
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = null;
            if (parameters != null && i < parameters.size()) {
                Object parameter = parameters.get(i);
                value = parameter instanceof JSONObject ? ((JSONObject) parameter).get("value") : parameter;
            }
            args[i] = convert(types[i], value);
        }
        try {
            // The return value is answered as JSON, and a void method gives "result":null.
            Object returned = method.invoke(target, args);
            answer(result, true, returned, null);
        } catch (InvocationTargetException e) {
            // The method's own exception is unwrapped so the page sees it, for example
            // "java.lang.IllegalStateException: busy".
            Throwable cause = e.getCause() == null ? e : e.getCause();
            Log.e(TAG, "call " + moduleName + "." + methodName + " failed", cause);
            answer(result, false, null, String.valueOf(cause));
        } catch (Exception e) {
            Log.e(TAG, "call " + moduleName + "." + methodName + " failed", e);
            answer(result, false, null, String.valueOf(e));
        }
        return true;
    }

    @Override
    public synchronized void clean() {
        // Removes the page object but keeps webView and the modules, so a later injectJs can
        // define it again.
        if (webView != null) {
            JBUtils.loadOnMain(webView, "javascript:window." + JsBridgeConfig.getSetting().getProtocol()
                    + "=undefined;");
        }
        injected = false;
    }

    @Override
    public synchronized void release() {
        // With both maps empty, later calls answer "no such method", and buildScript emits no
        // module functions. pendingScript is kept.
        modules.clear();
        methods.clear();
        // PageCallback sees the null view and does nothing from now on.
        webView = null;
        injected = false;
    }

    private JsModule findModule(String moduleName, Method method) {
        for (Map.Entry<String, JsModule> entry : modules.entrySet()) {
            String key = entry.getKey();
            // The part of the key before the last '#' is the module name, even when the name
            // itself contains '#'. The first module in registration order that is an instance of
            // the declaring class wins.
            if (key.substring(0, key.lastIndexOf('#')).equals(moduleName)
                    && method.getDeclaringClass().isInstance(entry.getValue())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void answer(IPromptResult result, boolean success, Object returned, String msg) {
        // Produces {"success":true,"result":...} or {"success":false,"msg":"..."}. msg goes
        // through JSON.toJSONString so its quotes are escaped, and a null msg becomes "".
        StringBuilder builder = new StringBuilder("{\"success\":").append(success);
        if (success) {
            builder.append(",\"result\":").append(toJson(returned));
        } else {
            builder.append(",\"msg\":").append(JSON.toJSONString(msg == null ? "" : msg));
        }
        result.confirm(builder.append('}').toString());
    }

    private static String toJson(Object value) {
        // JBMap and JBArray serialize themselves, and anything else goes through fastjson, with
        // null as the literal null.
        if (value instanceof JBMap) {
            return ((JBMap) value).toJson();
        }
        if (value instanceof JBArray) {
            return ((JBArray) value).toJson();
        }
        return value == null ? "null" : JSON.toJSONString(value);
    }

    /**
     * One page value as the parameter type of the Java method. A missing value gives null, or 0
     * and false for primitives.
     */
    private Object convert(Class<?> type, Object value) {
        // The value is first turned into bridge types: objects become JBMap, arrays JBArray and
        // marked strings JBCallback.
        Object converted = toBridgeValue(value);
        if (type == String.class) {
            // A String parameter takes any value's text, and maps and arrays as their JSON. A
            // callback or a missing value gives null.
            if (converted == null || converted instanceof JBCallback) {
                return null;
            }
            if (converted instanceof JBMap) {
                return ((JBMap) converted).toJson();
            }
            if (converted instanceof JBArray) {
                return ((JBArray) converted).toJson();
            }
            return String.valueOf(converted);
        }
        // Map, array and callback parameters accept only a value of that kind, and anything else
        // becomes null.
        if (type == JBMap.class || type == WritableJBMap.class) {
            return converted instanceof JBMap ? converted : null;
        }
        if (type == JBArray.class || type == WritableJBArray.class) {
            return converted instanceof JBArray ? converted : null;
        }
        if (type == JBCallback.class) {
            return converted instanceof JBCallback ? converted : null;
        }
        if (type == boolean.class || type == Boolean.class) {
            if (converted == null && type == Boolean.class) {
                return null;
            }
            // True comes from a JS true or from text equal to "true" ignoring case. Numbers,
            // including 1, give false.
            boolean b = converted instanceof Boolean ? (Boolean) converted
                    : converted != null && Boolean.parseBoolean(String.valueOf(converted));
            return b;
        }
        // Other primitives and Number types go through a double: numbers directly, strings parsed
        // after trimming, anything else or unparsable text as 0. A missing value is null for
        // wrapper types.
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            double d = 0;
            if (converted instanceof Number) {
                d = ((Number) converted).doubleValue();
            } else if (converted instanceof String) {
                try {
                    d = Double.parseDouble(((String) converted).trim());
                } catch (NumberFormatException e) {
                    d = 0;
                }
            } else if (converted == null && !type.isPrimitive()) {
                return null;
            }
            if (type == int.class || type == Integer.class) {
                // Casts truncate toward zero, and byte and short wrap; for example, 3.9 gives int
                // 3 and 300.0 gives byte 44.
                return (int) d;
            }
            if (type == long.class || type == Long.class) {
                return (long) d;
            }
            if (type == float.class || type == Float.class) {
                return (float) d;
            }
            if (type == short.class || type == Short.class) {
                return (short) d;
            }
            if (type == byte.class || type == Byte.class) {
                return (byte) d;
            }
            if (type == char.class) {
                return (char) d;
            }
            // double and Double reach here and get d as it is.
            return d;
        }
        // Any other type takes the value only if it is already an instance; for example, an Object
        // parameter gets the converted value itself.
        return type.isInstance(converted) ? converted : null;
    }

    /**
     * fastjson values as bridge values: objects as WritableJBMap, arrays as WritableJBArray,
     * "[Function]::id" strings as callbacks into the page.
     */
    private Object toBridgeValue(Object value) {
        if (value instanceof String) {
            String text = (String) value;
            // Only a string with an id after the prefix becomes a callback, so the bare prefix
            // stays a string.
            if (text.startsWith(FUNCTION_PREFIX) && text.length() > FUNCTION_PREFIX.length()) {
                return new PageCallback(text.substring(FUNCTION_PREFIX.length()));
            }
            return text;
        }
        // BigDecimal and BigInteger become double, so very large integers can lose precision.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).doubleValue();
        }
        // Objects and arrays are converted recursively, so callbacks nested at any depth become
        // PageCallback as well.
        if (value instanceof JSONObject) {
            WritableJBMap map = new WritableJBMap.Create();
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                putValue(map, entry.getKey(), toBridgeValue(entry.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            WritableJBArray array = new WritableJBArray.Create();
            for (Object item : (JSONArray) value) {
                pushValue(array, toBridgeValue(item));
            }
            return array;
        }
        // Any other value, such as an Integer, Long, Boolean or null, passes through unchanged.
        return value;
    }

    /**
     * Integer and Long keep their width, other numbers become double, and any unknown kind is
     * stored as its text.
     */
    private static void putValue(WritableJBMap map, String key, Object value) {
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            map.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            map.putLong(key, (Long) value);
        } else if (value instanceof Number) {
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof WritableJBMap) {
            map.putMap(key, (WritableJBMap) value);
        } else if (value instanceof WritableJBArray) {
            map.putArray(key, (WritableJBArray) value);
        } else if (value instanceof JBCallback) {
            map.putCallback(key, (JBCallback) value);
        } else {
            map.putString(key, String.valueOf(value));
        }
    }

    /**
     * Uses the same mapping as putValue, for array elements.
     */
    private static void pushValue(WritableJBArray array, Object value) {
        if (value == null) {
            array.pushNull();
        } else if (value instanceof Boolean) {
            array.pushBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            array.pushInt((Integer) value);
        } else if (value instanceof Long) {
            array.pushLong((Long) value);
        } else if (value instanceof Number) {
            array.pushDouble(((Number) value).doubleValue());
        } else if (value instanceof WritableJBMap) {
            array.pushMap((WritableJBMap) value);
        } else if (value instanceof WritableJBArray) {
            array.pushArray((WritableJBArray) value);
        } else if (value instanceof JBCallback) {
            array.pushCallback((JBCallback) value);
        } else {
            array.pushString(String.valueOf(value));
        }
    }

    /**
     * The script that defines the protocol object on the page, then calls the ready function and
     * the pending script.
     */
    synchronized String buildScript() {
        // The protocol is read at each build, so a change takes effect at the next injection.
        String protocol = JsBridgeConfig.getSetting().getProtocol();
        StringBuilder js = new StringBuilder("(function(){");
        // An object already on window under that name is reused, and _callbacks and _seq are kept,
        // so earlier page callbacks survive re-injection.
        js.append("var P=window.").append(protocol).append("=window.").append(protocol).append("||{};");
        js.append("P._callbacks=P._callbacks||{};P._seq=P._seq||0;");
        // T gives each argument's type code: 0 null or undefined, 1 string, 2 number, 3 boolean, 4
        // function, 5 object, 6 array.
        js.append("var T=function(a){if(a===null||a===undefined)return 0;if(typeof a==='string')return 1;")
                .append("if(typeof a==='number')return 2;if(typeof a==='boolean')return 3;")
                .append("if(typeof a==='function')return 4;if(a instanceof Array)return 6;return 5;};");
        // W replaces each function, even inside objects and arrays, with the prefix plus a new id
        // such as 'f1' or 'f2', and stores the function in _callbacks under that id for
        // PageCallback.
        js.append("var W=function(v){if(typeof v==='function'){var id='f'+(++P._seq);P._callbacks[id]=v;")
                .append("return '").append(FUNCTION_PREFIX).append("'+id;}")
                .append("if(v&&typeof v==='object'){var o=(v instanceof Array)?[]:{};")
                .append("for(var k in v){o[k]=W(v[k]);}return o;}return v;};");
        // prompt() is synchronous, so _call waits for callJsPrompt's answer. On success it returns
        // result; on failure it logs msg and returns undefined, and it also returns undefined for
        // an unparsable answer.
        js.append("P._call=function(m,f,args){var ps=[];for(var i=0;i<args.length;i++){")
                .append("ps.push({type:T(args[i]),value:W(args[i])});}")
                .append("var r=prompt(JSON.stringify({bridge:'").append(protocol)
                .append("',module:m,method:f,parameters:ps}),'');")
                .append("try{r=JSON.parse(r);}catch(e){return undefined;}")
                .append("if(r&&r.success){return r.result;}if(r){console.error(r.msg);}return undefined;};");
        // N walks a dotted module name and creates missing objects, so module "a.b" gets its
        // functions at P.a.b, and the empty name puts them on P itself.
        js.append("var N=function(path){var o=P;if(!path)return o;var s=path.split('.');")
                .append("for(var i=0;i<s.length;i++){o[s[i]]=o[s[i]]||{};o=o[s[i]];}return o;};");
        for (Map.Entry<String, Map<String, Method>> module : methods.entrySet()) {
            String name = module.getKey();
            js.append("(function(o){");
            // Each exposed method becomes a function that forwards its arguments to _call with the
            // module and method names.
            for (String method : module.getValue().keySet()) {
                js.append("o['").append(method).append("']=function(){return P._call('")
                        .append(name).append("','").append(method).append("',arguments);};");
            }
            js.append("})(N('").append(name).append("'));");
        }
        String ready = JsBridgeConfig.getSetting().getLoadReadyMethod();
        // Calls window[ready] if it is a function and otherwise dispatches a DOM event of that
        // name. Errors are logged, and the pending script still runs.
        js.append("try{var ready=window.").append(ready).append(";if(typeof ready==='function'){ready();}")
                .append("else{var ev=document.createEvent('Events');ev.initEvent('").append(ready)
                .append("',false,false);document.dispatchEvent(ev);}}catch(e){console.error(e);}");
        // Runs after the ready call in its own try. pendingScript is not cleared here, so each
        // build includes it.
        if (!TextUtils.isEmpty(pendingScript)) {
            js.append("try{").append(pendingScript).append("}catch(e){console.error(e);}");
        }
        js.append("})();");
        return js.toString();
    }

    /**
     * A function the page handed over, called through protocol._callbacks.
     */
    private final class PageCallback implements JBCallback {
        /**
         * The id that W assigned on the page, such as "f3".
         */
        private final String id;

        PageCallback(String id) {
            this.id = id;
        }

        @Override
        public void apply(Object... args) {
            // Read at call time; after release the call does nothing. Otherwise _callbacks[id] is
            // called on the main thread, with each argument rendered by toJsObject.
            Object view = webView;
            if (view != null) {
                JBUtils.callJsMethod("window." + JsBridgeConfig.getSetting().getProtocol()
                        + "._callbacks['" + id + "']", view, args);
            }
        }
    }
}
