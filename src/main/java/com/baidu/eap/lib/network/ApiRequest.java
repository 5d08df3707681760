package com.baidu.eap.lib.network;

import android.net.Uri;

/**
 * A call to the auth server: where it goes (relative to the base URL unless absolute) and the
 * Response subclass its JSON reply is parsed into (through a constructor taking a JSONObject).
 */
public interface ApiRequest<T extends Response> {

    Uri uri();

    Class<T> responseClass();
}
