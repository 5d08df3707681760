package com.baidu.eap.lib;

import android.content.Context;

import com.baidu.eap.lib.internal.EapComponentFactory;
import com.baidu.eap.server.AuthServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Sets the login library up as a client does (AuthRegistry.init with a config), pointed at the
 * auth server's stand-in and its public key.
 */
public final class EapTestSetup {

    private EapTestSetup() {
    }

    public static IEAPSessionManager init(Context context, AuthServerStandIn server) throws Exception {
        File keyFile = File.createTempFile("eap-public", ".der");
        keyFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(keyFile)) {
            out.write(server.getPublicKey());
        }
        // The factory is a process-wide singleton: each test gets a fresh one.
        setStatic(EapComponentFactory.class, "instance", null);
        setStatic(AuthRegistry.class, "initialized", false);
        AuthRegistry.init(new EapConfig.Builder(context)
                .setBaseUrl(server.getBaseUrl())
                .setPubKeyUri(keyFile.toURI().toString())
                .setAppKey("test-app-key")
                .build());
        return AuthRegistry.getSessionManager();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
