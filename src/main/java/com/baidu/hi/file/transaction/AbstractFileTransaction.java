/*
 * Base class for file upload and download transactions. The constructor registers each instance
 * with TransactionManager under its hashCode. run() names the thread, calls the subclass's
 * doWork(), logs the elapsed time and passes the result to each listener's onResult. Any Throwable
 * becomes EXCEPTION_ERROR with the exception message, and release() and unregistration always
 * follow in finally. Subclasses call markStartTime() before a transfer and the report methods
 * after it; these fill an FShareFileReport with a success or error record timed from that start.
 */
package com.baidu.hi.file.transaction;

import android.net.Uri;

import com.baidu.hi.file.HttpFileTask;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.loader.BaseLoader;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.report.FShareErrorReport;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.file.fileshare.report.FShareSuccessReport;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.utils.FileTypeDetector;
import com.baidu.hi.utils.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p/>
 * 文件上传、下载事物抽象类
 * <p/>
 */
public abstract class AbstractFileTransaction implements Transaction {

    /**
     * FileShare API 处理容器
     */
    protected final List<AbstractHttpProcessor<?>> fileShareLoaders = new ArrayList<>();

    /**
     * BOS API 处理容器
     */
    protected final List<BaseProcessor<?>> bosLoaders = new ArrayList<>();

    protected int workerCount;

    protected int retryCount;
    /**
     * 进度
     */
    int progress;

    /**
     * Set only by markStartTime(); every success report uses it as its start, so it stays 0 if a
     * report is filled before markStartTime() has run.
     */
    private long startTime;

    /**
     * Copy-on-write so listeners can be added from other threads while the worker notifies them.
     */
    private final List<FShareTransactionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * These flags are volatile so that setters called from other threads are seen by whoever reads
     * them through isPaused(), isCancelled() and isRunning().
     */
    private volatile boolean paused = false;

    private volatile boolean cancelled = false;

    /**
     * True only from the start of run() until doWork() returns or throws; it is cleared before any
     * listener is called.
     */
    private volatile boolean running = false;

    /**
     * 构造函数用于注册事物
     */
    public AbstractFileTransaction() {
        // The id is hashCode(), and run() unregisters with the same value, so the hash must stay
        // the same from construction until run() ends or the entry is never removed.
        TransactionManager.getInstance().register(this.hashCode(), this);
    }

    /**
     * 执行事物并通知监听
     */
    @Override
    public void run() {
        try {
            running = true;
            // The worker thread is renamed to the transaction name, so the logs written below and
            // thread dumps show which transaction is running.
            Thread.currentThread().setName(getName());
            long start = System.currentTimeMillis();
            LogUtil.I(getName(), "File Transaction start " + start);
            // An exception thrown here skips the normal notification below and goes to the catch
            // block, which reports EXCEPTION_ERROR instead.
            TRANSACTION_CODE result = doWork();
            long end = System.currentTimeMillis();
            LogUtil.I(getName(), "File Transaction cost " + (end - start) + "(ms)");
            // Cleared before listeners are called, so a listener that checks isRunning() already
            // sees false.
            running = false;
            /**
             * 任务处理结束，输出结果
             */
            LogUtil.I(getName(), "Final startWorkFlow result: " + result);
            if (getListeners() != null) {
                Iterator<FShareTransactionListener> iterator = getListeners().iterator();
                while (iterator.hasNext()) {
                    FShareTransactionListener listener = iterator.next();
                    if (listener != null) {
                        // The normal path always passes an empty message; only the failure path
                        // carries text.
                        listener.onResult(result, "");
                    }
                }
            }
        } catch (Throwable e) {
            running = false;
            LogUtil.e(getName(), "Final startWorkFlow error", e);
            if (getListeners() != null) {
                Iterator<FShareTransactionListener> iterator = getListeners().iterator();
                while (iterator.hasNext()) {
                    FShareTransactionListener listener = iterator.next();
                    if (listener != null) {
                        // e.getMessage() can be null for exceptions without a message, and that
                        // null is handed to the listeners as it is.
                        listener.onResult(TRANSACTION_CODE.EXCEPTION_ERROR, e.getMessage());
                    }
                }
            }
        } finally {
            //释放资源
            release();
            //事务完成，从注册器中移除此事务
            TransactionManager.getInstance().unregister(this.hashCode());
        }
    }

    /**
     * 通知开始
     */
    protected void notifyStart(String sharedFileId) {
        if (getListeners() != null) {
            Iterator<FShareTransactionListener> iterator = getListeners().iterator();
            while (iterator.hasNext()) {
                FShareTransactionListener listener = iterator.next();
                if (listener != null) {
                    // Passes the shared file id to every registered listener in the order they
                    // were added; called by subclasses, not by run().
                    listener.onStart(sharedFileId);
                }
            }
        }
    }

    @Override
    public void release() {
    }

    void markStartTime() {
        // Call this before the transfer starts; the report methods measure the duration from this
        // value to the moment they fill the report.
        startTime = System.currentTimeMillis();
    }

    /**
     * 填充上报信息
     *
     * @param isUpload 是否上传
     * @param file     文件信息
     */
    void fillFileShareReport(boolean isUpload, FShareFile file) {
        // The report belongs to the file and is filled in place, so later report calls with
        // file.report add to this same record.
        FShareFileReport report = file.report;
        report.setChatId(file.targetId);
        report.setChatType(file.targetType);
        report.setFid(file.fileId);
        report.setFileSize(file.fileSize);
        report.setFileType(FileTypeDetector.getExtension(file.fileName));
        // Transfer type 2 marks an upload and 1 a download.
        report.setTransferType(isUpload ? 2 : 1);
        //文件来源
        report.setFileSource(1);
    }

    /**
     * 上报FshareFile结果
     *
     * @param bzCode     业务码
     * @param code       FileShare code
     * @param message    message
     * @param report     上报内体
     * @param loader     FileShare
     * @param httpWorker 网络请求
     */
    void reportFileShareResult(int bzCode, FSHARE_RESP_CODE code, String message, FShareFileReport report,
                               FileShareLoader loader, HttpFileTask httpWorker) {
        // Does nothing if report, loader or httpWorker is null.
        if (report != null && loader != null && httpWorker != null) {
            String ip = null;
            StringBuilder builder = new StringBuilder();
            // Stays 1 when the task has no timeout config; otherwise it is the current timeout,
            // cast to int.
            int timeout = 1;
            try {
                // Resolves the host of the loader's base URL to an IP address. For an unknown
                // host, ip stays null and the report is still written.
                ip = InetAddress.getByName(Uri.parse(loader.baseUrl).getHost()).getHostAddress();
            } catch (UnknownHostException e2) {
                e2.printStackTrace();
            }

            if (httpWorker.getResponseHeaders() != null) {
                for (HttpHeader header : httpWorker.getResponseHeaders()) {
                    if (header != null) {
                        // Headers are flattened into name:value lines; for example, two headers
                        // give "A:1\nB:2\n". This text is used only in the error record.
                        builder.append(header.getName()).append(":").append(header.getValue()).append("\n");
                    }
                }
            }
            if (httpWorker.getTimeoutConfig() != null) {
                timeout = (int) httpWorker.getTimeoutConfig().getCurrentTimeout();
            }

            // OK, FAST_UPLOAD and FILE_EXIST count as success. Any other code builds an error
            // record with the HTTP status, the service code, the headers and the addresses
            // instead.
            if (code == FSHARE_RESP_CODE.OK || code == FSHARE_RESP_CODE.FAST_UPLOAD || code == FSHARE_RESP_CODE.FILE_EXIST) {
                report.setSuccessReport(new FShareSuccessReport(bzCode, startTime, System.currentTimeMillis(), timeout, ip));
            } else {
                // The proxy host comes from the http.proxyHost system property, or from
                // https.proxyHost when that one is unset.
                report.errorReport = new FShareErrorReport(
                        bzCode,
                        "" + httpWorker.getHttpCode(),
                        "" + code.getCode(), message, builder.toString(), loader.getRemoteAddress(), loader.getProxyAddress(),
                        System.getProperty("http.proxyHost") == null ? System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost"),
                        timeout,
                        ip
                );
            }
        }
    }

    /**
     * 上报BOS结果
     *
     * @param code       BOS code
     * @param message    message
     * @param report     上报内容
     * @param loader     BaseLoader
     * @param httpWorker 网络请求
     */
    void reportBosResult(BOS_RESP_CODE code, String message, FShareFileReport report,
                         BaseLoader loader, HttpFileTask httpWorker) {
        // Same steps as reportFileShareResult, with these differences: the business code is always
        // 6, SUCCESS or PART_SUCCESS counts as success, the error record has no remote address,
        // and the proxy comes from loader.getReportProxy().
        if (report != null && loader != null && httpWorker != null) {
            String ip = null;
            StringBuilder builder = new StringBuilder();
            int timeout = 1;
            try {
                ip = InetAddress.getByName(Uri.parse(loader.baseUrl).getHost()).getHostAddress();
            } catch (UnknownHostException e2) {
                e2.printStackTrace();
            }

            if (httpWorker.getResponseHeaders() != null) {
                for (HttpHeader header : httpWorker.getResponseHeaders()) {
                    if (header != null) {
                        builder.append(header.getName()).append(":").append(header.getValue()).append("\n");
                    }
                }
            }
            if (httpWorker.getTimeoutConfig() != null) {
                timeout = (int) httpWorker.getTimeoutConfig().getCurrentTimeout();
            }

            if (code == BOS_RESP_CODE.SUCCESS || code == BOS_RESP_CODE.PART_SUCCESS) {
                report.setSuccessReport(new FShareSuccessReport(6, startTime, System.currentTimeMillis(), timeout, ip));
            } else {
                report.errorReport = new FShareErrorReport(
                        6,
                        "" + httpWorker.getHttpCode(),
                        "" + code.getCode(), message, builder.toString(), null, loader.getReportProxy(),
                        System.getProperty("http.proxyHost") == null ? System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost"),
                        timeout,
                        ip
                );
            }
        }
    }

    /**
     * 上报BOS结果，业务码由标志决定
     *
     * @param isMerge    标志
     * @param code       BOS code
     * @param message    message
     * @param report     上报内容
     * @param loader     BaseLoader
     * @param httpWorker 网络请求
     */
    void reportBosResultWithFlag(boolean isMerge, BOS_RESP_CODE code, String message, FShareFileReport report,
                                 BaseLoader loader, HttpFileTask httpWorker) {
        // Same steps as reportBosResult, except the business code: 5 when isMerge is true and 4
        // otherwise, for both the success and the error record.
        if (report != null && loader != null && httpWorker != null) {
            String ip = null;
            StringBuilder builder = new StringBuilder();
            int timeout = 1;
            try {
                ip = InetAddress.getByName(Uri.parse(loader.baseUrl).getHost()).getHostAddress();
            } catch (UnknownHostException e2) {
                e2.printStackTrace();
            }

            if (httpWorker.getResponseHeaders() != null) {
                for (HttpHeader header : httpWorker.getResponseHeaders()) {
                    if (header != null) {
                        builder.append(header.getName()).append(":").append(header.getValue()).append("\n");
                    }
                }
            }
            if (httpWorker.getTimeoutConfig() != null) {
                timeout = (int) httpWorker.getTimeoutConfig().getCurrentTimeout();
            }

            if (code == BOS_RESP_CODE.SUCCESS || code == BOS_RESP_CODE.PART_SUCCESS) {
                report.setSuccessReport(new FShareSuccessReport(isMerge ? 5 : 4, startTime, System.currentTimeMillis(), timeout, ip));
            } else {
                report.errorReport = new FShareErrorReport(
                        isMerge ? 5 : 4,
                        "" + httpWorker.getHttpCode(),
                        "" + code.getCode(), message, builder.toString(), null, loader.getReportProxy(),
                        System.getProperty("http.proxyHost") == null ? System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost"),
                        timeout,
                        ip
                );
            }
        }
    }

    /**
     * 取消事务
     */
    public void cancelTransaction() {
        try {
            // Exceptions from cancel() are logged and swallowed, so callers of cancelTransaction()
            // do not see them; Errors still propagate.
            cancel();
        } catch (Exception e) {
            LogUtil.e(getName(), "Final cancelWorkFlow error", e);
            e.printStackTrace();
        }
    }

    /**
     * 添加事物监听
     *
     * @param listener 事物监听
     */
    public void addListener(final FShareTransactionListener listener) {
        // Listeners that are already present by equals() are ignored, so adding the same listener
        // twice still gives one callback per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 获取事物监听
     */
    protected List<FShareTransactionListener> getListeners() {
        // Never null; its iterators are snapshots, so callers iterate while other threads add.
        return listeners;
    }

    /**
     * 判断暂停
     */
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(final boolean paused) {
        // Only stores the flag; nothing in this class acts on it.
        this.paused = paused;
    }

    /**
     * 判断事务是否被取消
     *
     * @return 是否被取消
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 设置事务被取消
     */
    public void setCancelled(final boolean cancelled) {
        // Only records the flag; run() does not check it, so stopping depends on how doWork()
        // reads isCancelled().
        this.cancelled = cancelled;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 实现事物逻辑
     *
     * @return TRANSACTION_CODE 事物返回码
     * @throws Exception 异常
     */
    protected abstract TRANSACTION_CODE doWork() throws Exception;
}
