/*
 * Keeps an on-disk copy of web-app pages and their script and style files, and serves those copies
 * back to the WebView. Cache records, keyed by app agent id, come from the CacheManager store.
 * downloadPage fetches an entry page into cacheDir plus the id plus the host-and-directory path,
 * and when that download finishes its HTML is scanned for link and script URLs, each fetched by
 * refreshFile under a name carrying the query's version tag. getCachedResponse maps a requested
 * URL through the same parseUrl naming to find the file. initCache must run before downloads or
 * lookups do anything, because until then cacheStore is null and getEntries yields an empty map.
 */
package com.baidu.hi.webapp.core.webview.cachemannager;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.webapp.core.webview.cachemannager.cache.CacheConfig;
import com.baidu.hi.webapp.core.webview.cachemannager.cache.CacheManager;
import com.baidu.hi.webapp.core.webview.cachemannager.cache.CacheRecord;
import com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager.DownloadListener;
import com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager.DownloadTask;
import com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager.DownloadTaskState;
import com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager.FileDownloadMannager;
import com.baidu.webkit.sdk.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebviewCacheManager {

    /**
     * 24 h = 86,400,000 ms, which still fits in an int; checkAndPreDownload compares it with the
     * time since the last full pre-download.
     */
    private static final int ONE_DAY = 1 * 24 * 60 * 60 * 1000;

    //5分钟
    private static final int FIVE_MINUTES = 60 * 1000 * 5;

    /**
     * Null until initCache creates it; methods here either check for null or are only reached with
     * records that getEntries could only have read from a non-null store.
     */
    private CacheManager cacheStore;
    /**
     * In-memory time of the last downloadAppFile refresh per app agent id, so it starts empty on
     * every process start.
     */
    private final LongSparseArray<Long> lastUpdateTimes = new LongSparseArray<>();

    private volatile static WebviewCacheManager instance;

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to threads
     * that skip the synchronized block.
     */
    public static WebviewCacheManager getInstance() {
        if (instance == null) {
            synchronized (WebviewCacheManager.class) {
                if (instance == null) {
                    instance = new WebviewCacheManager();
                }
            }
        }
        return instance;
    }

    private WebviewCacheManager() {
        cacheStore = null;
    }

    /**
     * Sets up the store, then, if more than one day has passed since the stored pre-download
     * timestamp, schedules preDownloadAll on the thread pool 25,000 ms later instead of running it
     * on the caller's thread.
     */
    public void checkAndPreDownload() {
        getInstance().initCache(HiApplication.context);
        if ((System.currentTimeMillis() - PreferenceUtil.getLastPreDownloadTimestamp()) > ONE_DAY) {
            ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("WebviewCache", "超过24小时了，重新预下载，检车HI应用是否更新");
                    WebviewCacheManager.getInstance().preDownloadAll();
                }
            }, 25000);
        }
    }

    private void initCache(Context context) {
        if (cacheStore == null) {
            cacheStore = new CacheManager(context);
            FileDownloadMannager.init(context, CacheConfig.cacheDir);
        }

        // A flag value of 0 wipes the whole cache directory once; requestWebCacheDeletion is
        // called first, and the directory is deleted even if it was just handed to
        // FileDownloadMannager.
        if (PreferenceUtil.getShouldDeleteWebCache() == 0) {
            PreferenceUtil.requestWebCacheDeletion();
            deleteRecursive(CacheConfig.cacheDir);
        }
    }

    /**
     * Runs only on Wi-Fi. For each record, an expired cache is wiped and refetched with a fresh
     * version; an unexpired one is refetched only when its entry file is missing on disk.
     */
    void preDownloadAll() {
        if (NetworkUtil.isWifiConnected()) {
            Map<Long, CacheRecord> map = getEntries();
            if (map == null) {
                return;
            }
            // The timestamp is written before any download, so a run whose downloads fail still
            // counts as the day's pre-download.
            PreferenceUtil.setLastPreDownloadTimestamp(System.currentTimeMillis());
            for (Map.Entry<Long, CacheRecord> entry : map.entrySet()) {
                try {
                    CacheRecord cacheRecord = entry.getValue();
                    final String url = cacheRecord.filePath;
                    final URL urlObj = new URL(url);
                    final long appAgentId = cacheRecord.appAgentId;
                    // The expiry instant is taken as version plus sizeBytes, both read as
                    // milliseconds; for example version 1,000,000 and sizeBytes 3,600,000 expire
                    // at 4,600,000.
                    long cacheEffectiveTime = cacheRecord.version + cacheRecord.sizeBytes;

                    Map<String, String> urlMap = parseUrl(urlObj.toString());
                    // Once expired, the app's whole directory is removed and version is set to
                    // now, so the next expiry is now plus sizeBytes.
                    if (System.currentTimeMillis() > cacheEffectiveTime) {
                        //已经过期了
                        deleteRecursive(CacheConfig.cacheDir + appAgentId);
                        //修改 version
                        cacheRecord.version = System.currentTimeMillis();
                        cacheStore.saveEntry(cacheRecord);
                        downloadPage(urlObj, cacheRecord);
                    } else if (isFileMissing(urlMap, appAgentId)) {
                        // isFileMissing looks for the parseUrl file path of the record's own URL,
                        // so a record whose URL fails to parse is never treated as missing.
                        downloadPage(urlObj, cacheRecord);
                    }
                } catch (MalformedURLException e) {
                    LogUtil.e("WebviewCache", "initPreDownload error: MalformedURLException");
                }
            }
        }
    }

    /**
     * Unlike preDownloadAll, this ignores expiry and missing files and starts a page download for
     * every stored record, including ones already present; new records are merged into the store
     * first.
     */
    public void preDownloadFiles(List<CacheRecord> cacheRecords) {
        if (!NetworkUtil.isWifiConnected()) {
            return;
        }
        initCache(HiApplication.context);
        if (cacheRecords != null) {
            cacheStore.putEntries(cacheRecords);
        }
        Map<Long, CacheRecord> cacheRecordMap = getEntries();
        if (cacheRecordMap == null) {
            return;
        }
        for (Map.Entry<Long, CacheRecord> entry : cacheRecordMap.entrySet()) {
            try {
                CacheRecord cacheRecord = entry.getValue();
                final URL urlObj = new URL(cacheRecord.filePath);
                downloadPage(urlObj, cacheRecord);
            } catch (MalformedURLException e) {
                LogUtil.e("WebviewCache", "preDownloadFiles MalformedURLException");
            }
        }
    }

    /**
     * A lookup id of 0 matches the record by the URL's host instead of by id; with no record
     * nothing happens.
     */
    public void downloadAppFile(URL urlObj, long appid) {
        CacheRecord cacheRecord = findEntry(urlObj, appid);
        if (cacheRecord == null) {
            return;
        }
        long appAgentId = cacheRecord.appAgentId;

        Long lastTime = lastUpdateTimes.get(appAgentId);
        long curTime = System.currentTimeMillis();
        // Refreshes an app at most once per five minutes (300,000 ms): a second call 2 minutes
        // after the first is ignored, one 6 minutes after proceeds. The time is stored even if the
        // download later fails.
        if ((lastTime == null) || ((curTime - lastTime) > FIVE_MINUTES)) {
            long cacheEffectiveTime = cacheRecord.version + cacheRecord.sizeBytes;
            if (curTime > cacheEffectiveTime) {
                //已经过期了
                deleteRecursive(CacheConfig.cacheDir + appAgentId);
                //修改 version
                cacheRecord.version = System.currentTimeMillis();
                if (cacheStore != null) {
                    cacheStore.saveEntry(cacheRecord);
                }
            }

            downloadPage(urlObj, cacheRecord);
            lastUpdateTimes.put(appAgentId, curTime);
        }
    }


    /**
     * Only URLs whose host equals the record's domain are fetched, and the task's listener chains
     * into resource downloads when the page completes.
     */
    private void downloadPage(URL url, CacheRecord cacheObj) {
        if (cacheObj == null) {
            return;
        }
        Map<String, String> map = parseUrl(url.toString());
        String host = map.get("host");
        if (host == null || !host.equals(cacheObj.domain)) {
            return;
        }
        boolean firstPageRule = false;
        for (String rule : cacheObj.resources) {
            if (url.toString().startsWith(rule)) {
                firstPageRule = true;
                break;
            }
        }
        // urls that match a resource rule are not downloaded as pages
        if (firstPageRule) {
            return;
        }

        // Gives pages a file name the WebView lookup can find: a path ending in "/" becomes
        // index.html, and "/app/list" becomes list.html, while "/app/main.html?v=3" keeps the
        // versioned name main_3.html.
        String filename = map.get("parsedName");
        if (ObjectUtils.equals(filename, "")) {
            filename = "index.html";
        } else if (!filename.contains(".")) {
            filename = filename + ".html";
        }


        String downloadDir = CacheConfig.cacheDir + cacheObj.appAgentId + File.separator + map.get("dirPath");
        // Canonical-path check so a URL path containing ".." cannot place the file outside the
        // app's own cache directory.
        if (!isInsideDir(CacheConfig.cacheDir + cacheObj.appAgentId, downloadDir + File.separator + filename)) {
            return;
        }

        DownloadTask task = new DownloadTask.Builder().withAppAgentId(cacheObj.appAgentId).withFilename(filename).withDir(downloadDir).withUrl(map.get("originUrl"))
                .withListener(new DownloadListener() {
                    @Override
                    public void onStateChanged(DownloadTask task, DownloadTaskState state) {
                        try {
                            // Only the DONE state is handled; other states leave the resources of
                            // the page untouched.
                            if (state == DownloadTaskState.DONE) {
                                DownloadTask.Request request = task.getRequest();
                                final String requestFilePath = request.getDir() + File.separator + request.getFilename();
                                final long appAgentId = request.getAppAgentId();

                                String htmlContent = readFileContent(requestFilePath);
                                if (!ObjectUtils.equals(htmlContent, "")) {
                                    URL url = new URL(request.getUrl());

                                    // The record is read again from the store at completion, so
                                    // rules changed while the page downloaded are the ones
                                    // applied.
                                    CacheRecord cacheRecord = getEntries().get(appAgentId);
                                    if (cacheRecord != null) {
                                        List<String> resourceList = cacheRecord.resources;
                                        List<String> urlList = parseResourceUrls(htmlContent, url.toString());
                                        for (String resUrl : urlList) {
                                            // The record's resources list is used as exclusion
                                            // prefixes here too: a script or style URL starting
                                            // with any rule is skipped, the others are fetched if
                                            // missing.
                                            boolean match = true;
                                            for (String rule : resourceList) {
                                                if (resUrl.startsWith(rule)) {
                                                    match = false;
                                                    break;
                                                }
                                            }
                                            if (match) {
                                                refreshFile(resUrl, appAgentId);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (MalformedURLException e) {
                            LogUtil.e("WebviewCache", "downloadFiles MalformedURLException");
                        } catch (ConcurrentModificationException e) {
                            LogUtil.e("WebviewCache", "downloadFiles ConcurrentModificationException");
                        }
                    }
                }).build();


        task.start();
    }

    /**
     * Serves only files whose name ends in .js, .html or .css; any other suffix, or a URL that
     * parseUrl cannot read (no suffix key), returns null so the WebView loads from the network.
     */
    public WebResourceResponse getCachedResponse(String url, long appAgentId) {
        Map<String, String> map = parseUrl(url);

        String fileType = map.get("suffix");
        if (fileType == null) {
            return null;
        }

        switch (fileType) {
            case ".js":
            case ".html":
            case ".css":
                // An id of 0 is resolved to the first record, in map iteration order, whose domain
                // equals the URL's host; with no such record nothing is served.
                if (appAgentId == 0) {
                    Map<Long, CacheRecord> cacheRecordMap = getEntries();
                    for (Map.Entry<Long, CacheRecord> entry : cacheRecordMap.entrySet()) {
                        if (entry.getValue().domain.equals(map.get("host"))) {
                            appAgentId = entry.getValue().appAgentId;
                            break;
                        }
                    }
                    if (appAgentId == 0) {
                        return null;
                    }
                }

                String fullPath = appAgentId + File.separator + map.get("filePath");
                if (!isInsideDir(CacheConfig.cacheDir + appAgentId, CacheConfig.cacheDir + fullPath)) {
                    return null;
                }
                return readCachedFile(CacheConfig.cacheDir + fullPath, map.get("suffix"));
            default:
                break;
        }
        return null;
    }

    /**
     * Returns an empty map when the store is absent or throws, but passes on whatever the store
     * returns, which is why some callers still test for null.
     */
    Map<Long, CacheRecord> getEntries() {
        Map<Long, CacheRecord> map = new ConcurrentHashMap<>();
        try {
            if (cacheStore != null) {
                map = cacheStore.getEntries();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    private CacheRecord findEntry(URL url, long appAgentId) {
        Map<Long, CacheRecord> cacheMap = getEntries();
        CacheRecord result = null;

        if (appAgentId == 0) {
            for (Map.Entry<Long, CacheRecord> entry : cacheMap.entrySet()) {
                if (entry.getValue().domain.equals(url.getHost())) {
                    result = entry.getValue();
                    break;
                }
            }
        } else {
            result = cacheMap.get(appAgentId);
        }

        return result;
    }

    /**
     * Returns null when the store has no stream for the path; otherwise the open stream is handed
     * to the response with UTF-8 as the declared encoding.
     */
    private WebResourceResponse readCachedFile(String fileName, String fileType) {
        if (cacheStore != null) {
            InputStream is = cacheStore.openStream(fileName);

            // later matches take precedence
            String defaultMime = "text/html";
            if (fileType.contains(".js")) {
                defaultMime = "text/javascript";
            }
            if (fileType.contains(".html")) {
                defaultMime = "text/html";
            }
            if (fileType.contains(".css")) {
                defaultMime = "text/css";
            }

            if (is != null) {
                WebResourceResponse response = null;
                try {
                    String encoding = "UTF-8";
                    response = new WebResourceResponse(defaultMime, encoding, is);
                } catch (Exception e) {
                    LogUtil.e("WebviewCache", "getFileFromCache IOException");
                }

                return response;
            }
        }
        return null;
    }

    private Map<String, String> parseUrl(String url) {
        Map<String, String> map = new ConcurrentHashMap<>();
        try {
            URL u = new URL(url);
            String path = u.getPath();
            String host = u.getHost();
            String query = u.getQuery();

            // An empty path leaves both fileName and dirPath empty, which downloadPage later turns
            // into index.html.
            int lastSlashIndex = path.lastIndexOf("/");
            int pathLength = path.length();
            String dirPath = "";
            String fileName = "";
            if (pathLength > 0 && (lastSlashIndex + 1) <= pathLength) {
                fileName = path.substring(lastSlashIndex + 1);
                dirPath = host + path.substring(0, lastSlashIndex);
            }

            String fileNameWithOutSuffix = fileName;
            String suffix = "";
            // The suffix starts at the last dot, so "lib.min.js" has originName "lib.min" and
            // suffix ".js".
            if (fileName.contains(".")) {
                fileNameWithOutSuffix = fileName.substring(0, fileName.lastIndexOf("."));
                suffix = fileName.substring(fileName.lastIndexOf("."));
            }

            String fileEndString = extractVersionSuffix(query);

            String parsedName = fileNameWithOutSuffix + fileEndString + suffix;
            String filePath = dirPath + File.separator + parsedName;

            map.put("filePath", filePath);
            map.put("dirPath", dirPath);
            map.put("parsedName", parsedName);
            map.put("originName", fileNameWithOutSuffix);
            map.put("originFileName", fileName);

            map.put("suffix", suffix);
            map.put("originUrl", u.toString());
            map.put("host", host);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("WebviewCache", "Exception: " + url);
        }

        return map;
    }

    private String resolveUrl(String htmlUrl, String resourceUrl) {
        if (resourceUrl != null && htmlUrl != null) {
            if (resourceUrl.startsWith(".") ||
                    (resourceUrl.startsWith("/") && !resourceUrl.startsWith("//"))) {
                try {
                    URL url = new URL(htmlUrl);
                    URL resourceURL = new URL(url, resourceUrl);
                    resourceUrl = resourceURL.toString();
                } catch (MalformedURLException e) {
                    LogUtil.e("WebviewCache", "get absolute path error: " + resourceUrl);
                }
            } else {
                if (resourceUrl.startsWith("http:") || resourceUrl.startsWith("//")) {
                    if (resourceUrl.startsWith("//")) {
                        resourceUrl = "http:" + resourceUrl;
                    }
                } else {
                    try {
                        URL toURL = new URL(htmlUrl);
                        URL url = new URL(toURL, resourceUrl);
                        resourceUrl = url.toString();
                    } catch (MalformedURLException e) {
                        LogUtil.e("WebviewCache", "get absolute path error: " + resourceUrl);
                    }
                }
            }
        }

        return resourceUrl;
    }

    /**
     * Builds a plain task with no app agent id and no listener, so fetched resources are not
     * scanned further.
     */
    private void downloadFile(String filename, String dir, String urlString) {
        if (filename == null || dir == null || urlString == null) {
            return;
        }
        DownloadTask task = new DownloadTask.Builder().withFilename(filename).withDir(dir).withUrl(urlString).build();
        task.start();
    }

    /**
     * The character class matches "v", "|" or "_" before "=", and because the loop keeps
     * overwriting, the last match wins: "v=3&_=99" gives "_99", "v=3" gives "_3", and a query
     * without either gives "".
     */
    private String extractVersionSuffix(String query) {
        String endString = "";
        if (query != null) {
            Pattern pattern = Pattern.compile("[v|_]=([^&]+)");
            Matcher matcher = pattern.matcher(query);
            while (matcher.find()) {
                try {
                    endString = matcher.group(1);
                } catch (IndexOutOfBoundsException e) {
                    System.out.println("没有对应匹配组");
                    LogUtil.e("WebviewCache", "getFileEndString error: IndexOutOfBoundsException");
                }
            }
        }

        if (!ObjectUtils.equals(endString, "")) {
            endString = "_" + endString;
        }

        return endString;
    }

    /**
     * Deletes a file, or a directory depth-first with its contents; each failed delete is only
     * logged and the walk goes on, so a partly deleted tree can remain.
     */
    public void deleteRecursive(String filePath) {
        if (filePath == null) {
            return;
        }

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }

            if (file.isFile()) {
                if (!file.delete()) {
                    LogUtil.e("WebviewCache", "delete file failed:" + file.getName());
                }
                return;
            }
            String[] fileNameArray = file.list();
            if (fileNameArray != null) {
                for (String filename : fileNameArray) {
                    deleteRecursive(new File(file.getAbsolutePath() + File.separator + filename).getPath());
                }

            }
            if (!file.delete()) {
                LogUtil.e("WebviewCache", "delete file failed:" + file.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes older versioned copies of one resource: with prefix "app" and suffix ".js" it
     * deletes "app_11.js" and any other name starting "app_" and ending ".js", but not "app.js".
     * Returns true once any name matched, even if its delete failed.
     */
    private boolean deleteMatchingFiles(String filePath, String prefixString, String suffixString) {
        if (filePath == null || prefixString == null || suffixString == null) {
            return false;
        }
        boolean deleted = false;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            File[] fileNameArray = file.listFiles();

            if (fileNameArray != null) {
                for (File aFileNameArray : fileNameArray) {

                    String filename = aFileNameArray.getName();

                    if (aFileNameArray.exists() && filename.startsWith(prefixString + "_") && filename.endsWith(suffixString)) {
                        if (!aFileNameArray.delete()) {
                            LogUtil.e("WebviewCache", "delete file failed:" + aFileNameArray.getName());
                        }

                        if (!deleted) {
                            deleted = true;
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Returns false when the map has no filePath, so a URL that fails to parse is never
     * downloaded.
     */
    private boolean isFileMissing(Map<String, String> map, long appAgentId) {
        String fileDir = map.get("filePath");
        boolean missing = false;
        if (fileDir != null) {
            missing = !new File(CacheConfig.cacheDir + appAgentId + File.separator + fileDir).exists();
        }
        return missing;
    }

    /**
     * Only acts when the current versioned file is absent: it first clears other versions of the
     * same resource in that directory, then fetches the new one.
     */
    void refreshFile(String url, long appAgentId) {
        Map<String, String> parsedMap = parseUrl(url);
        if (isFileMissing(parsedMap, appAgentId)) {
            String downloadDir = CacheConfig.cacheDir + appAgentId + File.separator + parsedMap.get("dirPath");
            if (!isInsideDir(CacheConfig.cacheDir + appAgentId,
                    downloadDir + File.separator + parsedMap.get("parsedName"))) {
                return;
            }
            deleteMatchingFiles(downloadDir, parsedMap.get("originName"), parsedMap.get("suffix"));
            downloadFile(parsedMap.get("parsedName"), downloadDir, parsedMap.get("originUrl"));
        }

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; if either path cannot be
     * resolved the answer is false and the caller skips the file.
     */
    private boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps a sibling such as "cache/12" from passing as inside
            // "cache/1".
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the file's lines each followed by "\n", read with the platform default charset; a
     * missing path or a directory gives "", and an I/O error part-way returns what was read so
     * far.
     */
    String readFileContent(String path) {

        StringBuilder result = new StringBuilder();
        try {
            File file = new File(path);
            if (!file.isFile() || !file.exists()) {
                return "";
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String tempString;
                while ((tempString = reader.readLine()) != null) {
                    result.append(tempString).append("\n");
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("WebviewCache", "readFileByLines error: IOException");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        LogUtil.e("WebviewCache", "readFileByLines error: IOException");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Each match is resolved against the page URL via resolveUrl, so the list holds absolute URLs
     * in document order.
     */
    List<String> parseResourceUrls(String htmlContent, String baseUrl) {
        List<String> urlList = new ArrayList<>();
        if (htmlContent != null) {
            // Matches a link or script tag with an href or src value containing ".js" or ".css",
            // quoted or not; group 1 is that value, e.g. src="./a.js?v=2" yields "./a.js?v=2".
            Pattern pattern = Pattern.compile("<(?:link|script)[^\\>]*?(?:href|src)\\s*=\\s*[\\\"\\']?([^\\\"\\']+?(?:\\.js|\\.css)[^\\\"\\'\\>]*)[\\\"\\']?[^\\\"\\'\\>]*>");
            Matcher matcher = pattern.matcher(htmlContent);

            while (matcher.find()) {
                try {
                    String url = matcher.group(1);
                    if (url != null) {
                        urlList.add(resolveUrl(baseUrl, url));
                    }
                } catch (IndexOutOfBoundsException e) {
                    LogUtil.e("WebviewCache", "parseHtmlContent error: IndexOutOfBoundsException");
                }
            }
        }

        return urlList;
    }
}
