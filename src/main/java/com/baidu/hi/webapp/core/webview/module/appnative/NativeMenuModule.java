/*
 * Exposes JavaScript bridge calls under the appnative and menu module names that let a web page
 * replace the host's menu with a single button, an icon row, a named list, a selection menu, the
 * default menu or none. Each call that takes data reads the request's data string as JSON with
 * fastjson and checks it. Only when it finds a non-empty menu does it register a click forwarder
 * that sends clicks back to the page's listener callback, and then it hands the items to the web
 * support object. Parse errors are caught and reported to the page as a "data error" failure.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.core.MenuItemFastJson;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.ResultCallback;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.List;

public class NativeMenuModule extends HiModule {

    /**
     * Key shared by setButton, setIcon, setList and setSelect when they register the click
     * forwarder.
     */
    public static final String LISTENER_MENU_BUTTON_CLICK  = "LISTENER_MENU_BUTTON_CLICK";


    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "menu"};
    }

    @JSBridgeMethod
    public void setButton(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        try {
            String dataJSON = hiMap.getDataString();
            // Maps the whole data object onto one item. A null result is reported as "no data",
            // and malformed JSON throws and becomes "data error".
            MenuItemFastJson menuItemFastJson = JSON.parseObject(dataJSON, MenuItemFastJson.class);
            if (menuItemFastJson != null) {
                // Binds menu clicks to this request's listener callback before the button is
                // installed.
                setButtonClickListener(hiMap);
                getWebSupport().setButtonMenu(menuItemFastJson.getName(), menuItemFastJson.getValue());
                hiMap.notifySuccess();
            } else {
                hiMap.callFail("no data");
            }
        } catch (Exception e) {
            hiMap.callFail("data error");
        }
    }

    @JSBridgeMethod
    public void setDefault(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        // Restores the default menu without reading any data, and always reports success.
        getWebSupport().setDefaultMenu();
        hiMap.notifySuccess();
    }

    @JSBridgeMethod
    public void setIcon(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        try {
            String dataJSON = hiMap.getDataString();
            // Only an absent or empty data string fails. A valid object such as {"count":0}, an
            // object with no menu array, or one with an empty array still reports success without
            // changing the menu.
            if (dataJSON != null && dataJSON.length() > 0) {
                JSONObject jsonObject = JSON.parseObject(dataJSON);
                // The count field only gates the update. The number of items installed comes from
                // the menu array, so {"count":1,"menu":[a,b]} installs two icons.
                if (jsonObject != null && jsonObject.getIntValue("count") > 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("menu");
                    if (jsonArray != null) {
                        // The array is serialised back to text and parsed again to get typed
                        // items.
                        List<MenuItemFastJson> menuItemFastJsonList = JSON.parseArray(jsonArray.toJSONString(), MenuItemFastJson.class);
                        if (menuItemFastJsonList != null && menuItemFastJsonList.size() > 0) {
                            setButtonClickListener(hiMap);
                            // The click listener passed here comes from the web support object
                            // itself, not from this module.
                            getWebSupport().setIconMenu(menuItemFastJsonList, getWebSupport().getIconMenuClickListener());
                        }
                    }
                }
                hiMap.notifySuccess();
            } else {
                hiMap.callFail("no data");
            }
        } catch (Exception e) {
            hiMap.callFail("data error");
        }
    }

    @JSBridgeMethod
    public void setList(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        try {
            String dataJSON = hiMap.getDataString();
            if (dataJSON != null && dataJSON.length() > 0) {
                JSONObject jsonObject = JSON.parseObject(dataJSON);
                if (jsonObject != null && jsonObject.getIntValue("count") > 0) {
                    // setList also needs a non-empty menuname, which labels the list. Without it
                    // the call still reports success but nothing changes.
                    String menuName = jsonObject.getString("menuname");
                    if (menuName != null && menuName.length() > 0) {
                        JSONArray jsonArray = jsonObject.getJSONArray("menu");
                        if (jsonArray != null) {
                            List<MenuItemFastJson> menuItemFastJsonList = JSON.parseArray(jsonArray.toJSONString(), MenuItemFastJson.class);
                            if (menuItemFastJsonList != null && menuItemFastJsonList.size() > 0) {
                                setButtonClickListener(hiMap);
                                getWebSupport().setListMenu(menuName, menuItemFastJsonList, getWebSupport().getListMenuClickListener());
                            }
                        }
                    }
                }
                hiMap.notifySuccess();
            } else {
                hiMap.callFail("no data");
            }
        } catch (Exception e) {
            hiMap.callFail("data error");
        }
    }

    /**
     * Takes no arguments and sends no reply to the page.
     */
    @JSBridgeMethod
    public void setNone() {
        getWebSupport().setNoneMenu();
    }

    @JSBridgeMethod
    public void setSelect(JBMap jbMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jbMap);
        try {
            String dataJSON = hiMap.getDataString();
            if (dataJSON != null && dataJSON.length() > 0) {
                JSONObject jsonObject = JSON.parseObject(dataJSON);
                if (jsonObject != null && jsonObject.getIntValue("count") > 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("menu");
                    if (jsonArray != null) {
                        List<MenuItemFastJson> menuItemFastJsonList = JSON.parseArray(jsonArray.toJSONString(), MenuItemFastJson.class);
                        if (menuItemFastJsonList != null && menuItemFastJsonList.size() > 0) {
                            setButtonClickListener(hiMap);
                            // Unlike setIcon and setList, no click listener argument is passed to
                            // the web support object here.
                            getWebSupport().setSelectMenu(menuItemFastJsonList);
                        }
                    }
                }
                hiMap.notifySuccess();
            } else {
                hiMap.callFail("no data");
            }
        } catch (Exception e) {
            hiMap.callFail("data error");
        }
    }

    /**
     * Wraps the request helper in a callback so that each string the native side passes is
     * delivered to the page through callListener. Because the helper is captured, clicks are tied
     * to the request that registered it.
     */
    private void setButtonClickListener(final JsCallbackHelper hiMap) {
        registerJsFunction(LISTENER_MENU_BUTTON_CLICK, new ResultCallback<String>() {
            @Override
            public void call(String param) {
                hiMap.callListener(param);
            }
        });
    }

}
