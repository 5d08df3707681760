package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.TaskMarker;

import java.util.ArrayList;

/**
 * 待办修改接口
 *
 */
public class TodoModifyLoader extends BaseInfoLoader {
    public TaskMarker callback;
    public int todoState;
    private ArrayList<ContactsSelectSort> contacts = new ArrayList<>();

    /**
     * No params are built here. The contacts list starts empty and is not added to the request by
     * this class.
     */
    public TodoModifyLoader() {
        relativeUrl = "appcenter/modify/todo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
    }

    public TodoModifyLoader(int todoState, TaskMarker callback) {
        this();
        this.todoState = todoState;
        this.callback = callback;
    }
}
