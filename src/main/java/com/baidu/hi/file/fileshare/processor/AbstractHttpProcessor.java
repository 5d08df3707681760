/*
 * Base class for file-share HTTP tasks that run one loader request and block until it answers. The
 * constructor installs a FastThreeRetryPolicy. sendWithRetry starts the loader, waits on an
 * inherited latch, and tries again while the policy still has retries. Subclasses first register a
 * loader listener that passes results to onResponse. They then call sendWithRetry and read
 * getHttpCode and getResponseText once it returns true.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.HiApplication;
import com.baidu.hi.file.HttpFileTask;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;
import com.baidu.hi.file.retry.FastThreeRetryPolicy;
import com.baidu.hi.utils.LogUtil;

public abstract class AbstractHttpProcessor<T> extends HttpFileTask<T> {

    protected AbstractHttpProcessor() {
        // 初始化重发机制
        setTimeoutConfig(new FastThreeRetryPolicy());
    }

    /**
     * 带重连的http请求
     */
    protected boolean sendWithRetry(final FileShareLoader loader) {
        // A pass that gets no reply uses up one retry. For example, with 2 retries left and both
        // waits ending with the latch still pending: load, 1 left, load, 0 left, then the loop
        // ends and false is returned.
        while (getTimeoutConfig().getRemainingRetries() > 0) {
            // 检查APP是否已经退出
            if (HiApplication.context != null) {
                createLatch();
                // 开始加载数据
                loader.load(HiApplication.context);
                // 等待服务器返回
                try {
                    await();
                } catch (InterruptedException e) {
                    LogUtil.e(getResponseText(), "sendHttpRequest exception.", e);
                    // The interrupt flag is set again so callers can still see it, and no further
                    // retries are tried.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // If the latch is no longer pending after the wait, the loader has answered,
                // whether it succeeded or failed. The caller decides from the HTTP code.
                if (!isLatchPending()) {
                    LogUtil.i(getKey(), "sendHttpRequest loader: " + loader.getOperationName() + " receive code: "
                            + getHttpCode() + " response: " + getResponseText());
                    return true;
                }
            }
            getTimeoutConfig().consumeRetry();
            LogUtil.i(getKey(), "sendHttpRequest network timeout, loader: " + loader.getOperationName());
        }
        LogUtil.i(getKey(), "sendHttpRequest retry timeout, loader: " + loader.getOperationName());
        return false;
    }

    /**
     * cancel loader
     */
    protected void cancelLoader(final FileShareLoader loader) {
        // A null relativeUrl adds nothing, so the cancel key is then baseUrl alone.
        final String uri = loader.baseUrl + (loader.relativeUrl != null ? loader.relativeUrl : "");
        loader.cancel(uri);
    }
}
