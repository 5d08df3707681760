/*
 * Static helpers that send one HTTP GET or POST each through Apache HttpClient and return results
 * as a two-element string array. Every request builds its own client with connect and read
 * timeouts, seeds a cookie store from a serialized cookie string, runs the request and then shuts
 * the connection manager down. For the cookie-returning methods, element 0 holds the response body
 * and element 1 holds the store's cookies re-serialized by MapToString in the same format
 * StringToMap reads. Three of them also strip a wrapper from the body when it looks like name( ...
 * ). The file-upload POST instead returns the status code and body.
 */
package com.baidu.hi.plugin.logcenter.utils;

import com.baidu.hi.plugin.logcenter.DebugLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * Log tag passed to DebugLogUtil.e by the request methods, except for the file-read failure in
	 * the upload method.
	 */
	public static final String TAG = HttpUtil.class.getSimpleName();
	/**
	 * Scheme names registered in the SchemeRegistry; HTTPS is also the prefix tested to choose how
	 * the client is built.
	 */
	private static final String HTTP = "http";
	private static final String HTTPS = "https";

    /**
     * Delegates with charset "utf-8", so the body is decoded as UTF-8 and gets the same wrapper
     * stripping as the full overload.
     */
    public static String[] GetResponse(String url,String cookies, String referer,int nTimeOut){
    	return GetResponse(url, cookies, referer, "utf-8",nTimeOut);
    }

	/**
	 * Returns {body, cookies}; on any request failure the body is "" and the cookie element still
	 * reflects the cookie store.
	 */
	public static String[] GetResponse(String url,String cookies, String referer,String charset,final int nTimeOut){
		String[] strResult = new String[2];		
		final HttpParams httpParams = new BasicHttpParams();
		// nTimeOut is in milliseconds and is used for both the connect timeout and the socket read
		// timeout.
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, nTimeOut);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, nTimeOut);
		org.apache.http.params.HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		DefaultHttpClient httpClient = null;
		// The test is case-sensitive, so only URLs starting with lowercase "https" take the
		// scheme-registry branch. The httpParams built above, and so the timeouts, are handed only
		// to the client built in that branch.
		if(!url.startsWith(HTTPS)){
			httpClient = new DefaultHttpClient();	
			org.apache.http.client.params.HttpClientParams.setCookiePolicy(httpClient.getParams(), "compatibility");
		} else {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            try {
                // An https client gets its own registry, so plain http on port 80 is registered as
                // well for any redirect or URL that uses it.
                schemeRegistry.register(new Scheme(HTTP,PlainSocketFactory.getSocketFactory(), 80));                
                SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                // Both entries use the scheme name "https"; the registry keys entries by name, so
                // the 443 entry registered next is the one kept.
                schemeRegistry.register(new Scheme(HTTPS, sf, 8443));
                schemeRegistry.register(new Scheme(HTTPS, sf, 443));
            } catch (KeyStoreException e) {
				// Any SSL setup failure is only logged; the client below is still built from
				// whatever schemes were registered before the exception.
				DebugLogUtil.e(TAG, e);
			} catch (NoSuchAlgorithmException e) {
				DebugLogUtil.e(TAG, e);
			} catch (KeyManagementException e) {
				DebugLogUtil.e(TAG, e);
			} catch (UnrecoverableKeyException e) {
				DebugLogUtil.e(TAG, e);
			}
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(ccm, httpParams);	
		}
		HttpGet httpGet = new HttpGet(url);
		httpGet.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);

		if (referer != null && referer.length() != 0){
			httpGet.setHeader("Referer", referer);
		}
		
		// The client-level policy is set twice in a row; the "compatibility" call below is applied
		// last, and the request-level BROWSER_COMPATIBILITY parameter set above also applies to
		// this GET.
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.RFC_2965);
		
		org.apache.http.client.params.HttpClientParams.setCookiePolicy(httpClient.getParams(), "compatibility");			
		
		CookieStore cookieStore = (CookieStore)new BasicCookieStore();
		cookieStore.clear();
		
		// Each name/value from the serialized string becomes a version-0 cookie with the fixed
		// domain and path "/", so it is only sent to hosts that match that domain.
		HashMap<String, String> cm = StringToMap(cookies);
		for (String key: cm.keySet()){
			BasicClientCookie c = new BasicClientCookie(key, cm.get(key));
			c.setVersion(0);
			c.setDomain("service.example");
			c.setPath("/");
			cookieStore.addCookie(c);						
		}
		
		// The same store object stays referenced after the request, so cookies set by the server
		// are added to it and read back below.
		httpClient.setCookieStore(cookieStore);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity(); // 取出响应字符串
			// EntityUtils.toString uses the given charset to decode the body.
			strResult[0] = EntityUtils.toString(entity, charset);
		}catch(ClientProtocolException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(IOException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(Exception e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		} finally {
			// Shutdown runs on success and failure and releases the per-call connection manager;
			// the cookie store is a separate object and stays readable afterwards.
			httpClient.getConnectionManager().shutdown();
		}
		
		// Sent and received cookies are merged by name, so a server cookie with the same name as a
		// sent one replaces its value in the returned string.
		List<Cookie> cookies1 = cookieStore.getCookies();
		HashMap<String, String> cm1 = new HashMap<String, String>();
		for(Cookie ck:cookies1){
			cm1.put(ck.getName(), ck.getValue());			
		}
		strResult[1] = MapToString(cm1);
		
		httpGet.abort();
		
		// An empty body, including one set after a failure, is returned as is without stripping.
		if (strResult[0].length() == 0){
			;
		}else {
			try {
				// Removes a wrapper such as cb(...): the result starts after the first '(' and
				// ends before the last character only if that character is ')'. For "cb({a})", s
				// is 2, the length is 7 and the last ')' is at 6, so e becomes 6 and substring(3,
				// 6) gives "{a}". Without '(' s is -1, so the text starts at index 0.
				int s = strResult[0].indexOf("(");
				int e = strResult[0].lastIndexOf(")");
				e = (e == strResult[0].length() - 1) ? strResult[0].length() - 1: strResult[0].length();
				strResult[0] = strResult[0].substring(s + 1, e);
			} catch (Throwable e) {	
				e.printStackTrace();
			}
		}
		
		return strResult;
	}
	
	/**
	 * Same GET flow as GetResponse but always decodes as UTF-8 and returns the body without any
	 * wrapper stripping; an empty referer string is still sent as a header.
	 */
	public static String[] GetResponseNormal(String url,String cookies, String referer,int nTimeOut){
		String[] strResult = new String[2];		
		final HttpParams httpParams = new BasicHttpParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, nTimeOut);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, nTimeOut);
		org.apache.http.params.HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		DefaultHttpClient httpClient = null;
		if(!url.startsWith(HTTPS)){
			httpClient = new DefaultHttpClient();		
		} else {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
                try {
                	schemeRegistry.register(new Scheme(HTTP,PlainSocketFactory.getSocketFactory(), 80));
                    
                    SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
                    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    
                    schemeRegistry.register(new Scheme(HTTPS, sf, 8443));
                	schemeRegistry.register(new Scheme(HTTPS, sf, 443));
                } catch (KeyStoreException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (NoSuchAlgorithmException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (KeyManagementException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (UnrecoverableKeyException e) {
                	DebugLogUtil.e(TAG, e);
    			}
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(ccm, httpParams);	
		}
		HttpGet httpGet = new HttpGet(url);
				
		if(referer != null)
            httpGet.setHeader("Referer", referer);
	
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.RFC_2965);
		
		org.apache.http.client.params.HttpClientParams.setCookiePolicy(httpClient.getParams(), "compatibility");	
		
		// The request-level BROWSER_COMPATIBILITY parameter is set below, after the client policy,
		// and the order does not matter because the client has not executed yet.
		CookieStore cookieStore = (CookieStore)new BasicCookieStore();
		
		httpGet.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		
		HashMap<String, String> cm = StringToMap(cookies);
		for (String key: cm.keySet()){
			BasicClientCookie c = new BasicClientCookie(key, cm.get(key));
			c.setVersion(0);
			c.setDomain("service.example");
			c.setPath("/");
			cookieStore.addCookie(c);						
		}
		httpClient.setCookieStore(cookieStore);
		

		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity(); // 取出响应字符串
			strResult[0] = EntityUtils.toString(entity, "utf-8");
		}catch(ClientProtocolException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(IOException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(Exception e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		List<Cookie> cookies1 = cookieStore.getCookies();
		HashMap<String, String> cm1 = new HashMap<String, String>();
		for(Cookie ck:cookies1){
			cm1.put(ck.getName(), ck.getValue());			
		}
		strResult[1] = MapToString(cm1);
		
		httpGet.abort();
		
		// Element 0 is "" after any request failure; element 1 holds the cookies left in the
		// store.
		return strResult;
	}
	
	/**
	 * Posts params as a UTF-8 URL-encoded form. params must not be null since its key set is read
	 * directly.
	 */
	public static String[] GetPostResponse(String url, Map<String, String> params, String cookies, String referer, int nTimeOut){
		String[] strResult = new String[2];

		final HttpParams httpParams = new BasicHttpParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, nTimeOut);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, nTimeOut);		
		// Unlike the GET methods, no HTTP/1.1 protocol version is set on httpParams here.
		DefaultHttpClient httpClient = null;		
		if(!url.startsWith(HTTPS)){
			httpClient = new DefaultHttpClient();		
		} else {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
                try {
                	schemeRegistry.register(new Scheme(HTTP,PlainSocketFactory.getSocketFactory(), 80));
                    
                    SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
                    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    
                    schemeRegistry.register(new Scheme(HTTPS, sf, 8443));
                	schemeRegistry.register(new Scheme(HTTPS, sf, 443));
        		} catch (KeyStoreException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (NoSuchAlgorithmException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (KeyManagementException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (UnrecoverableKeyException e) {
                	DebugLogUtil.e(TAG, e);
    			}
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(ccm, httpParams);	
		}	
		
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.RFC_2965);
	
		org.apache.http.client.params.HttpClientParams.setCookiePolicy(httpClient.getParams(), "compatibility");	

		CookieStore cookieStore = (CookieStore)new BasicCookieStore();
		
		HashMap<String, String> cm = StringToMap(cookies);
		for (String key: cm.keySet()){
			BasicClientCookie c = new BasicClientCookie(key, cm.get(key));
			c.setVersion(0);
			c.setDomain("service.example");
			c.setPath("/");
			cookieStore.addCookie(c);						
		}
		
		httpClient.setCookieStore(cookieStore);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		
		// Each map entry becomes one form pair; the order follows the map's key order.
		Object[] k = params.keySet().toArray();
		for (int i = 0; i < k.length; i++){
			nvps.add(new BasicNameValuePair((String)k[i], params.get(k[i])));
		}
		
		UrlEncodedFormEntity ent = null;
		
		try {
			ent = new UrlEncodedFormEntity(nvps, "utf-8");
		}catch(UnsupportedEncodingException e){
			DebugLogUtil.e(TAG, e);
			// If encoding fails, ent stays null and the POST is sent with no body.
			ent = null;
		}
		
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Referer", referer);
		httpPost.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		httpPost.setEntity(ent);
		
		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity(); // 取出响应字符串
			strResult[0] = EntityUtils.toString(entity, "utf-8");
		}catch(ClientProtocolException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(IOException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(Exception e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		List<Cookie> cookies1 = cookieStore.getCookies();
		HashMap<String, String> cm1 = new HashMap<String, String>();
		for(Cookie ck:cookies1){
			cm1.put(ck.getName(), ck.getValue());			
		}
		strResult[1] = MapToString(cm1);		
		
		httpPost.abort();

		if (strResult[0].length() == 0){
			;
		}else {
			try {
				int s = strResult[0].indexOf("(");
				// Here the start index is only 2 when '(' is at index 1, otherwise 0, so a wrapper
				// is skipped only when it is exactly one character plus '('. For "x({a})" (length
				// 6), '(' is at 1 so s is 2, and ')' is the last character at 5, so e is 5 and the
				// result is "{a}". For "ab({a})" the start stays 0.
				s = (s == 1) ? 2 : 0; 
				int e = strResult[0].lastIndexOf(")");
				e = (e == strResult[0].length() - 1) ? strResult[0].length() - 1: strResult[0].length();
				strResult[0] = strResult[0].substring(s, e);
			} catch (Throwable e) {	
				e.printStackTrace();
			}
		}
		
		return strResult;
	}

	/**
	 * Posts the given string as a UTF-8 StringEntity body and returns {body, cookies}; the body is
	 * stripped with the same rule as the form POST.
	 */
	public static String[] GetPostResponse(String url, String entity, String cookies, String referer, int nTimeOut){
		String[] strResult = new String[2];

		final HttpParams httpParams = new BasicHttpParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, nTimeOut);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, nTimeOut);		
		
		DefaultHttpClient httpClient = null;		
		if(!url.startsWith(HTTPS)){
			httpClient = new DefaultHttpClient();			
		} else {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
                try {
                	schemeRegistry.register(new Scheme(HTTP,PlainSocketFactory.getSocketFactory(), 80));
                    
                    SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
                    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    
                    schemeRegistry.register(new Scheme(HTTPS, sf, 8443));
                	schemeRegistry.register(new Scheme(HTTPS, sf, 443));
        		} catch (KeyStoreException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (NoSuchAlgorithmException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (KeyManagementException e) {
                	DebugLogUtil.e(TAG, e);
    			} catch (UnrecoverableKeyException e) {
                	DebugLogUtil.e(TAG, e);
    			}
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(ccm, httpParams);
		}

		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.RFC_2965);
		
		org.apache.http.client.params.HttpClientParams.setCookiePolicy(httpClient.getParams(), "compatibility");	

		CookieStore cookieStore = (CookieStore)new BasicCookieStore();
		
		HashMap<String, String> cm = StringToMap(cookies);
		for (String key: cm.keySet()){
			BasicClientCookie c = new BasicClientCookie(key, cm.get(key));
			c.setVersion(0);
			c.setDomain("service.example");
			c.setPath("/");
			cookieStore.addCookie(c);						
		}
		
		httpClient.setCookieStore(cookieStore);

		StringEntity ent = null;
		
		try {
            // If this fails, ent stays null and the POST is sent with no body.
            ent = new StringEntity(entity, "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}

		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Referer", referer);
		httpPost.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		httpPost.setEntity(ent);
		
		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entitys = response.getEntity(); // 取出响应字符串
            strResult[0] = EntityUtils.toString(entitys, "utf-8");
		}catch(ClientProtocolException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(IOException e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		}catch(Exception e){
			DebugLogUtil.e(TAG, e);
			strResult[0] = "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		List<Cookie> cookies1 = cookieStore.getCookies();
		HashMap<String, String> cm1 = new HashMap<String, String>();
		for(Cookie ck:cookies1){
			cm1.put(ck.getName(), ck.getValue());			
		}
		strResult[1] = MapToString(cm1);		
		
		httpPost.abort();

		if (strResult[0].length() == 0){
			;
		}else {
			// This stripping has no catch around it; the slicing rule is the same as in the form
			// POST above.
			int s = strResult[0].indexOf("(");
			s = (s == 1) ? 2 : 0; 
			int e = strResult[0].lastIndexOf(")");
			e = (e == strResult[0].length() - 1) ? strResult[0].length() - 1: strResult[0].length();
			strResult[0] = strResult[0].substring(s, e);
		}	
		
		return strResult;
	}

	
	/**
	 * Parses the format MapToString writes, "name"="value"; repeated, into a map. null or ""
	 * yields an empty map.
	 */
	private static HashMap<String, String> StringToMap(String cookies){

		HashMap<String, String> cm = null;
		try {
			cm = new HashMap<String, String>();
			
			if (cookies == null || cookies.length() == 0)
				return cm;
			
			// Splitting on the quote-semicolon pair leaves pieces like "a"="1 (leading quote
			// kept). split drops the trailing empty piece after the final ";".
			String [] ct = cookies.split("\";");

			for (int i = 0; i < ct.length; i++){
				// substring(1) removes the leading quote, then splitting on "=" with quotes gives
				// name and value. For "a"="1 this yields [a, 1]. Pieces that do not split into
				// exactly two parts are skipped.
				String[] ct1 = ct[i].substring(1).split("\"=\"");
				if (ct1.length == 2){
					cm.put(ct1[0], ct1[1]);				
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any parse failure, such as substring(1) on an empty piece from a leading ";",
			// discards everything parsed so far and returns an empty map.
			cm = new HashMap<String, String>();			
		}
		return cm;
	}
	
	private static String MapToString(HashMap<String, String> cm){
		String cb = "";
		for (String key: cm.keySet()){
			// Writes each entry as "name"="value"; with quotes. The string has no separator other
			// than the semicolon, and entry order follows HashMap iteration.
			cb += "\"" + key + "\"=\"" + cm.get(key) + "\";";
		}
		return cb;
	}


    /**
     * Posts sendString's UTF-8 bytes followed by the file's bytes as one application/octet-stream
     * body. It returns {status code, body} on a response. If reading the file fails with an
     * IOException, both elements are null, and they also stay null when execute throws.
     */
    public static String[] getPostResponse(final String uri,final File file,int nTimeOut,final String sendString) {
        final String[] strResult = new String[2];
        final HttpParams httpParams = new BasicHttpParams();
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, nTimeOut);
        org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, nTimeOut);
        DefaultHttpClient httpClient = null;
        if (!uri.startsWith(HTTPS)) {
            httpClient = new DefaultHttpClient();
        } else {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            try {
                schemeRegistry.register(new Scheme(HTTP,
                        PlainSocketFactory.getSocketFactory(), 80));

                SSLSocketFactory sf = new SSLSocketFactory(
                        (KeyStore) null);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                schemeRegistry.register(new Scheme(HTTPS, sf, 8443));
                schemeRegistry.register(new Scheme(HTTPS, sf, 443));
            } catch (KeyStoreException e) {
                DebugLogUtil.e(TAG, e);
            } catch (NoSuchAlgorithmException e) {
                DebugLogUtil.e(TAG, e);
            } catch (KeyManagementException e) {
                DebugLogUtil.e(TAG, e);
            } catch (UnrecoverableKeyException e) {
                DebugLogUtil.e(TAG, e);
            } catch (Exception e) {
                DebugLogUtil.e(TAG, e);
            }
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(ccm, httpParams);
        }

        HttpPost httpPost = new HttpPost(uri);
        httpPost.addHeader(new BasicHeader("Content-Type", "application/octet-stream"));
        ByteArrayOutputStream bos = null;
        FileInputStream fi = null;
        try {
            bos = new ByteArrayOutputStream();
            // The prefix is written first, so the server receives sendString immediately followed
            // by the raw file content with no separator.
            byte[] buffer = sendString.getBytes(Charset.forName("UTF-8"));
            bos.write(buffer);
            fi = new FileInputStream(file);
            // The file is read in chunks of up to 50 KB, and the whole body is kept in memory
            // before sending.
            buffer = new byte[1024 * 50];
            int count = -1;
            while (-1 != (count = fi.read(buffer))) {
                bos.write(buffer, 0, count);
            }
            byte[] sendByte = bos.toByteArray();
            ByteArrayEntity entity = new ByteArrayEntity(sendByte);
            // Wrapping in BufferedHttpEntity gives a repeatable entity backed by the bytes already
            // in memory.
            httpPost.setEntity(new BufferedHttpEntity(entity));
        } catch (IOException e) {
            DebugLogUtil.e("Http Post IOException", e);
            return strResult;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Both streams are closed here whether reading succeeded or not; a close failure is
            // only printed.
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            HttpResponse execute = httpClient.execute(httpPost);
            if (null != execute && execute.getStatusLine() != null) {
                int statusCode = execute.getStatusLine().getStatusCode();
                HttpEntity entity = execute.getEntity();
                String result = EntityUtils.toString(
                        entity, "utf-8");
                // The status code is stored as text in element 0 and the body is stored in element
                // 1, whatever the status code.
                strResult[0] = Integer.toString(statusCode);
                strResult[1] = result;
            }

        } catch (ClientProtocolException e) {
            DebugLogUtil.e(TAG, e);
        } catch (IOException e) {
            DebugLogUtil.e(TAG, e);
        } catch (Exception e) {
            DebugLogUtil.e(TAG, e);
        } finally {
            // Aborting the post and shutting down the manager release this call's connection
            // whether or not the request succeeded.
            httpPost.abort();
            httpClient.getConnectionManager().shutdown();
        }
        return strResult;
    }
}
