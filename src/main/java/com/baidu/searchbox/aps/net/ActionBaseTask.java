/*
 * Runs a plugin-info request to a server on a background thread and hands the parsed result to a
 * callback. A subclass chooses a RequestType, which fixes the URL in the constructor, and supplies
 * the request parameters and a ResultParser. execute checks connectivity and starts this task on a
 * new thread. run builds a NetRequest and gives the parameters, an inner body parser and a
 * ResultCallback to NetExecutor. The body parser reads the stream as text and turns it into
 * ResponseData. On error code zero it delegates to the subclass parser; on any other code it
 * reports the code to the callback. setResponseCallback belongs before execute, because run reads
 * the callback field when it builds the ResultCallback.
 */
package com.baidu.searchbox.aps.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.net.base.IResponseHandler;
import com.baidu.searchbox.aps.net.base.NetBaseUtils;
import com.baidu.searchbox.aps.net.base.NetExecutor;
import com.baidu.searchbox.aps.net.base.NetRequest;
import com.baidu.searchbox.aps.net.base.NetResponse;
import com.baidu.searchbox.aps.net.base.ResponseData;
import com.baidu.searchbox.aps.net.base.ResponseParser;
import com.baidu.searchbox.aps.net.base.ResultCallback;

import java.io.InputStream;
import java.util.List;

public abstract class ActionBaseTask<T> implements Runnable {

    /**
     * Channel id shared by every task. It is null until the first getChannel call; after that it
     * holds a digit string or the empty string and is never reset to null.
     */
    private static String channelId = null;

    protected Context context;
    private RequestType requestType;
    private String url;
    private IResponseHandler.ResponseCallback<T> responseCallback;

    public enum RequestType {
        /**查询全量板块列表*/
        LIST,
        /**查询单个板块*/
        ONE;

        /**
         * Maps ONE to the single-plugin URL; every other value, LIST included, falls through to
         * the list URL. A null argument throws NullPointerException from the switch.
         */
        public static String getUrl(RequestType requestType) {
            String url;
            switch (requestType) {
                case ONE:
                    url = NetBaseUtils.ServerUrl.ONE_URL;
                    break;
                default:
                    url = NetBaseUtils.ServerUrl.LIST_URL;
                    break;
            }
            return url;
        }
    }

    public ActionBaseTask(Context context, RequestType requestType) {

        // Keeps the application context rather than the caller's, so the worker thread holds no
        // reference to a short-lived component such as an Activity; a null context throws here.
        this.context = context.getApplicationContext();
        this.requestType = requestType;
        initUrl();
    }

    /**
     * Reads the integer meta-data key from the host app's manifest under the class lock, so
     * concurrent tasks perform the lookup only once. For example, meta-data 1024 gives "1024". A
     * value of 0, which Bundle.getInt also returns when the key is absent, leaves the id empty,
     * and so does a failed package lookup. Because the empty string is cached, a failed lookup is
     * not retried.
     */
    protected static String getChannel() {
        synchronized (ActionBaseTask.class) {
            if (channelId == null) {
                ApplicationInfo info = null;
                try {
                    info = PluginManager.getAppContext()
                            .getPackageManager()
                            .getApplicationInfo(
                                    PluginManager.getAppContext().getPackageName(),
                                    PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
                if (null != info && null != info.metaData) {
                    int channel = info.metaData.getInt("aps.plugin.param.channel");
                    if (0 != channel) {
                        channelId = String.valueOf(channel);
                    }
                    if (BaseConfiger.isDebug()) {
                        Log.d("ActionBaseTask",
                                "getChannel: info != null && info.metaData != null && sChannel="
                                        + channelId);
                    }
                }

                // Turns a missing channel into "" so callers never receive null and the lookup
                // block is skipped on later calls.
                if (TextUtils.isEmpty(channelId)) {
                    channelId = "";
                }
            }
        }

        return channelId;
    }

    private void initUrl() {
        this.url = RequestType.getUrl(this.requestType);
    }
    
    /**
     * 设置结果回调接口
     * @param responseCallback    回调函数
     */
    public void setResponseCallback(final IResponseHandler.ResponseCallback<T> responseCallback) {
        this.responseCallback = responseCallback;
    }

    protected abstract List<NetResponse<?>> getParamList();

    protected abstract ResultParser<T> getResultParser();

    /**
     * Returns false and starts nothing when there is no network. true only means the worker thread
     * was started, not that the request succeeded. Each call starts another thread running this
     * same task, so two calls send the request twice.
     */
    public boolean execute() {

        boolean result = false;
        if (!ConnectManager.isNetworkConnected(this.context)) {
            if (BaseConfiger.isDebug()) {
                Log.e("ActionBaseTask", "Network is not available");
            }
        } else {
            // The thread name carries the request type, for example "ActionBaseTask_LIST".
            CommonUtils.newThread(this, "ActionBaseTask_" + this.requestType).start();
            result = true;
        }
        return result;
    }

    @Override
    public void run() {
        // Background priority keeps the request and any parameter work off the foreground's share
        // of CPU time.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // 地址错误返回
        if (!NetBaseUtils.isValidUrl(url)) {
            if (BaseConfiger.isDebug()) {
                Log.e("ActionBaseTask", "Invalid url: " + url);
            }
            return;
        }

        // Parameters are built here on the worker thread, so subclass work such as hashing plugin
        // files does not block the caller of execute.
        final List<NetResponse<?>> paramList = getParamList();

        ResponseBodyParser parser = new ResponseBodyParser();

        // A null parameter list ends the task silently, without notifying the callback.
        if (null == parser || null == paramList) {
            return;
        }

        final NetRequest netRequest = new NetRequest(url, (byte) 2);

        // Captures the callback as it is now; a callback set after this point is not seen by the
        // result handler.
        ResultCallback resultHandler = new ResultCallback<>(netRequest, responseCallback);

        NetExecutor netExecutor = new NetExecutor<>(context);
        netExecutor.send(netRequest, paramList, parser, resultHandler);

    }

    /**
     * Non-static inner parser, so it can reach the outer task's getResultParser and
     * responseCallback.
     */
    private class ResponseBodyParser implements ResponseParser<InputStream, T> {

        @Override
        public T parse(InputStream inputStream) {
            // Starts empty so that a failed read still passes a non-null string to
            // ResponseData.fromString.
            String responseStr = "";

            // 接收服务器响应
            try {
                // 读流输出string
                responseStr = NetBaseUtils.readStream(inputStream);
                if (BaseConfiger.isDebug()) {
                    Log.d("ActionBaseTask", "response=(" + responseStr + ")");
                }
            } catch (Exception e1) {
                if (BaseConfiger.isDebug()) {
                    e1.printStackTrace();
                }
            } catch (OutOfMemoryError e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            }
            if (BaseConfiger.isDebug()) {
                Log.d("ActionBaseTask", "response: " + responseStr);
            }
            // A null ResponseData ends parsing with null and no callback notification.
            final ResponseData responseData = ResponseData.fromString(responseStr);

            if (null != responseData) {
                final int errNumber = responseData.getErrorCode();
                // Error code 0 means success, and the subclass parser turns the data into T. Any
                // other code, for example 3, is passed as handleNetException(3), and null is
                // returned.
                if (0 == errNumber) {
                    if (null != responseData) {
                        ResultParser<T> parser = getResultParser();
                        if (null != parser) {
                            return parser.parse(responseData);
                        }
                    }
                } else {
                    if (BaseConfiger.isDebug()) {
                        Log.d("ActionBaseTask", "Error=" + errNumber);
                    }
                    if(null != responseCallback){
                        responseCallback.handleNetException(errNumber);
                    }
                }
            }
            // Null is returned for an unparseable body, a nonzero error code, or a missing result
            // parser.
            return null;
        }

    }

}
