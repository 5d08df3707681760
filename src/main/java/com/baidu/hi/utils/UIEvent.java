package com.baidu.hi.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * UI发消息接口.
 */
public class UIEvent {
    private static volatile UIEvent instance;
    /**
     * Guarded by this object's lock. Every method that touches the list is synchronized.
     */
    private final List<Handler> handlers = new ArrayList<Handler>();

    /**
     * 单例模式，私有构造方法.
     */
    private UIEvent() {

    }

    /**
     * UIEvent单例对象.
     * @return UIEvent
     *
     */
    public static UIEvent getInstance() {
        if (instance == null) {
            synchronized (UIEvent.class) {
                if (instance == null) {
                    instance = new UIEvent();
                }
            }
        }
        return instance;
    }

    /**
     * handler 注册.
     * @param handler Handler
     *
     */
    public synchronized void registerHandler(final Handler handler) {
        // Null is ignored, but duplicates are not. A handler registered twice receives each
        // message twice, and one unregister removes only one occurrence.
        if (null != handler) {
            handlers.add(handler);
        }
    }

    /**
     * handler 移除.
     * @param handler Handler
     *
     */
    public synchronized void unregisterHandler(final Handler handler) {
        handlers.remove(handler);
    }

    /**
     * 给hanlder发送数据.
     * @param msgId        msg.what
     * @param param1       msg.arg1
     * @param param2       msg.arg2
     * @param obj          msg.obj
     * @param data         msg.setData(Bundle)
     *
     */
    public synchronized void dispatch(final int msgId, final int param1, final int param2, final Object obj, Bundle data) {
        // Each handler gets its own pooled Message, because a Message can sit in only one queue.
        // The obj and the Bundle are shared by all handlers.
        if (!handlers.isEmpty()) {
            for (Handler handler : handlers) {
                Message msg = Message.obtain();
                msg.what = msgId;
                msg.arg1 = param1;
                msg.arg2 = param2;
                msg.obj = obj;
                msg.setData(data);
                // sendMessage only enqueues. Handlers run later on their own looper threads, not
                // while this lock is held.
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 给hanlder发送数据.
     * @param msgId        msg.what
     *
     */
    public void send(int msgId) {
        dispatch(msgId, 0, 0, null, null);
    }

    /**
     * 给hanlder发送数据.
     * @param msgId        msg.what
     * @param param1       msg.arg1
     *
     */
    public void sendWithArg(int msgId, int param1) {
        dispatch(msgId, param1, 0, null, null);
    }

    /**
     * 给hanlder发送数据.
     * @param msgId        msg.what
     * @param param1       msg.arg1
     * @param param2       msg.arg2
     *
     */
    public void sendWithArgs(int msgId, int param1, int param2) {
        dispatch(msgId, param1, param2, null, null);
    }

    /**
     * 给hanlder发送数据，数据为String类型.
     * @param msgId       msg.what
     * @param param       msg.obj
     *
     */
    public void sendWithString(int msgId, String param) {
        dispatch(msgId, 0, 0, param, null);
    }

    /**
     * 给hanlder发送数据，数据为Object类型.
     * @param msgId       msg.what
     * @param param       msg.obj
     *
     */
    public void sendWithObject(int msgId, Object param) {
        dispatch(msgId, 0, 0, param, null);
    }

    /**
     * 给hanlder发送数据，Object类型和一个arg1数据.
     * @param msgId       msg.what
     * @param param1      msg.obj
     * @param param2      msg.arg1
     *
     */
    public void sendObjectWithArg(int msgId, Object param1, int param2) {
        // The argument order is swapped on purpose: param2 becomes arg1 and param1 becomes obj.
        dispatch(msgId, param2, 0, param1, null);
    }

    /**
     * 给hanlder发送数据，String类型和一个arg1数据.
     * @param msgId       msg.what
     * @param param1      msg.obj
     * @param param2      msg.arg1
     *
     */
    public void sendStringWithArg(int msgId, String param1, int param2) {
        dispatch(msgId, param2, 0, param1, null);
    }

    /**
     * 给hanlder发送数据，long类型和一个arg1数据.
     * @param msgId       msg.what
     * @param param1      msg.obj
     * @param param2      msg.arg1
     *
     */
    public void sendLongWithArg(int msgId, Long param1, int param2) {
        dispatch(msgId, param2, 0, param1, null);
    }

    /**
     * 给hanlder发送数据，bundle类型数据.
     * @param msgId       msg.what
     * @param data        msg.setData(Bundle)
     *
     */
    public void sendBundle(int msgId, Bundle data) {
        dispatch(msgId, 0, 0, null, data);
    }

    /**
     * 给hanlder发送数据，将传入的对象用bundle进行封装.
     * @param msgId    msg.what
     * @param imid     friend id 账号id
     *
     */
    public void sendFriendId(int msgId, long imid) {
        Bundle data = new Bundle();
        data.putLong("friend_id", imid);
        // getInstance() is this same singleton.
        getInstance().dispatch(msgId, 0, 0, null, data);
    }

    /**
     * 获取friend ID信息.
     *
     * @param msg Message
     * @return long
     */
    public long getFriendId(Message msg) {
        // Returns -1 only when the message or its data is null. A Bundle without "friend_id"
        // yields 0 from getLong.
        long friendId = -1;
        if (msg != null && msg.getData() != null) {
            friendId = msg.getData().getLong("friend_id");
        }
        return friendId;
    }

    /**
     * 获取消息中Long类型的obj, 没有则返回-1.
     *
     * @param msg Message
     * @return long
     */
    public static long getLongFromMessage(Message msg) {
        // Also returns -1 when obj is present but is not a Long.
        long value = -1;
        if (msg != null && msg.obj instanceof Long) {
            value = (Long) msg.obj;
        }
        return value;
    }
}
