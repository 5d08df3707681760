package com.baidu.hi.appcenter;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.task.TaskMarker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待办统计数接口
 *
 */
public class TodoCountLoader extends BaseInfoLoader {
    private final TaskMarker callback;

    public TodoCountLoader(ResultListener resultListener, TaskMarker callback) {
        relativeUrl = "appcenter/count/todo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
        addListener(resultListener);
        this.callback = callback;

        JSONObject params = new JSONObject();
        try {
            params.put("bdid", AccountUtil.getInstance().getNowUser().account);
            params.put("type", 2);
            // setParams sits inside the try, so if either put throws, the body stays the default
            // empty object.
            setParams(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
