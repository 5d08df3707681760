package com.baidu.hi.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络检测工具
 */
public class NetDetector {

    /**
     * Shared by every request in this class so connections and threads are pooled; a probe that
     * stalls for 4000 ms in any phase fails with a timeout.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(4000L, TimeUnit.MILLISECONDS)
            .readTimeout(4000L, TimeUnit.MILLISECONDS)
            .writeTimeout(4000L, TimeUnit.MILLISECONDS)
            .build();
    /**
     * volatile because OkHttp's callback threads write it while callers read it from other
     * threads.
     */
    private static volatile int detectResult = -1;    // -1：未检测或请求失败，1：有响应，0：连接超时

    /**
     * 开始检测网络
     */
    public static void startNetDetector(String url){
        LogUtil.APSD("NetDetectorUtils", "startNetDetector url: " + url);
        if(TextUtils.isEmpty(url)){
            LogUtil.APSE("NetDetectorUtils", "startNetDetector url is null.");
            return;
        }
        // HEAD asks only for headers, so a reply with any status counts as reachable.
        final Request request = new Request.Builder().head().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                LogUtil.APSE("NetDetectorUtils", "startNetDetector::onFailure: " + ex + "|" + ex.getCause());
                // Only a timeout is told apart; DNS failures, refused connections and other IO
                // errors all reset the result to -1.
                if (ex instanceof SocketTimeoutException) {
                    detectResult = 0;
                } else {
                    detectResult = -1;
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.APSD("NetDetectorUtils", "startNetDetector::onResponse: " + response.code());
                // Any HTTP response sets 1, even a 404 or 500.
                detectResult =  1;
            }
        });
    }

    /**
     * The copyright text last fetched by updateCopyright; null until a fetch has succeeded.
     */
    private static volatile String copyright;

    /**
     * Fetches the copyright text from url in the background and keeps it; a failed fetch keeps
     * the text fetched before.
     */
    public static void updateCopyright(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Request request = new Request.Builder().get().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                LogUtil.APSE("NetDetectorUtils", "updateCopyright::onFailure: " + ex);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status also counts as a failed fetch, so the earlier text stays in
                // place.
                if (response.isSuccessful() && response.body() != null) {
                    copyright = response.body().string();
                }
                response.close();
            }
        });
    }

    /**
     * 获取网络探测结果
     */
    public static int getDetectResult(){
        // Reflects whichever probe finished last, which need not be the one started last, and
        // stays -1 until some probe completes.
        return detectResult;
    }

    /**
     * 判断手机是否在内网环境
     */
    public static boolean isInInternalNetwork(String url){
        // Blocks until the GET completes or a 4 s timeout fires, so on Android this must run off
        // the main thread.
        try {
            Request internalRequest = new Request.Builder().get().url(url).build();
            Response rep = httpClient.newCall(internalRequest).execute();
            try {
                // Only a 2xx status means internal; the finally closes the response on both the
                // return path and the fall-through path.
                if(rep.isSuccessful()){
                    return true;
                }
            } finally {
                rep.close();
            }
        } catch (IOException e) {
            // IO failures such as timeouts or unreachable hosts end in false, the same as a
            // non-2xx reply.
            e.printStackTrace();
        }
        LogUtil.APSD("NetDetectorUtils", "Device isn't in internal network!!");
        return false;
    }


}
