/*
 * Holds the settings for one HTTP request to the storage service and runs it through
 * HttpClientManager. Subclass constructors fill in the URL, method, headers and file range through
 * the validating setters, each of which throws BOSNullPointerException when its value is missing.
 * Callers then set the listeners and call load. load joins baseUrl and relativeUrl and wraps the
 * listeners in a FileDownloadCallback. By method, it then either downloads into fileDir/fileName
 * from downloadOffset or uploads a byte range of a local file. The callback also records the
 * address of any proxy used, which getReportProxy returns.
 */
package com.baidu.hi.file.bos.loader;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.file.bos.BOSNullPointerException;
import com.baidu.hi.http.FileDownloadCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseLoader {

    /**
     * Used as the prefix of every exception message, so a failure names the loader that raised it.
     */
    public abstract String getLoaderName();//获取loader名，实现之

    private Context context = null;//上下文

    public String baseUrl = null;//基础url

    public String relativeUrl = null;//相对路径

    private BOS_METHOD_TYPE method = null;//请求的方法类型 PUT、GET，见BOS_METHOD_TYPE
    private String params = null;//查询参数
    /**
     * Must be set before load's callbacks fire, because onSuccess and onFailure call it without a
     * null check.
     */
    LoaderListener loaderListener = null;//结果返回监听
    /**
     * Optional; progress events are dropped while it is null.
     */
    ProgressListener progressListener = null;//进度返回监听
    /**
     * Passed unchanged to both the GET and the PUT call in load.
     */
    private HttpHeader[] headers = null;//http请求的头部类的集合，所有的header都加到这个了
    private String contentType;//请求的content-type

    /*上传下载需要的文件路径*/
    private String fileDir = null;//下载文件夹路径
    private String fileName = null;//下载文件名
    /**
     * The three upload fields describe the byte range from inputStreamOffset of length
     * inputStreamLength in this file, and load reads them only for PUT.
     */
    private String inputStreamPath = null;//上传的文件路径
    private long inputStreamOffset = 0;//上传文件的偏移值
    private long inputStreamLength = 0;//上传文件的长度
    /**
     * Read only for GET; stays 0 unless a subclass sets it from a Range start.
     */
    long downloadOffset = 0;//下载片在文件中的起始位置
    //---上传下载需要的文件路径

    public final boolean requestCancelled = false;

    private final AtomicBoolean isHttpProxyFlag = new AtomicBoolean(true);
    /**
     * Null until the HTTP layer reports a non-null proxy through onProxy.
     */
    String reportProxy; // 上报使用的代理

    public void setMethodType(BOS_METHOD_TYPE method) {
        if (method == null) {
            throw new BOSNullPointerException(this.getLoaderName() + " setMethodType: BOS_METHOD_TYPE is null.");
        }
        this.method = method;
    }

    public void setLoaderListener(LoaderListener l) {
        if (l == null) {
            throw new BOSNullPointerException(this.getLoaderName() + " setLoaderListener: BOSLoaderListener is null.");
        }
        this.loaderListener = l;
    }

    public void setProgressListener(ProgressListener l) {
        if (l == null) {
            throw new BOSNullPointerException(this.getLoaderName() + " setProgressListener: BOSProgressListener is null.");
        }
        this.progressListener = l;
    }

    public void setHeaders(HttpHeader[] headers) {
        if (headers == null) {
            throw new BOSNullPointerException(this.getLoaderName() + " setHeaders: BosHeader[] is null.");
        }
        this.headers = headers;
    }

    public void setBaseUrl(String baseUrl) {
        // Null and empty are both rejected. load repeats the check because baseUrl is a public
        // field that can be assigned, or left unset, without going through this setter.
        if (baseUrl == null || baseUrl.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " setBaseUrl: baseUrl is null.");
        }
        this.baseUrl = baseUrl;
    }

    public void setRelativeUrl(String relativeUrl) {
        if (relativeUrl == null || relativeUrl.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " setRelativeUrl: relativeUrl is null.");
        }
        this.relativeUrl = relativeUrl;
    }

    public void setDestFile(String fileDir, String fileName) {
        if ((TextUtils.isEmpty(fileDir)) || (TextUtils.isEmpty(fileName))) {
            throw new BOSNullPointerException(this.getLoaderName() + " setDestFile: fileDir or fileName is empty.");
        }
        this.fileDir = fileDir;
        this.fileName = fileName;
    }

    public void setInputStream(String absoluteFilePath, long startPos, long streamLength) {
        // A zero or negative length is rejected, but startPos is stored without any check.
        if (TextUtils.isEmpty(absoluteFilePath) || (streamLength <= 0)) {
            throw new BOSNullPointerException(this.getLoaderName() + " setInputStream: inputStream is empty.");
        }
        this.inputStreamPath = absoluteFilePath;
        this.inputStreamLength = streamLength;
        this.inputStreamOffset = startPos;
    }

    public void setContentType(String contentType) {
        if (contentType == null || contentType.length() <= 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " setContentType: contentType is null.");
        }
        this.contentType = contentType;
    }

    /**
     * ---------------------------------------------------------------------------
     * * getter
     * --------------------------------------------------------------------------
     */
    public String getReportProxy() {
        return reportProxy;
    }

    /**
     * --------------------------------------------------------------------------
     * 加载load
     * --------------------------------------------------------------------------
     */
    public void load(Context context) {
        if (context == null) {
            throw new BOSNullPointerException(this.getLoaderName() + " load: context is null.");
        }
        String requestUrl;
        if (baseUrl == null || baseUrl.length() == 0) {
            throw new BOSNullPointerException(this.getLoaderName() + " load: baseUrl is null.");
        }
        // A missing relativeUrl adds nothing. With baseUrl B and relativeUrl
        // ?partNumber=3&uploadId=U, the request goes to B?partNumber=3&uploadId=U.
        requestUrl = baseUrl + (relativeUrl != null ? relativeUrl : "");
        FileDownloadCallback callback = new FileDownloadCallback() {
            @Override
            public void onProxy(Proxy proxy) {
                if (proxy != null) {
                    // The address is kept in InetSocketAddress.toString form, host and address
                    // joined by a slash and followed by a colon and the port, for reporting.
                    InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
                    reportProxy = proxyAddress.toString();
                }
            }

            @Override
            public void onMessage(String path) {

            }

            @Override
            public void onProgress(long received, long total) {
                if (progressListener != null) {
                    progressListener.onProgress(received, total);
                }
            }

            @Override
            public void onFailure(int code, HttpHeader[] headers, String body) {
                loaderListener.onFailure(code, headers, body);
            }

            @Override
            public void onSuccess(int code, HttpHeader[] headers, String body) {
                loaderListener.onSuccess(code, headers, body);
            }
        };
        // Any method other than GET or PUT sends nothing, and no listener is ever called.
        switch (method) {
            case GET:
                // A part after the first one goes after the parts already in the file.
                HttpClientManager.getInstance().resumeDownload(requestUrl, fileDir, fileName, headers, downloadOffset, callback);
                break;
            case PUT:
                // Sends inputStreamLength bytes of the file starting at inputStreamOffset,
                // labelled with contentType.
                HttpClientManager.getInstance().uploadRange(requestUrl, inputStreamPath, inputStreamOffset, inputStreamLength, contentType, headers, callback);
                break;
            default:
                break;
        }

    }

    /**
     * The URL is handed straight to HttpClientManager; no field of this loader is read or changed.
     */
    public void cancel(String fileUrl) {
        HttpClientManager.getInstance().cancelRequest(fileUrl);
    }

    @Override
    public String toString() {
        // Lists every field, using Arrays.toString so the header elements print one by one instead
        // of as an array reference.
        return "BOSBaseLoader{" +
                "context=" + context +
                ", baseUrl='" + baseUrl + '\'' +
                ", relativeUrl='" + relativeUrl + '\'' +
                ", method=" + method +
                ", params='" + params + '\'' +
                ", loaderListener=" + loaderListener +
                ", progressListener=" + progressListener +
                ", headers=" + Arrays.toString(headers) +
                ", contentType='" + contentType + '\'' +
                ", fileDir='" + fileDir + '\'' +
                ", fileName='" + fileName + '\'' +
                ", inputStreamAbsoluteFilePath='" + inputStreamPath + '\'' +
                ", inputStreamOffset=" + inputStreamOffset +
                ", inputStreamLength=" + inputStreamLength +
                ", isRequestCancel=" + requestCancelled +
                ", mIsHttpProxyFlag=" + isHttpProxyFlag +
                ", reportProxy='" + reportProxy + '\'' +
                '}';
    }
}
