/*
 * Lets a page control the title bar under appnative and title with plain text, a selectable title
 * list, up to four tabs, or a clickable text title. setSelect and setTab parse the data's title
 * array into items and register a title menu click forwarder before handing the items to the web
 * support object. textClick registers a separate title click listener. setText and setSelect send
 * no reply to the page, while setTab reports success or the reason it failed.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.core.TitleItemFastJson;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.List;

public class NativeTitleModule extends HiModule {
    public static final String LISTENER_TITLE_MENU_CLICK = "LISTENER_TITLE_MENU_CLICK";
    public static final String LISTENER_TITLE_CLICK = "LISTENER_TITLE_CLICK";

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "title"};
    }

    /**
     * Receives the title directly as a string rather than as a request map.
     */
    @JSBridgeMethod
    public void setText(String param) {
        getWebSupport().setTextTitle(param);
    }

    @JSBridgeMethod
    public void setSelect(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        JSONObject jsonObject = JSON.parseObject(hiMap.getDataString());
        // As in the menu module, count must be positive, but the items come from the title array.
        if (jsonObject != null && jsonObject.getIntValue("count") > 0) {
            JSONArray jsonArray = jsonObject.getJSONArray("title");
            if (jsonArray != null) {
                List<TitleItemFastJson> titleItemFastJsonList = JSON.parseArray(jsonArray.toJSONString(), TitleItemFastJson.class);
                if (titleItemFastJsonList != null && titleItemFastJsonList.size() > 0) {
                    setButtonClickListener(hiMap);
                    getWebSupport().setSelectTitle(titleItemFastJsonList);
                }
            }
        }
    }

    @JSBridgeMethod
    public void setTab(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        try {
            JSONObject jsonObject = JSON.parseObject(hiMap.getDataString());
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("title");
                // A missing title array sends no reply, while an empty one fails with "tab data
                // empty".
                if (jsonArray != null) {
                    List<TitleItemFastJson> titleItemFastJsonList = JSON.parseArray(jsonArray.toJSONString(), TitleItemFastJson.class);
                    if (titleItemFastJsonList != null && titleItemFastJsonList.size() > 0) {
                        // At most four tabs are allowed: five items fail and nothing is installed.
                        if (titleItemFastJsonList.size() > 4) {
                            hiMap.callFail("tab number limit up to four");
                        } else {
                            setButtonClickListener(hiMap);
                            getWebSupport().setTabTitle(titleItemFastJsonList);
                            hiMap.callSuccess("success");
                        }

                    } else {
                        hiMap.callFail("tab data empty");
                    }
                }
            } else {
                hiMap.callFail("no data");
            }
        } catch (Exception e) {
            // Errors report the exception message appended to "data error".
            hiMap.callFail("data error, exception:" + e.getMessage());
        }
    }


    @JSBridgeMethod
    public void textClick(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        String dataJSON = hiMap.getDataString();
        if (dataJSON != null && dataJSON.length() > 0) {
            JSONObject jsonObject = JSON.parseObject(dataJSON);
            // text is passed on as is, even when the key is missing.
            String text = jsonObject.getString("text");
            // -1 is passed on when iconId is absent.
            int iconId = -1;
            if (jsonObject.getInteger("iconId") != null) {
                iconId = jsonObject.getInteger("iconId");
            }
            // The title is set before its click listener is registered.
            getWebSupport().setClickTitle(text, iconId);
            // Uses the raw callback type. The click value is ignored and the page's listener is
            // called with no arguments.
            registerJsFunction(LISTENER_TITLE_CLICK, new ResultCallback() {
                @Override
                public void call(Object param) {
                    hiMap.callListener();
                }
            });
        }
    }



    /**
     * Forwards each title menu click string to the page's listener, logging it first. setSelect
     * and setTab both register under this one key.
     */
    private void setButtonClickListener(final JsCallbackHelper hiMap) {
        registerJsFunction(LISTENER_TITLE_MENU_CLICK, new ResultCallback<String>() {
            @Override
            public void call(String param) {
                LogUtil.d("onConsoleMessage", "output => " + param);
                hiMap.callListener(param);
            }
        });
    }
}
