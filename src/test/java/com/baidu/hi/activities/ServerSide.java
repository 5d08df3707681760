package com.baidu.hi.activities;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.net.NetManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Test set-up: the server's side of the chat core's connection. The commands the app sent and
 * still waits an answer for (as the app keeps them, by sequence number), and the server's answer,
 * handed to the app the way the chat core hands over a received packet.
 */
public final class ServerSide {

    private ServerSide() {
    }

    public static void answer(String head, String body) throws Exception {
        Field callback = NetManager.class.getDeclaredField("coreCallback");
        callback.setAccessible(true);
        Object core = callback.get(NetManager.getInstance());
        Method received = core.getClass().getMethod("onPacketReceived", byte[].class, int.class, long.class);
        received.setAccessible(true);
        received.invoke(core, (head + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8), 0, 0L);
    }

    /** The newest command of this type that waits for its answer, or null. */
    public static <T extends ProtocolCommand> T waiting(Class<T> type) throws Exception {
        Method timeouts = NetManager.class.getDeclaredMethod("getCommandTimeoutManager");
        timeouts.setAccessible(true);
        Object manager = timeouts.invoke(NetManager.getInstance());
        Object registry = field(manager, "registry");
        Map<?, ?> pending = (Map<?, ?>) field(registry, "pending");
        T newest = null;
        for (Object entry : pending.values()) {
            ProtocolCommand command = (ProtocolCommand) entry.getClass().getMethod("getCommand").invoke(entry);
            if (type.isInstance(command) && (newest == null || command.seq > newest.seq)) {
                newest = type.cast(command);
            }
        }
        return newest;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
