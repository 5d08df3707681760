package com.baidu.hi.appcenter;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.listener.ResultListener;
import com.baidu.hi.task.TaskMarker;
import com.baidu.hi.task.models.OATask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务恢复接口
 */
public class TodoResumeLoader extends BaseInfoLoader {
    public final List<Long> ids = new ArrayList<>();
    public final TaskMarker callback;

    public TodoResumeLoader(OATask task, ResultListener resultListener, TaskMarker callback) {
        // Reads task.taskId first, so a null task throws before any setup. ids always holds
        // exactly this one id.
        ids.add(task.taskId);

        relativeUrl = "appcenter/resume/todo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);

        addListener(resultListener);

        this.callback = callback;

        JSONObject params = new JSONObject();
        try {
            params.put("bdid", AccountUtil.getInstance().getNowUser().account);
            params.put("tdid", task.taskId);
            // Inside the try, so a failed put leaves the default empty params.
            setParams(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
