package com.baidu.hi.appcenter;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.task.TaskMarker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待办归档接口
 *
 */
public class TodoArchiveLoader extends BaseInfoLoader {
    public List<Long> ids;
    private String accountId;
    public TaskMarker callback;

    public TodoArchiveLoader() {
        relativeUrl = "appcenter/archive/todo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
    }

    /**
     * bdid comes from the logged-in user, not from accountId, which is only kept in a field. ids
     * must be non-null because its size is read.
     */
    public TodoArchiveLoader(String accountId, List<Long> ids, ResultListener resultListener, TaskMarker callback) {
        this();
        addListener(resultListener);

        this.accountId = accountId;
        this.ids = ids;
        this.callback = callback;

        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        // Copies ids in list order. An empty list sends an empty idlist.
        for (int i = 0; i < ids.size(); i++) {
            array.put(ids.get(i));
        }
        // A JSONException only prints a stack trace, and setParams still runs with whatever was
        // added.
        try {
            params.put("bdid", AccountUtil.getInstance().getNowUser().account);
            params.put("idlist", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setParams(params);
    }
}
