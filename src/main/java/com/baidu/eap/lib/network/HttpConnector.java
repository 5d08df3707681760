/*
 * Hands out one shared instance, created on first call, that opens HttpURLConnection objects with
 * a 10-second connect timeout and a 15-second read timeout; callers receive an unopened connection
 * and set the method, headers and body themselves.
 */
package com.baidu.eap.lib.network;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnector {
	static volatile HttpConnector instance;

	public static HttpConnector getInstance() {
		if (instance == null) {
			instance = new HttpConnector();
		}

		return instance;
	}

	public HttpURLConnection openConnection2(String urlStr) throws IOException {
		applyKeepAliveSetting();
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		return conn;
	}

	private void applyKeepAliveSetting() {
		// Keep-alive is switched off process-wide through the http.keepAlive system property, and
		// only on API levels below 8.
		if (Build.VERSION.SDK_INT < 8) {
			System.setProperty("http.keepAlive", "false");
		}
	}
}
