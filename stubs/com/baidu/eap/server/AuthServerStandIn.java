// Stand-in for the auth server of the login library (com.baidu.eap.lib), which can't be reached
// here. A plain HTTP server on this machine (127.0.0.1, a free port) that answers the library's
// calls (login, logout, countries, captcha, device-binding tips, signed third-party login) the way
// its code reads them: any non-empty account signs in with the password it gives (there is no
// account store), an empty account or password is refused, a login whose timestamp is off the
// server's clock gets code 445 with the server time, a secret message is accepted only as it was
// given out, logout drops the tokens it issued, a signed call is accepted only with the signature
// of the sign key a test sets. Login messages are encrypted with a key pair of its own: point the
// config's pubKeyUri at the public key it hands out.
package com.baidu.eap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class AuthServerStandIn {

    public static final int CODE_OK = 200;
    /** The request lacks something it needs (an empty account or password). */
    public static final int CODE_BAD_REQUEST = 400;
    /** The session's tokens are not ones this server issued (or they were logged out). */
    public static final int CODE_SESSION_INVALID = 401;
    /** The login timestamp is off the server's clock; data.serverTime gives the clock. */
    public static final int CODE_TIME_NOT_SYNC = 445;
    /** A secret message or signature that does not match. */
    public static final int CODE_FORBIDDEN = 403;

    /** How far a login timestamp may be from the server's clock, in milliseconds. */
    static final long TIMESTAMP_WINDOW_MS = 5 * 60 * 1000L;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final KeyPair keyPair;
    private HttpServer server;
    private volatile long clockOffsetMs;
    private volatile String signKey;
    /** eapToken to account of the sessions given out and not logged out. */
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    /** account to the secret message given for its next login. */
    private final Map<String, String> secretMessages = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    public AuthServerStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
    }

    public AuthServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The base URL the library's config takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The X.509 (DER) public key that login messages are to be encrypted with. */
    public byte[] getPublicKey() {
        return keyPair.getPublic().getEncoded();
    }

    /** Moves the server's clock against this machine's, in milliseconds. */
    public void setClockOffset(long clockOffsetMs) {
        this.clockOffsetMs = clockOffsetMs;
    }

    /** The key that signed calls are checked with (the client's sign key). */
    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    /** Whether a session with this eapToken was given out and not logged out. */
    public boolean hasSession(String eapToken) {
        return sessions.containsKey(eapToken);
    }

    /** The paths of the calls received, in order. */
    public List<String> getPaths() {
        synchronized (paths) {
            return new ArrayList<String>(paths);
        }
    }

    private long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        Map<String, String> params = parseQuery(readAll(exchange.getRequestBody()));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            params.putAll(parseQuery(query));
        }
        JSONObject reply;
        try {
            if (path.endsWith("/user/login")) {
                reply = login(params);
            } else if (path.endsWith("/auth/logout")) {
                reply = logout(params);
            } else if (path.endsWith("/common/getCountryCode")) {
                reply = countries();
            } else if (path.endsWith("/common/verify/image/generator")) {
                reply = captcha(params);
            } else if (path.endsWith("/third/sdk/login")) {
                reply = thirdLogin(params);
            } else if (path.endsWith("/policy/bind/errorTips")) {
                reply = bindErrorTips();
            } else {
                send(exchange, 404, "");
                return;
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
            return;
        }
        send(exchange, 200, reply.toString());
    }

    private JSONObject login(Map<String, String> params) throws Exception {
        Map<String, String> msg = parseQuery(decrypt(params.get("loginMsg")));
        String account = msg.get("username");
        boolean withPassword = Boolean.parseBoolean(params.get("loginFlag"));
        if (isEmpty(account)) {
            return result(CODE_BAD_REQUEST, "account is empty", null);
        }
        long timestamp = Long.parseLong(msg.get("timestamp"));
        if (Math.abs(now() - timestamp) > TIMESTAMP_WINDOW_MS) {
            return result(CODE_TIME_NOT_SYNC, "time not in sync",
                    new JSONObject().put("serverTime", now()));
        }
        if (withPassword) {
            // The password comes URL-encoded inside the (encoded) message.
            String password = msg.get("password") == null ? null : URLDecoder.decode(msg.get("password"), "UTF-8");
            if (isEmpty(password)) {
                return result(CODE_BAD_REQUEST, "password is empty", null);
            }
        } else {
            String secret = msg.get("sMsg");
            if (isEmpty(secret) || !secret.equals(secretMessages.get(account))) {
                return result(CODE_FORBIDDEN, "secret message not accepted", null);
            }
        }
        String eapToken = UUID.randomUUID().toString();
        sessions.put(eapToken, account);
        JSONObject data = new JSONObject()
                .put("uid", account.hashCode() & 0x7fffffffL)
                .put("account", account)
                .put("eapToken", eapToken)
                .put("loginToken", UUID.randomUUID().toString())
                .put("serverTime", now());
        if (Boolean.parseBoolean(params.get("isRememberMe"))) {
            String secret = UUID.randomUUID().toString();
            secretMessages.put(account, secret);
            data.put("sMsg", secret);
        }
        return result(CODE_OK, "", data);
    }

    private JSONObject logout(Map<String, String> params) throws JSONException {
        String eapToken = params.get("eapToken");
        if (eapToken == null || sessions.remove(eapToken) == null) {
            return result(CODE_SESSION_INVALID, "session not found", null);
        }
        return result(CODE_OK, "", null);
    }

    private JSONObject countries() throws JSONException {
        JSONArray list = new JSONArray()
                .put(country(86, "\u4e2d\u56fd", "China", "CN"))
                .put(country(852, "\u4e2d\u56fd\u9999\u6e2f", "Hong Kong", "HK"))
                .put(country(1, "\u7f8e\u56fd", "United States", "US"));
        return new JSONObject().put("code", CODE_OK).put("msg", "").put("data", list);
    }

    private JSONObject captcha(Map<String, String> params) throws JSONException {
        String vcodeKey = UUID.randomUUID().toString();
        JSONObject data = new JSONObject()
                .put("imageUrl", getBaseUrl() + "captcha/" + vcodeKey + ".png")
                .put("vcodeKey", vcodeKey);
        return result(CODE_OK, "", data);
    }

    /**
     * A signed call: its "sig" must be the MD5 (hex) of its other non-blank parameters, sorted by
     * URL-encoded name then value, written "name=value&", followed by "sign_key=" and the key.
     */
    private JSONObject thirdLogin(Map<String, String> params) throws Exception {
        Map<String, String> signed = new HashMap<String, String>(params);
        String sig = signed.remove("sig");
        if (sig == null || signKey == null || !sig.equals(signatureOf(signed))) {
            return result(CODE_FORBIDDEN, "signature not accepted", null);
        }
        String ticket = params.get("bduss");
        if (isEmpty(ticket)) {
            return result(CODE_BAD_REQUEST, "third-party ticket is empty", null);
        }
        String account = "third_" + Integer.toHexString(ticket.hashCode());
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        JSONObject data = new JSONObject()
                .put("account", account)
                .put("uid", account.hashCode() & 0x7fffffffL)
                .put("token", token)
                .put("utype", Integer.parseInt(params.get("thirdType")))
                .put("tid", ticket)
                .put("ttoken", UUID.randomUUID().toString())
                .put("taccount", account);
        return result(CODE_OK, "", data);
    }

    private String signatureOf(Map<String, String> params) throws Exception {
        List<String> names = new ArrayList<String>(params.keySet());
        Collections.sort(names, new java.util.Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                try {
                    return URLEncoder.encode(a, "UTF-8").compareTo(URLEncoder.encode(b, "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String value = params.get(name);
            if (value != null && !value.trim().isEmpty()) {
                sb.append(name).append('=').append(value).append('&');
            }
        }
        sb.append("sign_key=").append(signKey);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(UTF8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** What a user whose phone is wrong is told to do; the tips sit at the top level. */
    private JSONObject bindErrorTips() throws JSONException {
        return result(CODE_OK, "", null)
                .put("message1", "This phone number is not the one on record.")
                .put("message2", "Ask your administrator to change it, then bind again.");
    }

    private static JSONObject country(int code, String zh, String en, String iso) throws JSONException {
        return new JSONObject().put("code", code).put("zh-Hans", zh).put("en", en).put("ISO3166", iso);
    }

    private static JSONObject result(int code, String msg, JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject().put("code", code).put("msg", msg).put("type", 0);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    /** RSA blocks joined, as Base64 text. */
    private String decrypt(String base64) throws Exception {
        byte[] data = Base64.getDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        int block = (((RSAPrivateKey) keyPair.getPrivate()).getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.trim().split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
        return params;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
