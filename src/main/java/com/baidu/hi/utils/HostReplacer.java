/*
 * Reads a mapping-config address saved as a text file in the app's private files directory,
 * downloads the config from that address and feeds the text to a HostReplacement, whose parsed
 * state then drives host rewriting of URLs. setUrl and getUrl only touch the file. start reads the
 * file and, when an address exists, runs fetch, which calls apply on a successful response. Until
 * an apply has parsed without a runtime exception, getContent stays null and the rewrite methods
 * reflect whatever state the replacement object starts with.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 调试用的 host 替换：地址保存在应用私有文件里；{@link #start()} 从该地址取映射配置，
 * 交给 {@link HostReplacement} 解析。没有设置地址时不做替换。
 */
public class HostReplacer {

    private static final String TAG = "HostReplacer";
    static final String URL_FILE = "host_replacement_url";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile HostReplacer instance;

    private final HostReplacement replacement = new HostReplacement();
    private volatile String content;

    HostReplacer() {
    }

    public static HostReplacer getInstance() {
        if (instance == null) {
            synchronized (HostReplacer.class) {
                if (instance == null) {
                    instance = new HostReplacer();
                }
            }
        }
        return instance;
    }

    /**
     * Null when the application context is not yet set, which makes getUrl return "" and setUrl
     * return false.
     */
    private static File urlFile() {
        Context context = HiApplication.context;
        return context == null ? null : new File(context.getFilesDir(), URL_FILE);
    }

    /**
     * 保存的映射配置地址；没有时为空串
     */
    public String getUrl() {
        File file = urlFile();
        if (file == null || !file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from the file length, and the loop below is needed because one
            // read call may fill only part of it; if the file shrinks meanwhile, end of stream
            // stops the loop and only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, UTF8).trim();
        } catch (IOException e) {
            LogUtil.e(TAG, "getUrl", e);
            return "";
        }
    }

    /**
     * 保存映射配置地址；空串删除已保存的地址
     *
     * @return 是否保存成功
     */
    public boolean setUrl(String url) {
        File file = urlFile();
        if (file == null) {
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            // An empty url deletes the file, and a file that is already absent counts as success.
            return !file.exists() || file.delete();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The stored address is trimmed, and the file is overwritten rather than appended to.
            out.write(url.trim().getBytes(UTF8));
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "setUrl", e);
            return false;
        }
    }

    /**
     * 从保存的地址取映射配置并解析。在主线程调用时在后台取，否则就地取完再返回。
     */
    public void start() {
        final String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // fetch goes through a synchronous HTTP call, so on the main thread it is moved to the
        // pool and start returns at once. On any other thread, start returns only after fetch and
        // apply have finished. getUrl above still reads the file on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    fetch(url);
                }
            });
        } else {
            fetch(url);
        }
    }

    void fetch(String url) {
        HttpClientManager.getInstance().getSync(url, null, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                apply(response);
            }

            @Override
            public void fail(int code, String msg) {
                LogUtil.e(TAG, "fetch host replacement failed: " + code + " " + msg);
            }
        });
    }

    /**
     * 解析一份映射配置
     */
    void apply(String response) {
        // An empty response leaves the earlier parse result and content untouched.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            replacement.parseHostResponse(response);
            // Set only after parsing did not throw, so content always matches the last config that
            // parsed.
            content = response;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "parse host replacement", e);
        }
    }

    public boolean isHostReplacementNeeded() {
        return replacement.hasReplacement;
    }

    /**
     * 最近一次解析的映射配置原文
     */
    public String getContent() {
        return content;
    }

    /**
     * 配置里的通行证入口域名
     */
    public String getDomain() {
        return replacement.passportEntry;
    }

    /**
     * 按映射替换 url 的 host；没有映射时原样返回
     */
    public String getReplacedUrl(String url) {
        // Delegates only when the parsed config turned replacement on; an empty or null url comes
        // back as given.
        if (!replacement.hasReplacement || TextUtils.isEmpty(url)) {
            return url;
        }
        return replacement.getUrl(url);
    }
}
