/*
 * Holds the tunnel that AttachmentTunnel.obtain returns for the given host, port and type at
 * construction, and returns that same tunnel later.
 */
package com.baidu.hi.attachment;

public class TunnelHolder {
    private final String type;
    private final String host;
    private final int port;
    private AttachmentTunnel tunnel;

    public TunnelHolder(String host, int port, String type) {
        this.host = host;
        this.port = port;
        this.type = type;
        tunnel = AttachmentTunnel.obtain(host, port, type);
    }

    public AttachmentTunnel getTunnel() {
        return tunnel;
    }
}
