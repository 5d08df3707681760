package com.baidu.hi.appcenter;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.RequestMethod;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.TaskListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 待办设置
 *
 */
public class TodoSetLoader extends BaseInfoLoader {
    public int retryTime = 0;
    public long updateTime;
    public TaskListener taskCallback;
    private int todoType;
    private List<ContactsSelectSort> contacts = new ArrayList<>();

    public void setContacts(List<ContactsSelectSort> contacts) {
        // Keeps the caller's list reference as given. Passing null replaces the default empty list
        // with null.
        this.contacts = contacts;
    }

    public List<ContactsSelectSort> getContacts() {
        return contacts;
    }

    public TodoSetLoader() {
        relativeUrl = "appcenter/set/todo";
        method = RequestMethod.POST;
        baseUrl = Constant.APP_CENTER_BASE_URL;
        setRequestType(2);
    }

    public TodoSetLoader(int todoType) {
        this();
        this.todoType = todoType;
    }

    public TodoSetLoader(int todoType, TaskListener taskCallback) {
        this();
        this.todoType = todoType;
        this.taskCallback = taskCallback;
    }
}
