/*
 * Turns an ApiRequest into an HTTP POST and a typed Response. execute resolves the request URI
 * against the configured base URL. It then either sends the request's own content as the body, or
 * moves the URI query into a form-encoded body and adds an MD5 signature from SignatureManager for
 * signed requests. sendHttp performs the exchange and reports either the HTTP status with the
 * response text or a negative code for a failure. A 200 reply is parsed as JSON into the request's
 * response class; any other result becomes an AuthException carrying the code.
 */
package com.baidu.eap.lib.network;

import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.util.Logger;
import com.baidu.eap.lib.util.UrlQueryParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class RequestExecutor {
	private SignatureManager signer;
	private final EapConfig appContext;

	public RequestExecutor(EapConfig appContext, SignatureManager signer) {
		this.appContext = appContext;
		this.signer = signer;
	}

	private String getBaseUrl() {
		return appContext.baseUrl;
	}

	/**
	 * T is unchecked: the caller must pick a T that matches request.responseClass(), or a
	 * ClassCastException surfaces at the call site.
	 */
	public <T extends Response> T execute(ApiRequest request) throws AuthException {
		String responseString = null;
		int responseCode = 0;
		Uri uri = resolveUri(request);
		Map<String, List<String>> headers = new HashMap<String, List<String>>();

		// FormRequest headers go in first, so the Content-Type put below replaces any value they
		// set.
		if (request instanceof FormRequest) {
			((FormRequest) request).fillHeaders(headers);
		}

		Pair<Integer, String> responsePair;

		// The loop makes a single attempt; after a non-200 result it waits 500 ms, leaves the loop
		// and throws with the last code.
		for (int retry = 0; retry < 1; retry++) {
			// Requests with content are sent as they are and never signed; only query-style
			// requests that are SignedRequest get a sig parameter.
			if (request instanceof IRequestWithContent) {
				IRequestWithContent contentRequest = (IRequestWithContent) request;
				String content = contentRequest.getContentString();
				headers.put("Content-Type", Collections.singletonList(contentRequest.getContentType()));
				responsePair = sendWithBody(uri, headers, content);

			} else {
				responsePair = sendWithQuery(uri, headers, request instanceof SignedRequest);
			}

			responseCode = responsePair.first;
			responseString = responsePair.second;

			Log.d("responsePair: ", "code = " + responseCode);
			Log.d("responsePair: ", "length = " + (responseString == null ? 0 : responseString.length()));
			if (responsePair.first == 200) {
				try {
					String resp = responsePair.second;
					// The response class needs a public constructor taking a JSONObject; a body
					// that is not a JSON object, a missing constructor or an exception inside it
					// all end in AuthException code -5 with the cause attached.
					Response response = (Response) request.responseClass().getConstructor(JSONObject.class).newInstance(new JSONObject(resp));
					return (T) response;
				} catch (Exception ex) {
					AuthException e = new AuthException(appContext.getContext(), -5);
					e.initCause(ex);
					throw e;
				}
			} else {
				SystemClock.sleep(500);
			}
		}
		// responseCode is either the HTTP status or one of sendHttp's negative codes, e.g. -2
		// after a socket timeout.
		throw new AuthException(appContext.getContext(), responseCode);
	}

	private Pair<Integer, String> sendWithBody(@NonNull Uri uri, @Nullable Map<String, List<String>> headers, @Nullable String body) {
		return sendHttp(headers, uri.toString(), body);
	}

	private Pair<Integer, String> sendWithQuery(@NonNull Uri uri, @Nullable Map<String, List<String>> headers, boolean isSigReq) {
		String url = stripQuery(uri);
		String queryString = uri.getEncodedQuery();

		if (isSigReq) {
			// The signature is computed over the parameters before sig itself is appended.
			Map<String, List<String>> parameters = UrlQueryParser.parseQuery(queryString);
			String sig = signer.buildSignature(parameters);

			if (sig != null) {
				Uri.Builder b = uri.buildUpon();
				b.appendQueryParameter("sig", sig);
				Uri signedUri = b.build();
				queryString = signedUri.getEncodedQuery();
			}
		}

		if (headers == null) {
			headers = new HashMap<String, List<String>>();
		}

		// Overrides any Content-Type already in the map.
		headers.put("Content-Type", Collections.singletonList("application/x-www-form-urlencoded"));

		Logger.debug("NetworkServicesend request :"+url + queryString);
		return sendHttp(headers, url, queryString);
	}

	/**
	 * Always uses POST, even when body is null. Returns (status, text) for any HTTP reply, or (-4,
	 * null) for an unknown host, (-2, null) for a timeout, (-1, null) for other I/O errors and
	 * (-5, null) for any other exception; the connection is disconnected in every case.
	 */
	Pair<Integer, String> sendHttp(@Nullable Map<String, List<String>> headers, String url, String body) {
		HttpURLConnection conn = null;
		Pair<Integer, String> responsePair = new Pair<Integer, String>(0, null);
		try {
			conn = HttpConnector.getInstance().openConnection2(url);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Language", appContext.getLocale().getLanguage());

			String uaString = System.getProperty("http.agent");
			if (uaString == null) {
				uaString = "";
			}
			// With http.agent "Dalvik/2.1.0" this gives "Dalvik/2.1.0 EAP-SDK/1.0"; with no agent
			// set, the value starts with a single space.
			conn.setRequestProperty("User-Agent", MessageFormat.format("{1}EAP-SDK/{0}", "1.0", uaString + " "));
			conn.setRequestProperty("X-Requested-With", appContext.getContext().getPackageName());

			if (headers != null) {
				// setRequestProperty replaces rather than adds, so for a header with several
				// values only the last one is sent.
				for (String key : headers.keySet()) {
					for (String value : headers.get(key)) {
						conn.setRequestProperty(key, value);
					}
				}
			}

			if (body != null) {
				conn.setDoOutput(true);
				// The body is encoded in the platform default charset.
				byte[] bytes = body.getBytes();

				// Compression is tried only when the caller's headers ask for gzip, and kept only
				// if it makes the body smaller; otherwise the header is changed to identity so the
				// server reads plain bytes.
				String encoding = conn.getRequestProperty("Content-Encoding");
				if ("gzip".equals(encoding)) {
					byte[] gzipData = gzip(bytes);
					if (gzipData.length < bytes.length) {
						bytes = gzipData;
					} else {
						Logger.info("gzip refused, due to larger content it brought");
						conn.setRequestProperty("Content-Encoding", "identity");
					}
				}
				OutputStream os = new BufferedOutputStream(conn.getOutputStream());
				os.write(bytes);
				os.flush();
				os.close();
			}

			int responseCode = conn.getResponseCode();

			String responseBody = null;
			if (responseCode != 0) {
				StringBuilder sb = new StringBuilder();
				// Statuses of 400 and above are read from the error stream, which may be null; in
				// that case the body is an empty string rather than null.
				InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
				if (in != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);
					String line = null;
					while ((line = br.readLine()) != null) {
						// Each line gets a trailing newline, so a one-line JSON reply comes back
						// with one extra "\n".
						sb.append(line).append("\n");
					}
					br.close();
				}
				responseBody = sb.toString();
			}
			responsePair = new Pair<Integer, String>(responseCode, responseBody);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			responsePair = new Pair<Integer, String>(-4, null);
		} catch (SocketTimeoutException ex) {
			ex.printStackTrace();
			responsePair = new Pair<Integer, String>(-2, null);
		} catch (IOException ex) {
			ex.printStackTrace();
			responsePair = new Pair<Integer, String>(-1, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			responsePair = new Pair<Integer, String>(-5, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return responsePair;
	}

	public Uri resolveUri(ApiRequest request) {
		Uri requestUri = request.uri();

		if (requestUri.isRelative()) {
			String base = getBaseUrl();
			if (!base.endsWith("/")) {
				base = base + "/";
			}
			String s = requestUri.toString();
			if (s.startsWith("/")) {
				s = s.substring(1);
			}
			requestUri = Uri.parse(base + s);
		}
		return requestUri;
	}

	private byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		WritableByteChannel outChannel = Channels.newChannel(new GZIPOutputStream(bos));
		ReadableByteChannel inChannel = Channels.newChannel(new ByteArrayInputStream(data));
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		while (inChannel.read(buffer) > 0) {
			buffer.flip();
			outChannel.write(buffer);
			// compact keeps any bytes not yet written for the next round instead of dropping them.
			buffer.compact();
		}
		inChannel.close();
		// Closing the output channel closes the GZIPOutputStream, which writes the gzip trailer;
		// this must happen before toByteArray, or the data would be incomplete.
		outChannel.close();
		return bos.toByteArray();
	}

	/**
	 * Cuts at the first '?'; a string that begins with '?' is returned whole because idx must be
	 * above 0.
	 */
	private String stripQuery(Uri uri) {
		String uriString = uri.toString();
		int idx = uriString.indexOf("?");
		if (idx > 0 && idx < uriString.length()) {
			uriString = uriString.substring(0, idx);
		}
		return uriString;
	}
}
