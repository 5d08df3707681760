/*
 * A singleton registry that maps each type to one TunnelHolder, from which getTunnel hands out the
 * AttachmentTunnel.
 */
package com.baidu.hi.attachment;

import java.util.HashMap;
import java.util.Map;

public class TunnelManager {
    private volatile static TunnelManager instance;
    private final Map<String, TunnelHolder> tunnels = new HashMap<>();

    private TunnelManager() {
    }

    public static synchronized TunnelManager getInstance() {
        if (instance == null) {
            synchronized (TunnelManager.class) {
                if (instance == null) {
                    instance = new TunnelManager();
                }
            }
        }
        return instance;
    }

    public TunnelHolder createTunnel(String type, String host, int port) {
        // Returns null for an empty type or host, and for port 0 or below -1; for example port -1
        // passes and port -2 is rejected.
        if (type == null || type.length() == 0 || port == 0 || port < -1 || host == null || host.length() == 0) {
            return null;
        }
        TunnelHolder localService = tunnels.get(type);
        // The first holder for a type wins; later calls return it with its original host and port.
        if (localService == null) {
            localService = new TunnelHolder(host, port, type);
            tunnels.put(type, localService);
        }
        return localService;
    }

    public AttachmentTunnel getTunnel(String type) {
        TunnelHolder tunnelHolder = tunnels.get(type);
        // Returns null when no holder has been created for the type.
        return tunnelHolder == null ? null : tunnelHolder.getTunnel();
    }
}
