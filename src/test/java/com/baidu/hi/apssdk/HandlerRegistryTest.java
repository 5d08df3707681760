/*
 * Registers two main-looper handlers with the shared HandlerRegistry. It dispatches one message
 * with a Bundle and one without, and checks which handlers received each. Delivery goes through
 * the looper, so each dispatch is followed by idling it before counting. The finally block
 * unregisters both handlers, so the singleton holds none of them after the test.
 */
package com.baidu.hi.apssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wireless-screen plugin's screens and its cast service talk through HandlerRegistry: a
 * message sent once reaches every registered handler.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerRegistryTest {

    /**
     * Keeps a copy made with Message.obtain, because the looper recycles the original message once
     * handleMessage returns.
     */
    private static Handler recorder(final List<Message> got) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        };
    }

    @Test
    public void aMessageReachesEveryRegisteredHandlerUntilItUnregisters() {
        List<Message> first = new ArrayList<>();
        List<Message> second = new ArrayList<>();
        Handler a = recorder(first);
        Handler b = recorder(second);
        HandlerRegistry registry = HandlerRegistry.getInstance();
        registry.registerHandler(a);
        registry.registerHandler(b);
        try {
            Bundle data = new Bundle();
            data.putString("code", "123456");
            // Both registered handlers should receive this what value together with the Bundle.
            registry.dispatchWhatWithData(15728642, data);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, first.size());
            assertEquals(1, second.size());
            assertEquals(15728642, first.get(0).what);
            assertEquals("123456", second.get(0).getData().getString("code"));

            // Once a is unregistered, only b sees the next dispatch: first stays at 1 and second
            // goes to 2.
            registry.unregisterHandler(a);
            registry.dispatchWhat(15728641);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, first.size());
            assertEquals(2, second.size());
            assertEquals(15728641, second.get(1).what);
        } finally {
            // Runs even when an assertion fails, so a failing test leaves no handler registered.
            registry.unregisterHandler(a);
            registry.unregisterHandler(b);
        }
        // getInstance returns the same registry on every call.
        assertSame(registry, HandlerRegistry.getInstance());
    }
}
