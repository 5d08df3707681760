/*
 * Bridges the page's database calls (init, a single SQL statement, several statements) to the web
 * support layer. Each method follows the same order: take the request map's hash as a code,
 * register the callback under that code, pass the data string and the code to the web support,
 * then reply according to the integer it returns. Zero yields a success JSON whose message is
 * "success"; any other value yields a failure JSON whose message is "params error".
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

public class ServiceDatabaseModule extends HiModule {
    private static final String TAG = ServiceDatabaseModule.class.getSimpleName() ;
    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "db"};
    }

    /**
     * 初始化
     */
    @JSBridgeMethod
    public void init(JBMap map) {
        LogUtil.d(TAG , "init") ;
        JsCallbackHelper result = new JsCallbackHelper(map) ;
        // The code is the map's hashCode written as a decimal string. The same string registers
        // the callback and is handed to initWebDb, which ties the two together.
        String shotCode = String.valueOf(map.hashCode()) ;
        registerJsFunction(shotCode, result);
        if(getWebSupport().initWebDb(result.getDataString(), shotCode) == 0) {
            JSONObject json = new JSONObject() ;
            json.put("message", "success") ;
            result.callSuccess(json.toString());
            LogUtil.d(TAG , "init:onsucess") ;
        } else {
            JSONObject json = new JSONObject() ;
            json.put("message", "params error");
            result.callFail(json.toString());
            LogUtil.d(TAG, "init:onfail");
        }
    }

    /**
     * 执行单条sql语句
     */
    @JSBridgeMethod
    public void exec(JBMap map) {
        JsCallbackHelper result = new JsCallbackHelper(map) ;
        LogUtil.d(TAG , "exec") ;
        String shotCode = String.valueOf(map.hashCode()) ;
        registerJsFunction(shotCode, result);

        // The reply reflects only execSql's return value; the statement's data goes through
        // unchanged as the raw data string.
        if(getWebSupport().execSql(result.getDataString(), shotCode) == 0) {
            JSONObject json = new JSONObject() ;
            json.put("message", "success") ;
            result.callSuccess(json.toString());

            LogUtil.d(TAG, "exec:onsucess");
        } else {
            JSONObject json = new JSONObject() ;
            json.put("message", "params error");
            result.callFail(json.toString());
            LogUtil.d(TAG, "exec:onfail");
        }
    }

    /**
     * 执行多条sql
     *
     * @param map 请求数据
     */
    @JSBridgeMethod
    public void multipleExec(JBMap map) {
        JsCallbackHelper result = new JsCallbackHelper(map) ;
        // Logs under the same "exec" labels as exec, so log lines from the two methods look alike.
        LogUtil.d(TAG , "exec") ;
        String shotCode = String.valueOf(map.hashCode()) ;
        registerJsFunction(shotCode, result);

        if(getWebSupport().multipleExec(result.getDataString(), shotCode) == 0) {
            JSONObject json = new JSONObject() ;
            json.put("message", "success") ;
            result.callSuccess(json.toString());
            LogUtil.d(TAG , "exec:onsucess") ;
        } else {
            JSONObject json = new JSONObject() ;
            json.put("message", "params error");
            result.callFail(json.toString());
            LogUtil.d(TAG, "exec:onfail");
        }
    }
}
