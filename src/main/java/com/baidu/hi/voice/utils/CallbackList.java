/*
 * Keeps a duplicate-free list of listeners that callers add and remove from any thread. The
 * membership check and the change both happen under the list's own lock, so they act as one step.
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.utils.LogUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听器回调工具类
 * 1.CopyOnWriteArrayList 保证线程安全
 * 2.支持 remove 方法
 */
public class CallbackList<E> {
    /**
     * 回调函数列表
     */
    private final List<E> list = Collections.synchronizedList(new CopyOnWriteArrayList<E>());

    /**
     * @param listener 加入回调函数
     */
    public void add(E listener) {
        synchronized(list) {
            if (!list.contains(listener)) {
                // The listener must be non-null, because toString is called on it before it is
                // added.
                LogUtil.voip("CallbackListHelper", "add: " + listener.toString());
                list.add(listener);
            }
        }
    }

    /**
     * @param listener 移除回调函数
     */
    public void remove(E listener) {
        synchronized (list) {
            if (list.contains(listener)) {
                LogUtil.voip("CallbackListHelper", "del: " + listener.toString());
                list.remove(listener);
            }
        }
    }

    /**
     * 清空回调函数
     */
    public void clear() {
        synchronized (list) {
            list.clear();
        }
    }

    /**
     * 返回回调函数列表,请保证不对list对象有修改
     */
    public List<E> getList() {
        // Returns the live list, not a copy. Iterating it walks a snapshot of the copy-on-write
        // backing list, so a concurrent add or remove does not disturb a running loop.
        return list;
    }
}
