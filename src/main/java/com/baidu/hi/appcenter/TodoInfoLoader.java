package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.task.TaskMarker;

/**
 * 获取待办信息接口
 *
 */
public class TodoInfoLoader extends BaseInfoLoader {
    public TaskMarker callback;

    /**
     * No params are built here. Unless setParams is called before load, an empty JSON object is
     * posted.
     */
    public TodoInfoLoader() {
        relativeUrl = "appcenter/get/todoinfo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
    }

    public TodoInfoLoader(TaskMarker callback) {
        // The callback is only stored on this loader.
        this();
        this.callback = callback;
    }
}
