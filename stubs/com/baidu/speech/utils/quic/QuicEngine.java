// Stand-in for com.baidu.speech.utils.quic.QuicEngine of the speech SDK, its QUIC network engine.
// No QUIC here: it keeps the settings the app gives (use QUIC, external engine, pre-connect host)
// and reports them as its parameters.
package com.baidu.speech.utils.quic;

import java.util.HashMap;

public class QuicEngine {

    public static boolean useQuic;
    public static boolean USE_EXTERNAL_ENGINE;
    private static String preConnectHost;
    private static final QuicEngine INSTANCE = new QuicEngine();
    private Object turbonetEngine;

    public static QuicEngine getInstance() {
        return INSTANCE;
    }

    public static void setPreConnectHost(String host) {
        preConnectHost = host;
    }

    public void setTurbonetEngine(Object engine) {
        turbonetEngine = engine;
    }

    public static HashMap getTurbonetParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("use_quic", useQuic);
        params.put("use_external_engine", USE_EXTERNAL_ENGINE);
        params.put("pre_connect_host", preConnectHost);
        params.put("has_engine", INSTANCE.turbonetEngine != null);
        return params;
    }
}
