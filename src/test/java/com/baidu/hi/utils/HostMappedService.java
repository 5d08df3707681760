package com.baidu.hi.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test set-up: a small service on this machine that the app's own host mapping (HostReplacer, the
 * "/hosts" list) points 127.0.0.1 at while it runs. It answers each other path with what the test
 * gives for it, and keeps the paths, methods and request bodies it was sent, in order.
 */
public final class HostMappedService {

    public final List<String> called = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final List<String> methods = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile String domains;
    /** The host that the mapping points here, with "http://" before the endpoint when not 127.0.0.1. */
    private final String host;

    public HostMappedService(Function<String, String> answers) throws Exception {
        this("127.0.0.1", answers);
    }

    /** A service that the mapping points the app's host (e.g. an https one, "api.example") at. */
    public HostMappedService(String host, Function<String, String> answers) throws Exception {
        this.host = host;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.equals("/hosts")) {
                body = "{\"domains\":" + domains + "}";
            } else {
                called.add(path);
                methods.add(exchange.getRequestMethod());
                bodies.add(read(exchange.getRequestBody()));
                body = answers.apply(path);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        mapHosts(true);
    }

    public void stop() throws Exception {
        mapHosts(false);
        HostReplacer.getInstance().setUrl("");
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void mapHosts(boolean on) throws Exception {
        domains = on ? "[{\"ori_domain\":\"" + host + "\",\"endpoint\":\"" + ("127.0.0.1".equals(host) ? "" : "http://")
                + "127.0.0.1:" + server.getAddress().getPort() + "\",\"pattern\":\"ori\"}]" : "[]";
        HostReplacer.getInstance().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hosts");
        HostReplacer.getInstance().start();
        for (int i = 0; i < 200 && HostReplacer.getInstance().isHostReplacementNeeded() != on; i++) {
            Thread.sleep(25);
        }
        assertEquals(on, HostReplacer.getInstance().isHostReplacementNeeded());
    }
}
