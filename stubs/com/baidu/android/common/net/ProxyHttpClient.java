// Stand-in for com.baidu.android.common.net.ProxyHttpClient, the maker's common library: an HTTP
// client for the app's plain downloads; here Apache HttpClient's DefaultHttpClient (served).
package com.baidu.android.common.net;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class ProxyHttpClient extends DefaultHttpClient {
    public ProxyHttpClient(Context context) {
        super();
    }

    /** Runs the request; an IOException comes back as it is. */
    public HttpResponse executeSafely(HttpUriRequest request) throws IOException {
        return execute(request);
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
