// Stand-in for com.baidu.apollon.eventbus.EventBus, the maker's payment SDK: hands events by key to the subscribers registered for that key (their onModuleEvent(Event)); a sticky event is kept and also handed to later subscribers.
package com.baidu.apollon.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    public enum ThreadMode {
        PostThread, MainThread, BackgroundThread, Async
    }

    public class Event {
        public final String mEventKey;
        public final Object mEventObj;

        public Event(String key, Object obj) {
            this.mEventKey = key;
            this.mEventObj = obj;
        }
    }

    private static final class Subscription {
        final Object subscriber;
        final String key;
        final ThreadMode mode;

        Subscription(Object subscriber, String key, ThreadMode mode) {
            this.subscriber = subscriber;
            this.key = key;
            this.mode = mode;
        }
    }

    private static final EventBus INSTANCE = new EventBus();

    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, Event> stickyEvents = new HashMap<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber, String key, int priority, ThreadMode mode) {
        synchronized (this) {
            subscriptions.add(new Subscription(subscriber, key, mode));
        }
    }

    public void registerSticky(Object subscriber, String key, int priority, ThreadMode mode) {
        Subscription s = new Subscription(subscriber, key, mode);
        Event sticky;
        synchronized (this) {
            subscriptions.add(s);
            sticky = stickyEvents.get(key);
        }
        if (sticky != null) {
            deliver(s, sticky);
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            if (subscriptions.get(i).subscriber == subscriber) {
                subscriptions.remove(i);
            }
        }
    }

    public void post(Event event) {
        List<Subscription> targets = new ArrayList<>();
        synchronized (this) {
            for (Subscription s : subscriptions) {
                if (s.key != null && s.key.equals(event.mEventKey)) {
                    targets.add(s);
                }
            }
        }
        for (Subscription s : targets) {
            deliver(s, event);
        }
    }

    public void postStickyEvent(Event event) {
        synchronized (this) {
            stickyEvents.put(event.mEventKey, event);
        }
        post(event);
    }

    public synchronized void removeStickyEvent(String key) {
        stickyEvents.remove(key);
    }

    private void deliver(final Subscription s, final Event event) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = s.subscriber.getClass().getMethod("onModuleEvent", Event.class);
                    m.invoke(s.subscriber, event);
                } catch (NoSuchMethodException | IllegalAccessException e) {
                    throw new IllegalStateException("subscriber has no public onModuleEvent(Event)", e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        };
        if (s.mode == ThreadMode.MainThread && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(call);
        } else {
            call.run();
        }
    }
}
