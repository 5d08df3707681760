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
 * 待办完成接口
 *
 */
public class TodoFinishLoader extends BaseInfoLoader {
    public List<Long> ids;
    public TaskMarker callback;

    public TodoFinishLoader() {
        relativeUrl = "appcenter/finish/todo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
    }

    public TodoFinishLoader(String accountId, List<Long> ids, ResultListener resultListener, TaskMarker callback) {
        this();
        addListener(resultListener);

        this.ids = ids;
        this.callback = callback;

        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        // ids must be non-null. Order is kept and duplicate ids are sent as given.
        for (int i = 0; i < ids.size(); i++) {
            array.put(ids.get(i));
        }
        try {
            params.put("bdid", accountId);
            params.put("idlist", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called outside the try, so a failed put still sends whatever was added before it.
        setParams(params);
    }
}
