/*
 * Runs one mail operation against an Exchange Web Services server on a worker thread, and
 * subclasses supply the operation in execute(). run() first resolves the stored account for the
 * user. It then builds a fresh ExchangeService from the credentials, the configured URL and, when
 * enabled, the proxy, cookies and user agent, and calls execute() only if the task has not been
 * canceled. Results, progress and errors reach the listener through synchronized methods, and the
 * completion callback fires at the end of run() in every outcome. Set the credentials, proxy
 * settings and the two token values before run() starts, because configureService() reads them
 * there.
 */
package com.baidu.hi.email.store;

import android.os.Build;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.security.ByteUtil;
import com.baidu.hi.security.CryptoUtil;
import com.baidu.hi.utils.LogUtil;

import java.net.URI;
import java.net.URISyntaxException;

import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.ExchangeVersion;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WebProxy;

import org.apache.commons.httpclient.Cookie;

public abstract class EmailTask implements Runnable {

    private static final String TAG = EmailTask.class.getSimpleName();

    private EmailTaskListener listener;

    private EmailTaskCallback callback;
    /**
     * Volatile because cancel() runs on a thread other than the one in run(); run() checks it
     * before execute(), and subclasses check it after network calls.
     */
    private volatile boolean mCanceled;
    private boolean notifyOnFinish = true;
    private String mUser;
    private String mPassword;
    /**
     * Volatile so that cancel() on another thread sees the service created by configureService()
     * and can stop it mid-request.
     */
    volatile ExchangeService service;
    EmailAccount account;
    /**
     * Subclasses write here the highest percent already reported, and getProgress() reads it
     * without locking.
     */
    int progress = 0;
    protected int mProxyPort;
    private boolean useProxy = false;
    private String bduss;
    private String hisign;
    protected String proxyHost = null;

    public interface EmailTaskListener {
        void onResult(StoreItem items);

        void onProgress(int progress);

        void onError(int error, String message);
    }

    public interface EmailTaskCallback {
        void onTaskCompleted(EmailTask task);
    }

    EmailTask(EmailTaskListener listener) {
        this.listener = listener;
    }

    public synchronized void setListener(EmailTaskListener listener) {
        this.listener = listener;
    }

    public void setCallback(EmailTaskCallback callback) {
        this.callback = callback;
    }

    abstract void execute();

    /**
     * Only the value returned by AddressUtils.getLocalPart is kept. That same value is the account
     * key in run() and the login name in configureService().
     */
    public void setCredentials(String user, String password) {
        this.mUser = AddressUtils.getLocalPart(user);
        mPassword = password;
    }

    /**
     * The mail server's EWS address: the setting (system property) hi.mail.ews.url, by default
     * the address the task names.
     */
    static String ewsUrl(String defaultUrl) {
        return System.getProperty("hi.mail.ews.url", defaultUrl);
    }

    /**
     * The host of the proxy the mail tasks go through: the setting hi.mail.proxy.host, by default
     * the host the caller names.
     */
    public static String proxyHost(String defaultHost) {
        return System.getProperty("hi.mail.proxy.host", defaultHost);
    }

    /**
     * The port of that proxy: the setting hi.mail.proxy.port, by default the port the caller names.
     */
    static int proxyPort(int defaultPort) {
        // Integer.getInteger also falls back to the default when the property is present but is
        // not a valid integer.
        return Integer.getInteger("hi.mail.proxy.port", defaultPort);
    }

    private boolean configureService() {
        // The service is assigned to the field before any step that can fail, so cancel() can stop
        // it even while the URL or proxy is still being set.
        service = new ExchangeService(ExchangeVersion.Exchange2010_SP1);
        WebCredentials credentials = new WebCredentials(mUser, mPassword);
        service.setCredentials(credentials);
        ExchangeServiceSupport.reportRefusedLogin(service);

        try {
            service.setUrl(new URI(ewsUrl("https://mail.corp.example/EWS/exchange.asmx")));
            // Cookies and user agent are attached only together with the proxy; without useProxy
            // the requests carry just the web credentials.
            if (useProxy) {
                //设置使用代理
                service.setWebProxy(new WebProxy(proxyHost, proxyPort(mProxyPort)));
                ExchangeServiceSupport.setCookie(service, buildCookies());
                service.setUserAgent(buildUserAgent());
            }
            return true;
        } catch (URISyntaxException | EWSHttpException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void run() {
        try {
            // The account must be resolved before execute(), because subclasses read
            // account.getId() when they query and save the store.
            account = StoreManager.getInstance().getOrCreateAccount(mUser);
            if (configureService()) {
                if (!mCanceled) {
                    execute();
                }
            } else {
                // Code 3 is also the code subclasses use for general request failures.
                notifyError(3, "设置EWS参数失败");
            }
        } catch (Exception e) {
            // An exception that escapes execute() is only logged, so the listener may get no error
            // for it; the callback below still runs.
            LogUtil.e(TAG, "", e);
        }

        // Reached whether the task succeeded, failed or was canceled, so the owner always hears
        // that the task ended.
        if (callback != null) {
            callback.onTaskCompleted(this);
        }
    }

    public abstract boolean matchesItem(StoreItem data);

    /**
     * Listener calls share the task's lock with setListener() and removeListener(), so the
     * listener is never swapped or cleared in the middle of a notification.
     */
    synchronized void notifyResult(final StoreItem data) {
        LogUtil.d(TAG, "setResult:" + data.getId());

        if (listener != null) {
            listener.onResult(data);
        }
    }

    synchronized void setProgress(final int progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    synchronized void notifyError(int code, final String message) {
        LogUtil.d(TAG, "Email::DEBUG setError" + code + " " + message);

        if (listener != null) {
            listener.onError(code, message);
        }
    }

    /**
     * The listener is detached first, then the flag is set and any running request is stopped.
     * Because removeListener() is synchronized, it waits for a notification already in progress,
     * and nothing more reaches the caller after cancel() returns.
     */
    public void cancel() {
        LogUtil.d(TAG, "Email::DEBUG cancel task:" + this);
        removeListener();
        mCanceled = true;

        if (service != null) {
            ExchangeServiceSupport.stop(service);
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Subclasses clear this once the server has produced the item, and isNotifyOnFinish() exposes
     * it to whoever runs the task.
     */
    void setNotifyOnFinish(boolean value) {
        notifyOnFinish = value;
    }

    public boolean isNotifyOnFinish() {
        return notifyOnFinish;
    }

    private synchronized void removeListener() {
        LogUtil.d(TAG, "Email::DEBUG removeListener");
        listener = null;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 设置HTTP代理
     */
    public void setProxy(String mProxyHost, int mProxyPort) {
        this.proxyHost = mProxyHost;
        this.mProxyPort = mProxyPort;
    }

    /**
     * 构造cookies
     */
    protected Cookie[] buildCookies() {
        // All three cookies are marked secure and share the same domain and path. The first two
        // carry the values given to setBduss() and setHisign(), and the third is a fixed ver=1.0.
        Cookie[] cookies = new Cookie[3];
        Cookie cookie1 = new Cookie();
        cookie1.setDomain(".corp.example");
        cookie1.setName("BDUSS");
        cookie1.setValue(bduss);
        cookie1.setPath("mail.corp.example:443");
        cookie1.setSecure(true);
        cookies[0] = cookie1;

        Cookie cookie2 = new Cookie();
        cookie2.setDomain(".corp.example");
        cookie2.setName("hisign");
        cookie2.setValue(hisign);
        cookie2.setPath("mail.corp.example:443");
        cookie2.setSecure(true);
        cookies[1] = cookie2;

        //ver=1.0
        Cookie cookie3 = new Cookie();
        cookie3.setDomain(".corp.example");
        cookie3.setName("ver");
        cookie3.setValue("1.0");
        cookie3.setPath("mail.corp.example:443");
        cookie3.setSecure(true);
        cookies[2] = cookie3;
        return cookies;
    }


    /**
     * 构造UserAgent
     */
    protected String buildUserAgent() {
        // Stays empty when the package lookup throws, so the result reads
        // "chatclient/(android;9)#ver=1.0#..." instead of, for example,
        // "chatclient/1.2(android;9)#ver=1.0#...".
        String version = "";
        try {
            version = HiApplication.getInstance().getPackageManager().getPackageInfo(HiApplication.getInstance().getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }
        return "chatclient/" + version + "(android;" + Build.VERSION.RELEASE + ")#ver=1.0#"
                + encodeAuthHeader(bduss, hisign);
    }

    /**
     * 构造Header的用户名密码
     */
    protected String encodeAuthHeader(String mBduss, String mHisi) {
        //使用的HTTP认证的用户名密码比较特殊，没有遵循户名:密码的方式
        //而是使用户t=$bduss;s=$hisign的方式。这样的话，就不能使用HttpRequest的自带的方法，自已实现
        String str = "t=" + mBduss + ";s=" + mHisi;
        byte[] bytes;
        if (!TextUtils.isEmpty(str)) {
            // The joined pair is Base64-encoded from the bytes that ByteUtil.getBytes returns. An
            // empty string comes back when there are no bytes or when encoding throws.
            bytes = ByteUtil.getBytes(str);
            if (bytes != null && bytes.length > 0) {
                try {
                    String result;
                    result = CryptoUtil.encodeBase64(bytes);
                    return result;
                } catch (Exception e) {
                    LogUtil.D(TAG, "getEncodedBase64Request", e);
                }
            }
        }
        return "";
    }


    public void setBduss(String bduss){
        this.bduss = bduss;
    }

    public void setHisign(String hisign){
        this.hisign = hisign;
    }

    public void setUseProxy(boolean use) {
        this.useProxy = use;
    }
}
