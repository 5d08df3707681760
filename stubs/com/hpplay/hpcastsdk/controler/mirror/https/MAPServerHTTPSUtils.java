// Stand-in for com.hpplay.hpcastsdk.controler.mirror.https.MAPServerHTTPSUtils, of the screen-cast
// SDK: its requests to the cast directory (MAP) server. There is no directory server here: every
// request reports that the connection was refused to the listener and answers null.
package com.hpplay.hpcastsdk.controler.mirror.https;

import com.hpplay.hpcastsdk.controler.mirror.IHappyCastEventListener;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;

import org.json.JSONObject;

public class MAPServerHTTPSUtils {
    private final IHappyCastEventListener listener;

    public MAPServerHTTPSUtils(IHappyCastEventListener listener) {
        this.listener = listener;
    }

    private JSONObject refused() {
        if (listener != null) {
            listener.onStage1MAPServerEventCallBack(
                    HappyCastEventUtils.HappyCastMAPServerEventCode.EVENT_ERROR_MAPSERVER_NETWORKCONN_FAIL_REFUSED);
        }
        return null;
    }

    public JSONObject getHttpsRemoteDeviceResponse(String host, int port, String filterKey, int pageIndex, int pageSize) {
        return refused();
    }

    public JSONObject getHttpsUrlConnectionResponse(String host, int port, String screenCode) {
        return refused();
    }
}
