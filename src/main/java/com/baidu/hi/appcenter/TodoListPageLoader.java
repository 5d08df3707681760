package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.task.TaskMarker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待办列表
 *
 */
public class TodoListPageLoader extends BaseInfoLoader {
    public int type;
    public TaskMarker callback;
    public boolean incremental;

    /**
     * Private, so every instance goes through the full constructor and gets a built body.
     */
    private TodoListPageLoader() {
        relativeUrl = "appcenter/get/todolist";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
    }

    public TodoListPageLoader(String accountId, int type, long lastUpdate, boolean incremental, ResultListener resultListener, TaskMarker callback) {
        this();
        addListener(resultListener);
        this.type = type;
        // incremental is only stored on the loader and does not change the request body.
        this.incremental = incremental;
        this.callback = callback;

        JSONObject params = new JSONObject();
        try {
            params.put("bdid", accountId);
            // type, last_update and incr are sent as strings, while num stays a number.
            params.put("type", String.valueOf(type));
            params.put("last_update", String.valueOf(lastUpdate));
            params.put("num", 15);//条数
            params.put("incr", String.valueOf(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setParams(params);
    }
}
