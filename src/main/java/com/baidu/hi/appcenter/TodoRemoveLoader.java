package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.task.TaskMarker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待办删除接口
 *
 */
public class TodoRemoveLoader extends BaseInfoLoader {
    public TaskMarker callback;
    public List<Long> ids;

    public TodoRemoveLoader() {
        relativeUrl = "appcenter/remove/todo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
    }

    public TodoRemoveLoader(String accountId, List<Long> ids, ResultListener resultListener, TaskMarker callback) {
        this();
        this.ids = ids;
        addListener(resultListener);

        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        // ids must be non-null. An empty list sends an empty idlist.
        for (int i = 0; i < ids.size(); i++) {
            array.put(ids.get(i));
        }
        // A JSONException is only printed, and setParams still runs with the partly built object.
        try {
            params.put("bdid", accountId);
            params.put("idlist", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setParams(params);
        this.callback = callback;
    }
}
