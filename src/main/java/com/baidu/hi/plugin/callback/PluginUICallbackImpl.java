/*
 * Turns JSON arrays sent by a plugin into UI commands whose click invokes a plugin method. Both
 * parsers read the same element shape: an object with name, package and method strings. Elements
 * missing any of the three are skipped. parseCmdList keeps every valid element in order, while
 * parseDefaultCmd returns only the first valid one. Each listener captures the package and method
 * and calls PluginInvoker with PluginManager's application context and null for the remaining
 * arguments, so the Context parameter plays no part in the click.
 */
package com.baidu.hi.plugin.callback;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.center.callback.UICallback;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析从插件返回的命令集合
 */
public class PluginUICallbackImpl extends UICallback {

    private static final String TAG = "PluginUICallbackImpl";
    @Override
    public List<CommonCmd> parseCmdList(Context context, String source, String jsonString) {
        LogUtil.APSD(TAG, "--- PluginUICallbackImpl.parseCmdList ---");
        List<UICallback.CommonCmd> cmdList = new ArrayList<>();
        // Null or empty input yields an empty list, never null.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonObjects = new JSONArray(jsonString);
                // new JSONArray either returns an array or throws, so this check always passes.
                if (null != jsonObjects) {
                    int len = jsonObjects.length();
                    for (int i = 0; i < len; ++i) {
                        // getJSONObject throws when an element is not an object, such as a number.
                        // That ends the loop, keeps the commands already added and drops later
                        // elements. Example: [valid, 5, valid] returns one command.
                        JSONObject jsonObject = jsonObjects.getJSONObject(i);
                        if (null != jsonObject) {
                            // optString returns an empty string for a missing key, which the check
                            // below treats the same as an empty value.
                            String name = jsonObject.optString("name");
                            final String pkg = jsonObject.optString("package");
                            final String method = jsonObject.optString("method");
                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(method)) {
                                UICallback.CommonCmd command = new UICallback.CommonCmd(source);
                                // 命令名称
                                command.name = name;
                                //  动作处理
                                command.listener = new UICallback.CommonCmd.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        // The click uses the application context rather than the
                                        // parse Context, so the listener does not hold the Context
                                        // passed in.
                                        PluginInvoker.invokePlugin(PluginManager.getAppContext(), pkg, method, null, null, null, null);
                                    }
                                };
                                cmdList.add(command);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is only printed; the commands parsed before the failure are still
                // returned.
                e.printStackTrace();
            }
        }
        return cmdList;
    }

    @Override
    public UICallback.CommonCmd parseDefaultCmd(Context context, String source, String defaultAction) {
        LogUtil.APSD(TAG, "--- PluginUICallbackImpl.parseDefaultCmd ---");
        // An empty action, a parse error or an array with no valid element all lead to null.
        if (!TextUtils.isEmpty(defaultAction)) {
            try {
                JSONArray jsonObjects = new JSONArray(defaultAction);
                if (null != jsonObjects) {
                    int len = jsonObjects.length();
                    for (int i = 0; i < len; ++i) {
                        JSONObject jsonObject = jsonObjects.getJSONObject(i);
                        if (null != jsonObject) {
                            String name = jsonObject.optString("name");
                            final String pkg = jsonObject.optString("package");
                            final String method = jsonObject.optString("method");
                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(method)) {
                                UICallback.CommonCmd command = new UICallback.CommonCmd(source);
                                // 命令名称
                                command.name = name;
                                //  动作处理
                                command.listener = new UICallback.CommonCmd.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        PluginInvoker.invokePlugin(PluginManager.getAppContext(), pkg, method, null, null, null, null);
                                    }
                                };
                                // The first element with all three fields wins and later elements
                                // are not read. Example: [{name only}, {name, package, method}]
                                // returns the command built from the second.
                                return command;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
