/*
 * Event that asks for a JavaScript function to be called with a result. The constructor is
 * private, so callFunction is the only way to build one, and it posts the event straight onto the
 * application bus. Key and result are final once built.
 */
package com.baidu.hi.eapp.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.HiApplication;

/**
 * 调用js方法事件
 */
public class CallJsFunctionEvent extends BaseEvent {

    /**
     * 事件键值
     */
    private final String key;

    /**
     * 事件参数
     */
    private final Object result;

    /**
     * 私有构造函数
     * @param key 事件键值
     * @param result 事件参数
     */
    private CallJsFunctionEvent(@NonNull String key, @Nullable Object result) {
        this.key = key;
        this.result = result;
    }

    /**
     * 获取键值
     * @return 键值
     */
    public String getKey() {
        return key;
    }

    /**
     * 获取参数
     * @return 参数
     */
    public Object getResult() {
        return result;
    }

    /**
     * Wraps key and result and hands the event to HiApplication.postBusEvent, so the caller keeps
     * no reference to it.
     */
    public static void callFunction(@NonNull String key, @Nullable Object result) {
        HiApplication.getInstance()
                .postBusEvent(new CallJsFunctionEvent(key, result));
    }
}
