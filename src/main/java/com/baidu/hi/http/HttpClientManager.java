/*
 * Builds OkHttp requests from a url, optional parameters and HttpHeader arrays, then runs them one
 * of three ways: queued on OkHttp's dispatcher, executed on the caller's thread, or, for downloads
 * and range uploads, on a cached thread pool with the call recorded in transfers. Every request is
 * tagged with the url it was given before host replacement, which cancelRequest matches against.
 * Each outcome passes through notifyConnection and then dispatchSuccess or dispatchFailure, which
 * choose callback methods by instanceof in a fixed order.
 */
package com.baidu.hi.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.utils.HostReplacer;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

/**
 * 应用内所有 http 请求的入口（基于 OkHttp）。
 * <p>
 * 每个请求以 url 为标记，{@link #cancelRequest(String)} 取消标记等于或包含给定值的请求。
 * 结果按回调的类型分发：{@link HttpCallback} 收到 receive/fail，{@link HttpRequestCallback}
 * 收到 requestSync（成功）/requestAsync（失败），{@link FileDownloadCallback}、{@link HttpTransferCallback}
 * 见各自说明。失败码 -1 表示网络或文件异常，-2 表示已取消。
 */
public class HttpClientManager {

    private static final String TAG = "HttpClientManager";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final int BUFFER_SIZE = 8192;
    /**
     * Both are negative, so they never collide with an HTTP status; -2 is chosen when the call was
     * already cancelled at the time of the IOException, -1 otherwise.
     */
    public static final int CODE_IO_ERROR = -1;
    public static final int CODE_CANCELLED = -2;

    /**
     * volatile is needed for the double-checked locking in getInstance; without it another thread
     * could see a partly built instance.
     */
    private static volatile HttpClientManager instance;

    /**
     * One client for all requests, so they share its connection pool and the dispatcher that
     * cancelRequest inspects.
     */
    private final OkHttpClient client;
    /**
     * 下载和分段传输在这里同步执行，调用方不被阻塞
     */
    private final ExecutorService transferExecutor = Executors.newCachedThreadPool();

    /**
     * OkHttp's read and write timeouts bound each single read or write, not a whole transfer, so a
     * long download can take more than 60 seconds.
     */
    HttpClientManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static HttpClientManager getInstance() {
        // Checked again inside the lock so two threads racing here create only one instance.
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager();
                }
            }
        }
        return instance;
    }

    // ------------------------------------------------------------------ url

    /**
     * 按服务器下发的 host 映射替换 url 的 host；没有映射时原样返回
     */
    public String getUrl(String url) {
        // Null or empty urls skip the host mapping and come back unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return HostReplacer.getInstance().getReplacedUrl(url);
    }

    static String appendParams(String url, Map<String, ?> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // A url OkHttp cannot parse, such as one without an http or https scheme, is returned
        // without the parameters.
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            return url;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Existing query parameters stay and the new ones are appended encoded; a url with x=1
            // and params {y=2} ends with ?x=1&y=2, and a null value gives y=.
            builder.addQueryParameter(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        return builder.build().toString();
    }

    private Request.Builder newRequest(String url, HttpHeader[] headers) {
        // The tag is the url before getUrl replaces the host, so cancelRequest matches what
        // callers passed; for GET it already includes the appended parameters.
        Request.Builder builder = new Request.Builder().url(getUrl(url)).tag(url);
        if (headers != null) {
            for (HttpHeader header : headers) {
                // Headers with a null name or value are dropped; header() replaces an earlier
                // header of the same name, so the last one wins.
                if (header != null && header.getName() != null && header.getValue() != null) {
                    builder.header(header.getName(), header.getValue());
                }
            }
        }
        return builder;
    }

    private static RequestBody formBody(Map<String, ?> params) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Null values are sent as empty fields; a null map gives an empty form body.
                form.add(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        return form.build();
    }

    private static RequestBody formBody(HttpHeader[] fields) {
        FormBody.Builder form = new FormBody.Builder();
        if (fields != null) {
            for (HttpHeader field : fields) {
                form.add(field.getName(), field.getValue() == null ? "" : field.getValue());
            }
        }
        return form.build();
    }

    private static RequestBody jsonBody(Object data) {
        String text;
        // A null payload is sent as an empty object; a String is sent as given, json objects and
        // arrays through their toString, and anything else is serialized with fastjson.
        if (data == null) {
            text = "{}";
        } else if (data instanceof String) {
            text = (String) data;
        } else if (data instanceof JSON || data instanceof org.json.JSONObject || data instanceof org.json.JSONArray) {
            text = data.toString();
        } else {
            text = JSON.toJSONString(data);
        }
        return RequestBody.create(JSON_TYPE, text);
    }

    // ------------------------------------------------------------------ GET

    public void getAsync(String url, Map<String, ?> params, HttpHeader[] headers, BaseHttpCallback callback) {
        enqueue(newRequest(appendParams(url, params), headers).get().build(), callback);
    }

    public void getSync(String url, Map<String, ?> params, HttpHeader[] headers, BaseHttpCallback callback) {
        execute(newRequest(appendParams(url, params), headers).get().build(), callback);
    }

    /**
     * 异步 GET
     */
    public void get(String url, Map<String, ?> params, HttpHeader[] headers, BaseHttpCallback callback) {
        getAsync(url, params, headers, callback);
    }

    /**
     * 异步 GET，无参数
     */
    public void get(String url, HttpHeader[] headers, BaseHttpCallback callback) {
        getAsync(url, null, headers, callback);
    }

    public void deleteAsync(String url, HttpHeader[] headers, BaseHttpCallback callback) {
        // DELETE carries no body.
        enqueue(newRequest(url, headers).delete().build(), callback);
    }

    // ------------------------------------------------------------------ POST

    /**
     * 异步 POST：data 为 Map 时以表单发送，否则作为 json 文本发送；data 为空时 fields 作为表单字段发送，
     * 否则 fields 作为请求头
     */
    public void post(String url, Object data, HttpHeader[] fields, BaseHttpCallback callback) {
        RequestBody body;
        // A Map becomes a form body; any other non-null data is sent with String.valueOf, not
        // through jsonBody, so an ordinary object is sent as its toString text.
        if (data instanceof Map) {
            body = formBody((Map<String, ?>) data);
        } else if (data != null) {
            body = RequestBody.create(JSON_TYPE, String.valueOf(data));
        } else {
            body = formBody(fields);
        }
        // fields are headers only when data is non-null, because when data is null they were
        // already used as the form body.
        enqueue(newRequest(url, data == null ? null : fields).post(body).build(), callback);
    }

    /**
     * 同步 POST json 文本，返回响应体；失败时返回 null
     */
    public String post(String url, String json, HttpHeader[] headers) {
        return postSync(url, json, headers);
    }

    /**
     * 同步 POST json 文本，返回响应体；失败时返回 null
     */
    public String postSync(String url, String json, HttpHeader[] headers) {
        // A null json string is sent as an empty body rather than failing.
        Request request = newRequest(url, headers).post(RequestBody.create(JSON_TYPE, json == null ? "" : json)).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check, and try-with-resources closes the response
            // on every path.
            String text = body == null ? null : body.string();
            // Any non-2xx status gives null, the same as a network failure, so callers cannot tell
            // the two apart.
            if (!response.isSuccessful()) {
                LogUtil.e(TAG, "postSync " + url + " http " + response.code());
                return null;
            }
            return text;
        } catch (IOException e) {
            LogUtil.e(TAG, "postSync " + url, e);
            return null;
        }
    }

    public void postStringSync(String url, String json, HttpHeader[] headers, BaseHttpCallback callback) {
        // Blocks the calling thread until the callback has run.
        execute(newRequest(url, headers).post(RequestBody.create(JSON_TYPE, json == null ? "" : json)).build(), callback);
    }

    public void postEmpty(String url, HttpHeader[] headers, BaseHttpCallback callback) {
        // OkHttp requires a body for POST, so an empty one without a content type is sent.
        enqueue(newRequest(url, headers).post(RequestBody.create(null, new byte[0])).build(), callback);
    }

    public void postFormAsync(String url, Map<String, ?> params, HttpHeader[] headers, BaseHttpCallback callback) {
        enqueue(newRequest(url, headers).post(formBody(params)).build(), callback);
    }

    public void postFormSync(String url, Map<String, ?> params, HttpHeader[] headers, BaseHttpCallback callback) {
        execute(newRequest(url, headers).post(formBody(params)).build(), callback);
    }

    /**
     * 异步 POST json：data 是 json 对象、json 文本或可序列化的对象
     */
    public void postJsonObject(String url, Object data, HttpHeader[] headers, BaseHttpCallback callback) {
        enqueue(newRequest(url, headers).post(jsonBody(data)).build(), callback);
    }

    public void postJsonObject(String url, HttpHeader[] headers, BaseHttpCallback callback) {
        // With null data jsonBody sends an empty json object.
        postJsonObject(url, null, headers, callback);
    }

    public void postFastJson(String url, Object data, HttpHeader[] headers, BaseHttpCallback callback) {
        postJsonObject(url, data, headers, callback);
    }

    public void sendJsonAsync(String url, Object data, HttpHeader[] headers, BaseHttpCallback callback) {
        postJsonObject(url, data, headers, callback);
    }

    public void request(String url, Object data, HttpHeader[] headers, BaseHttpCallback callback) {
        postJsonObject(url, data, headers, callback);
    }

    // ------------------------------------------------------------------ cancel

    /**
     * 取消标记（请求的 url）等于或包含 tag 的请求，包括正在进行的下载
     */
    public void cancelRequest(String tag) {
        // Null is ignored; an empty tag is contained in every string, so it would cancel every
        // tagged call.
        if (tag == null) {
            return;
        }
        cancelIn(client.dispatcher().queuedCalls(), tag);
        // runningCalls also lists calls run with execute, so synchronous requests are cancelled
        // too.
        cancelIn(client.dispatcher().runningCalls(), tag);
        // The transfers list also reaches calls created but not yet started on the pool; a
        // cancelled call then fails as soon as it is executed.
        synchronized (transfers) {
            for (Call call : transfers) {
                if (matches(call, tag)) {
                    call.cancel();
                }
            }
        }
    }

    private static boolean matches(Call call, String tag) {
        Object callTag = call.request().tag();
        // Matches exactly or by substring, e.g. a call tagged with a url ending in ?id=3 is
        // cancelled by the tag id=3.
        return callTag instanceof String && (callTag.equals(tag) || ((String) callTag).contains(tag));
    }

    private static void cancelIn(List<Call> calls, String tag) {
        for (Call call : calls) {
            if (matches(call, tag)) {
                call.cancel();
            }
        }
    }

    /**
     * Guarded by its own monitor: add, remove and the loop in cancelRequest all lock on it.
     */
    private final List<Call> transfers = new ArrayList<>();

    // ------------------------------------------------------------------ download / upload

    /**
     * 下载到 dir/name，回调为 {@link DownloadCallback}
     */
    public void downloadFile(String url, String dir, String name, DownloadCallback callback) {
        if (callback != null) {
            // Called on the caller's thread, before the transfer is handed to the pool.
            callback.onStart();
        }
        download(url, dir, name, null, callback);
    }

    /**
     * 下载到 dir/name（覆盖已有文件）；回调可为 {@link FileDownloadCallback}、{@link HttpTransferCallback}、
     * {@link DownloadCallback} 或 null
     */
    public void download(final String url, final String dir, final String name, final HttpHeader[] headers,
                         final BaseHttpCallback callback) {
        // Offset 0 means runDownload never appends, so an existing file is overwritten.
        transfer(newRequest(url, headers).get().build(), new File(dir, name), 0, callback);
    }

    /**
     * 从 offset 处续传到 dir/name
     */
    public void resumeDownload(String url, String dir, String name, HttpHeader[] headers, long offset,
                               BaseHttpCallback callback) {
        // Only the offset is passed on; a Range header, if wanted, must come in headers, since
        // none is added here.
        transfer(newRequest(url, headers).get().build(), new File(dir, name), offset, callback);
    }

    /**
     * 以 PUT 上传文件 filePath 从 offset 起的 length 个字节
     */
    public void uploadRange(String url, final String filePath, final long offset, final long length,
                            String contentType, HttpHeader[] headers, final BaseHttpCallback callback) {
        // A null content type sends the body without a Content-Type header.
        final MediaType type = contentType == null ? null : MediaType.parse(contentType);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Each call opens the file again and seeks to offset, so every write sends the
                // same range.
                try (RandomAccessFile in = new RandomAccessFile(filePath, "r")) {
                    in.seek(offset);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long remain = length;
                    long written = 0;
                    while (remain > 0) {
                        // Reads at most BUFFER_SIZE bytes at a time; for length 20000 the reads
                        // are 8192, 8192 and 3616, reporting progress 8192, 16384 and 20000 of
                        // 20000.
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, remain));
                        if (read < 0) {
                            break;
                        }
                        sink.write(buffer, 0, read);
                        remain -= read;
                        written += read;
                        notifyProgress(callback, written, length);
                    }
                }
            }
        };
        final Request request = newRequest(url, headers).put(body).build();
        final Call call = client.newCall(request);
        // Recorded before the pool starts the call, so cancelRequest can reach it while it waits
        // for a thread.
        addTransfer(call);
        transferExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try (Response response = call.execute()) {
                    notifyConnection(callback, response);
                    // onOpen returning false stops here without success, failure or onFinish; the
                    // finally below still removes the call.
                    if (callback instanceof HttpTransferCallback && !((HttpTransferCallback) callback).onOpen(response)) {
                        return;
                    }
                    ResponseBody responseBody = response.body();
                    String text = responseBody == null ? "" : responseBody.string();
                    if (response.isSuccessful()) {
                        dispatchSuccess(callback, response.code(), toHeaders(response.headers()), text);
                    } else {
                        dispatchFailure(callback, response.code(), toHeaders(response.headers()), text);
                    }
                } catch (IOException e) {
                    // A cancel makes the running call throw, and isCanceled turns that into -2
                    // instead of -1.
                    dispatchFailure(callback, call.isCanceled() ? CODE_CANCELLED : CODE_IO_ERROR, null, String.valueOf(e.getMessage()));
                } finally {
                    // Removed on every path, so transfers holds only unfinished calls.
                    removeTransfer(call);
                }
            }
        });
    }

    private void addTransfer(Call call) {
        synchronized (transfers) {
            transfers.add(call);
        }
    }

    private void removeTransfer(Call call) {
        synchronized (transfers) {
            transfers.remove(call);
        }
    }

    private void transfer(final Request request, final File target, final long offset, final BaseHttpCallback callback) {
        // Created and recorded on the caller's thread, then run on the pool, where runDownload
        // blocks until the body is written.
        final Call call = client.newCall(request);
        addTransfer(call);
        transferExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runDownload(call, target, offset, callback);
                } finally {
                    removeTransfer(call);
                }
            }
        });
    }

    void runDownload(Call call, File target, long offset, BaseHttpCallback callback) {
        try (Response response = call.execute()) {
            notifyConnection(callback, response);
            if (callback instanceof HttpTransferCallback && !((HttpTransferCallback) callback).onOpen(response)) {
                return;
            }
            HttpHeader[] headers = toHeaders(response.headers());
            ResponseBody body = response.body();
            // Non-2xx statuses and a missing body end as failure with the response code and
            // whatever text was returned.
            if (!response.isSuccessful() || body == null) {
                dispatchFailure(callback, response.code(), headers, body == null ? "" : body.string());
                return;
            }
            File dir = target.getParentFile();
            // A failed mkdirs is only logged; opening the output file then throws and the
            // IOException branch reports -1.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                LogUtil.e(TAG, "download: can't create " + dir);
            }
            // 206 续传时追加到已有内容之后，否则从头写
            boolean append = offset > 0 && response.code() == 206;
            // Unknown lengths come back as -1, so progress may report a total of -1.
            long total = body.contentLength();
            long received = 0;
            // With append false, FileOutputStream truncates the file; a server that answers a
            // range request with 200 therefore rewrites it whole from the start.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target, append)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    received += read;
                    notifyProgress(callback, received, total);
                }
            }
            // Success delivers the absolute file path as data, not the response text.
            dispatchSuccess(callback, response.code(), headers, target.getAbsolutePath());
        } catch (IOException e) {
            LogUtil.e(TAG, "download " + call.request().url(), e);
            dispatchFailure(callback, call.isCanceled() ? CODE_CANCELLED : CODE_IO_ERROR, null, String.valueOf(e.getMessage()));
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void enqueue(Request request, final BaseHttpCallback callback) {
        // OkHttp runs these callbacks on its own dispatcher threads, so every callback here is
        // called off the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "request " + call.request().url() + " failed", e);
                dispatchFailure(callback, call.isCanceled() ? CODE_CANCELLED : CODE_IO_ERROR, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(response, callback);
            }
        });
    }

    private void execute(Request request, BaseHttpCallback callback) {
        Call call = client.newCall(request);
        try {
            // Runs on the calling thread; handleResponse closes the response.
            handleResponse(call.execute(), callback);
        } catch (IOException e) {
            LogUtil.e(TAG, "request " + request.url() + " failed", e);
            dispatchFailure(callback, call.isCanceled() ? CODE_CANCELLED : CODE_IO_ERROR, null, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reads the whole body into memory as text, then reports it by status; a read failure here
     * always gives -1, even for a cancelled call.
     */
    void handleResponse(Response response, BaseHttpCallback callback) {
        try {
            notifyConnection(callback, response);
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            HttpHeader[] headers = toHeaders(response.headers());
            if (response.isSuccessful()) {
                dispatchSuccess(callback, response.code(), headers, text);
            } else {
                dispatchFailure(callback, response.code(), headers, text);
            }
        } catch (IOException e) {
            dispatchFailure(callback, CODE_IO_ERROR, null, String.valueOf(e.getMessage()));
        } finally {
            // Closed on every path, including after a read error.
            response.close();
        }
    }

    /**
     * Keeps header order and repeated names, one HttpHeader per header line.
     */
    static HttpHeader[] toHeaders(Headers headers) {
        HttpHeader[] result = new HttpHeader[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            result[i] = new HttpHeader(headers.name(i), headers.value(i));
        }
        return result;
    }

    private void notifyConnection(BaseHttpCallback callback, Response response) {
        // null when no proxy is set: the callbacks read a proxy's address only when one is given.
        Proxy proxy = client.proxy();
        String remote = response.request().url().host();
        // Only the first matching branch runs, so a callback implementing several of these types
        // is notified once; DownloadCallback and plain HttpCallback get nothing.
        if (callback instanceof HttpRequestCallback) {
            ((HttpRequestCallback) callback).setProxy(proxy);
            ((HttpRequestCallback) callback).setUserAgent(remote);
        } else if (callback instanceof FileDownloadCallback) {
            ((FileDownloadCallback) callback).onProxy(proxy);
            ((FileDownloadCallback) callback).onMessage(remote);
        } else if (callback instanceof HttpTransferCallback) {
            ((HttpTransferCallback) callback).onProxy(proxy);
            ((HttpTransferCallback) callback).onNotify(remote);
        }
    }

    static void notifyProgress(BaseHttpCallback callback, long current, long total) {
        // DownloadCallback is the only HttpCallback that gets progress; a plain HttpCallback is
        // skipped.
        if (callback instanceof FileDownloadCallback) {
            ((FileDownloadCallback) callback).onProgress(current, total);
        } else if (callback instanceof HttpTransferCallback) {
            ((HttpTransferCallback) callback).onProgress(current, total);
        } else if (callback instanceof DownloadCallback) {
            ((DownloadCallback) callback).onProgress(current, total);
        }
    }

    static void dispatchSuccess(BaseHttpCallback callback, int code, HttpHeader[] headers, String data) {
        // DownloadCallback is checked before HttpCallback because it extends it; in the other
        // order onFinish would never run. A plain HttpCallback gets only the text, without code or
        // headers.
        if (callback instanceof HttpRequestCallback) {
            ((HttpRequestCallback) callback).requestSync(code, headers, data);
        } else if (callback instanceof FileDownloadCallback) {
            ((FileDownloadCallback) callback).onSuccess(code, headers, data);
        } else if (callback instanceof HttpTransferCallback) {
            ((HttpTransferCallback) callback).onSuccess(code, headers, data);
            ((HttpTransferCallback) callback).onFinish();
        } else if (callback instanceof DownloadCallback) {
            ((DownloadCallback) callback).receive(data);
            ((DownloadCallback) callback).onFinish();
        } else if (callback instanceof HttpCallback) {
            ((HttpCallback) callback).receive(data);
        }
    }

    static void dispatchFailure(BaseHttpCallback callback, int code, HttpHeader[] headers, String msg) {
        // Same order as dispatchSuccess; transfer and download callbacks get onFinish after the
        // failure too.
        if (callback instanceof HttpRequestCallback) {
            // 没有响应（headers 为 null：连不上、读失败、已取消）时 body 为 null：回调把 body 当作响应内容解析
            ((HttpRequestCallback) callback).requestAsync(code, headers, headers == null ? null : msg);
        } else if (callback instanceof FileDownloadCallback) {
            ((FileDownloadCallback) callback).onFailure(code, headers, msg);
        } else if (callback instanceof HttpTransferCallback) {
            ((HttpTransferCallback) callback).onError(code, headers, msg);
            ((HttpTransferCallback) callback).onFinish();
        } else if (callback instanceof DownloadCallback) {
            ((DownloadCallback) callback).fail(code, msg);
            ((DownloadCallback) callback).onFinish();
        } else if (callback instanceof HttpCallback) {
            ((HttpCallback) callback).fail(code, msg);
        }
    }
}
