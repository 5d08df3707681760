/*
 * Downloads, installs and indexes chat emoticon packages, and creates user custom stickers, behind
 * one lazily created singleton. A package download is queued in startDownload with the shared
 * downloadCallback listener. When it finishes, the listener unzips the archive, moves the config
 * and icon into the package folder, parses the XML into emotion rows, and rebuilds the lowercase
 * name index. Custom stickers come from local files or chat messages: each is compressed or
 * copied, given a thumbnail, checked against a 400-item cap and for a duplicate md5, then handed
 * to CustomStickerSyncLogic, with numeric outcomes sent back through CustomFaceCallback. Static
 * caches (per-package lists, custom list, drawables, name map) are rebuilt from the database, and
 * integer event codes sent through UIEvent tell the UI to refresh.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.EmotionDBUtil;
import com.baidu.hi.database.EmotionPackageDBUtil;
import com.baidu.hi.download.DownloadHandler;
import com.baidu.hi.download.DownloadListener;
import com.baidu.hi.download.DownloadManager;
import com.baidu.hi.download.DownloadQueue;
import com.baidu.hi.download.DownloadTask;
import com.baidu.hi.download.EmoticonConfigLoader;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CustomEmotion;
import com.baidu.hi.entity.EmotionItem;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.parser.CfaceXmlHandler;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.FileTypeDetector;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.UrlPrefixer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ExpressionLogic {
    private static final String TAG = "ExpressionLogic";

    /**
     * Volatile so the double-checked read in getInstance never sees a partly constructed instance
     * published by another thread.
     */
    private static volatile ExpressionLogic instance = null;
    /**
     * Replaced on every fetchEmotionList call; the earlier loader is not stopped here, only
     * dropped.
     */
    private EmoticonConfigLoader emotionListFetcher;
    /**
     * Must be set through setProgressListener before any package download (type other than 15)
     * reports progress, because onProgress calls it directly.
     */
    ProgressListener progressListener;

    /**
     * Set to true only at the end of preloadDrawables, after all three drawable tables have been
     * walked, and read again inside the drawableCache lock for the double-checked load.
     */
    private transient boolean resourcesLoaded = false;
    /**
     * Emotions keyed by package id. Filled by loadEmotionConfig after an install and by
     * loadEmotionCache at load time; entries are removed when their package is deleted in
     * deleteSelectedEmotionPackages.
     */
    public static final SparseArray<List<CustomEmotion>> packageEmotions = new SparseArray<>();
    /**
     * Rebuilt by buildCustomEmotionsData; index 0 always holds an empty placeholder CustomEmotion,
     * followed by the active default-package emotions.
     */
    public static final List<CustomEmotion> customEmotions = new ArrayList<>();
    /**
     * Drawables keyed by their resource id from the EmojiTable arrays, filled once by
     * preloadDrawables.
     */
    public static final SparseArray<Drawable> drawableCache = new SparseArray<>();
    /**
     * Maps each downloaded emotion's name, lowercased with the default locale, to the emotion. The
     * whole map is swapped under its own lock by buildDownloadEmotionCache and read by
     * getEmotionByName.
     */
    private static final Map<String, CustomEmotion> emotionByName = new HashMap<>();

    /**
     * Replaced as a whole by reloadEmotionPackages; every read and write goes through the
     * synchronized accessors at the end of the class.
     */
    private List<EmotionItem> emotionItems = new ArrayList<>();
    private int downloadIndex = -1;

    /**
     * The single listener attached to every task that startDownload starts. Type 15 tasks are head
     * icons and type 1 tasks are emotion packages. Package status values written here: 1 on start,
     * 2 when the bytes have arrived, 3 after a successful install, 0 on failure.
     */
    private final DownloadListener downloadCallback = new DownloadListener() {
        // Head-icon tasks have no row in the package table, so only package tasks get a status
        // update and the refresh event.
        @Override
        public void onStart(DownloadTask task) {
            LogUtil.i(TAG, "Express::开始下载");
            if (task != null && task.getType() != 15) {
                updateDownloadStatus(task, 1);
                UIEvent.getInstance().send(458753);
            }
        }

        // Synchronized on the listener object, like onFinish, so progress logging and the install
        // steps of a finishing task do not interleave.
        @Override
        public synchronized void onProgress(DownloadTask task, int progress) {
            if (task != null) {
                LogUtil.i(TAG, task.getUrl() + " Express::已接收数据: " + progress);
                if (task.getType() != 15) {
                    progressListener.onProgress(task.getId(), progress);
                }
            }
        }

        // Package install pipeline. Every failure step resets progress and calls onFail, which for
        // type 1 writes status 0 and sends the package name to the UI.
        @Override
        public synchronized void onFinish(DownloadTask task) {
            if (task != null) {
                // Drops the finished task from the queue first, so getDownloadTask no longer
                // returns it for this URL.
                downloadQueue.remove(task);
                switch (task.getType()) {
                    case 15:
                        // 头像下载完成
                        LogUtil.i(TAG, task.getUrl() + " Express::头像下载完成");
                        // Carries the icon URL as a string argument so listeners can tell which
                        // head icon file is now in headDir; loadHeadIcon will find it on its next
                        // call.
                        UIEvent.getInstance().sendStringWithArg(458753,
                                task.getUrl(), 458757);
                        break;
                    default:
                        // 表情包下载完成
                        updateDownloadStatus(task, 2);

                        // decompress zip package
                        String name = ExpressionHelper.getFileName(task.getUrl());
                        // The package's own folder, derived from the package id; the zip was
                        // downloaded here by startDownload.
                        String path = ExpressionHelper.getEmotionPath(task.getId());
                        File zipFile;
                        try {
                            zipFile = new File(path, name);
                            if (!zipFile.exists()) {
                                LogUtil.e(TAG, task.getUrl() + " Express::表情包不存在！");
                                task.setProgress(0);
                                onFail(task);
                                return;
                            }
                            // The archive is extracted into the shared emotion root rather than
                            // the package folder. The fixed-name config and icon are then moved
                            // into the package folder, so each package ends up with its own copy
                            // under the same names.
                            File directory = new File(ExpressionHelper.emotionDir);
                            unzipFile(zipFile, directory);

                            // The zip is removed once extracted; a failed delete is only logged
                            // and does not fail the install.
                            if (zipFile.exists()) {
                                boolean delResult = zipFile.delete();
                                if (!delResult) {
                                    LogUtil.e(TAG, "downloadEnded del file failed");
                                }
                            }

                            // The icon move result is ignored; only the XML config is required,
                            // and its absence fails the install.
                            ExpressionHelper.moveFile(ExpressionHelper.cfacePngPath, path);
                            if (!ExpressionHelper.moveFile(ExpressionHelper.cfaceXmlPath,
                                    path)) {
                                // 配置文件不存在
                                LogUtil.e(TAG, task.getUrl() + " Express::表情包中无法找到配置文件！");
                                task.setProgress(0);
                                onFail(task);
                                return;
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, task.getUrl() + " Express::表情包安装失败！");
                            task.setProgress(0);
                            onFail(task);
                            return;
                        }

                        // update configs
                        boolean installResult = loadEmotionConfig(task.getId(), "cface.xml");
                        if (!installResult) {
                            LogUtil.e(TAG, task.getUrl() + " Express::表情包中配置文件解析失败！");
                            task.setProgress(0);
                            onFail(task);
                            return;
                        }

                        // The current highest order_num plus one, so a newly installed package is
                        // placed after every existing one, e.g. max 4 gives order 5.
                        int downloadedCount = getEmotionCount();
                        updateDownloadStatusWithOrder(task, 3, downloadedCount + 1);

                        LogUtil.i(TAG, task.getUrl() + " Express::表情包下载完成");

                        // Rebuilt here so getEmotionByName can resolve the new package's emotions
                        // straight away.
                        buildDownloadEmotionCache();
                        UIEvent.getInstance().send(458753);
                        UIEvent.getInstance().send(458754);
                        break;
                }

            }
        }

        // Not synchronized. onFinish calls it while already holding the listener lock, and the
        // download manager may also call it directly.
        @Override
        public void onFail(DownloadTask obj) {
            if (obj != null) {
                // Removes the task from the download manager for every type; only package tasks
                // (type 1) also reset their database status.
                downloadManager.removeTask(obj);
                switch (obj.getType()) {
                    case 15:
                        LogUtil.e(TAG, obj.getUrl() + " Express::表情头像下载失败！");
                        break;
                    case 1:
                        LogUtil.e(TAG, obj.getUrl() + " Express::表情包下载失败！");
                        updateDownloadStatus(obj, 0);
                        UIEvent
                                .getInstance()
                                .sendWithString(
                                        458753,
                                        obj.getName());
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Per-batch tallies for uploadPhotosAsCustomFaces. They are reset before each batch and
     * incremented under the batch latch's lock by callbacks that may run on different threads.
     */
    int batchSuccessCount = 0;
    int batchFailCount = 0;

    final DownloadManager downloadManager;
    final DownloadQueue downloadQueue;
    /**
     * Number of attempts counted by onBdussFail; it stops accepting new attempts at 5 until
     * resetBdussRetry zeroes it.
     */
    private int bdussRetryCount = 0;
    /**
     * True while an attempt counted by onBdussFail is outstanding; cleared only by
     * resetBdussRetry.
     */
    private final AtomicBoolean bdussFailing = new AtomicBoolean(false);

    /**
     * Private so the class is obtained only through getInstance. The manager and its queue are
     * built once and shared by all downloads started here.
     */
    private ExpressionLogic() {
        downloadManager = new DownloadManager(ThreadPoolManager.getInstance());
        downloadQueue = downloadManager.getQueue();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Double-checked locking: the unsynchronized read keeps the common path lock-free, and the
     * second check inside the class lock stops two threads from both constructing an instance.
     */
    public static ExpressionLogic getInstance() {
        if (instance == null) {
            synchronized (ExpressionLogic.class) {
                if (instance == null) {
                    instance = new ExpressionLogic();
                }
            }
        }

        return instance;
    }

    /**
     * 获取表情列表
     */
    public void fetchEmotionList(Context context, boolean isInit, DownloadHandler handler,
                                 Set<Long> set) {
        // Makes sure the app's private files folder exists before the list fetch runs; a failed
        // mkdirs is only logged and the fetch still starts.
        File newFolder = new File("/data/data/com.baidu.hi.duenergy/files/");
        if (!newFolder.exists()) {
            boolean mkdirResult = newFolder.mkdirs();
            if (!mkdirResult) {
                LogUtil.e("", "mkdir failed:" + newFolder.getName());
            }
        }

        String fetchListUrl = "https://files.chat.example/emotions/list";

        // The loader receives the caller's handler and id set as given and does the network work
        // after start(); results come back through the handler, not through this method.
        emotionListFetcher = new EmoticonConfigLoader(context, isInit, handler,
                fetchListUrl, true, set);
        emotionListFetcher.start();
    }

    public void loadHeadIcon(int expressionId, String imageUrl,
                             ImageView imageView, int defaultHeadIcon) {
        if (imageView == null) {
            return;
        }

        if (imageUrl != null && imageUrl.length() != 0) {
            String cacheKey = StringUtil.md5Hex(imageUrl)
                    + "@15";
            // try load from cache
            Bitmap bitmap = ImageLoader2.getInstance()
                    .getCachedBitmap(cacheKey);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // The placeholder is set before the disk or network path, so the view does not
                // keep its previous image while the icon is decoded or fetched.
                imageView.setImageResource(R.drawable.expression_default_head_icon);

                String mappedFileName = ExpressionHelper.getFileName(imageUrl);
                String headPath = ExpressionHelper.headDir + mappedFileName;
                File file = new File(headPath);
                if (file.exists()) {
                    // A bitmap decoded from disk is added to the memory cache under the same key,
                    // so later calls for this URL take the first branch.
                    bitmap = ImageUtils.decodeSampledBitmap(headPath,
                            1);
                    // add to cache
                    ImageLoader2.getInstance().cacheBitmap(cacheKey, bitmap);
                    imageView.setImageBitmap(bitmap);
                } else {
                    // This view keeps the placeholder. The finished download only raises a UI
                    // event carrying the URL, so the icon appears when loadHeadIcon is called
                    // again.
                    startDownload(expressionId, imageUrl, null,
                            15);
                }
            }
        } else {
            if (defaultHeadIcon != 0) {
                imageView.setImageResource(defaultHeadIcon);
            } else {
                imageView.setImageResource(R.drawable.default_headicon_online);
            }
        }
    }

    /**
     * 获取用户配置的表情包
     */
    public Cursor getEmotionCursor() {
        // Returns the database cursor as is; the caller owns it and must close it, for example
        // through closeCursor.
        return EmotionPackageDBUtil.getInstance().queryPackagesForDisplay();
    }

    /**
     * 获取用户已经下载的表情包
     */
    public List<EmotionPackage> getEmotionPackages() {
        return EmotionPackageDBUtil.getInstance().getDownloadedPackages();
    }

    public SparseArray<EmotionPackage> getEmotionPackageSparseArray() {
        return EmotionPackageDBUtil.getInstance().getDownloadedPackageMap();
    }

    /**
     * Runs clearRecommendations on the shared thread pool so the database write stays off the
     * caller's thread; nothing is notified when it finishes.
     */
    public void refreshEmotionStorageAsync() {
        ThreadPoolManager.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        EmotionPackageDBUtil.getInstance().clearRecommendations();
                    }
                });
    }

    /**
     * Gives each package a 1-based order equal to its list position. Null entries are skipped but
     * still use up their slot, so [A, null, B] gets orders 1 and 3. It then writes the whole list
     * back, rebuilds the name index and notifies the UI. A null or empty list does nothing.
     */
    public void updateEmotionPackageOrder(List<EmotionPackage> emotionPackages) {
        if (emotionPackages != null && emotionPackages.size() > 0) {
            for (int i = 0; i < emotionPackages.size(); i++) {
                if (emotionPackages.get(i) != null) {
                    emotionPackages.get(i).setOrder(i + 1);
                }
            }
            EmotionPackageDBUtil.getInstance().replaceAll(emotionPackages);
            buildDownloadEmotionCache();
            UIEvent.getInstance().send(458754);
        }
    }

    /**
     * Updates the md5 and size of the emotion row matched by fileMD5. Only when the database
     * reports success are the custom list rebuilt and the custom-face event sent; the database
     * result is returned either way.
     */
    public boolean removeCustomFaceEntry(String fileMD5, String md5, long size) {
        boolean result = EmotionDBUtil.getInstance().updateMd5AndSize(fileMD5, md5, size);
        if (result) {
            buildCustomEmotionsData();
            UIEvent.getInstance().send(458756);
        }
        return result;
    }

    /**
     * Selected packages get status, size and order reset to 0 and their ids collected. Unselected
     * ones are renumbered as i minus the number removed so far, counting from 0. For [A*, B, C*,
     * D] with * selected: B gets 1-1=0 and D gets 3-2=1.
     */
    public void deleteSelectedEmotionPackages(List<EmotionPackage> packageList) {
        if (packageList != null && packageList.size() > 0) {
            List<Integer> deletedIds = new ArrayList<>();
            int removeCount = 0;
            for (int i = 0; i < packageList.size(); i++) {
                EmotionPackage emotionPackage = packageList.get(i);
                if (emotionPackage != null) {
                    if (emotionPackage.isSelected()) {
                        removeCount++;
                        emotionPackage.setStatus(0);
                        emotionPackage.setSize(0);
                        emotionPackage.setOrder(0);
                        deletedIds.add(emotionPackage.getEmotionId());
                    } else {
                        emotionPackage.setOrder(i - removeCount);
                    }
                }
            }

            // Emotion rows and cached lists are removed only when at least one package was
            // selected. The package rows themselves are kept and rewritten below with their reset
            // values.
            if (deletedIds.size() > 0) {
                long[] idArray = new long[deletedIds.size()];
                for (int i = 0; i < deletedIds.size(); i++) {
                    idArray[i] = deletedIds.get(i);
                    // SparseArray.remove takes an int, so the boxed id is unboxed here.
                    ExpressionLogic.packageEmotions.remove(deletedIds.get(i));
                }

                EmotionDBUtil.getInstance().deleteByIds(idArray);
            }

            // Writes back every package in the list, selected or not, so the reset fields and new
            // orders reach the database together before the name index is rebuilt.
            EmotionPackageDBUtil.getInstance().replaceAll(packageList);
            buildDownloadEmotionCache();
            UIEvent.getInstance().send(458753);
            UIEvent.getInstance().send(458754);
        }
    }

    /**
     * Builds a fresh item list of four default EmotionItems followed by one item per downloaded
     * package, copying its id and name. It swaps the list in through setEmotionItems under the
     * same instance lock. The return value counts only the packages, so three packages give 3
     * while the list holds 7 items.
     */
    public synchronized int reloadEmotionPackages() {
        List<EmotionItem> emotionItems = new ArrayList<>();

        emotionItems.add(new EmotionItem());
        emotionItems.add(new EmotionItem());
        emotionItems.add(new EmotionItem());
        emotionItems.add(new EmotionItem());
        List<EmotionPackage> emotionPackages = EmotionPackageDBUtil.getInstance()
                .getDownloadedPackages();
        for (EmotionPackage emotionPackage : emotionPackages) {
            EmotionItem item = new EmotionItem();
            item.enabled = false;
            item.selected = true;
            item.deletable = false;

            item.id = emotionPackage.emotionId;
            item.name = emotionPackage.name;
            emotionItems.add(item);
        }

        setEmotionItems(emotionItems);
        return emotionPackages.size();
    }

    /**
     * The highest order_num in the package table stands in for the count here; onFinish adds one
     * to place a new package last.
     */
    int getEmotionCount() {
        return EmotionPackageDBUtil.getInstance().getMaxOrderNum();
    }

    /**
     * Writes the task's total size and the given status into the package row whose _id equals the
     * task id; the download task id is the package id.
     */
    void updateDownloadStatus(DownloadTask task, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("size", task.getTotalSize());
        contentValues.put("status", status);
        EmotionPackageDBUtil.getInstance().updateField(contentValues, "_id",
                task.getId());
    }

    /**
     * Same update as updateDownloadStatus, plus the package's order_num in the same write.
     */
    void updateDownloadStatusWithOrder(DownloadTask task, int status, int order) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("size", task.getTotalSize());
        contentValues.put("status", status);
        contentValues.put("order_num", order);

        EmotionPackageDBUtil.getInstance().updateField(contentValues, "_id",
                task.getId());
    }

    /**
     * Resets size and status to 0 for a package without needing a DownloadTask, e.g. when its
     * files were removed outside a download.
     */
    public void resetDownloadStatus(int emotionId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("size", 0);
        contentValues.put("status", 0);
        EmotionPackageDBUtil.getInstance().updateField(contentValues, "_id",
                emotionId);
    }

    /**
     * 下载资源文件, 包括头像和表情包
     * @param fileName     可为空
     * @param downloadType 下载类型
     */
    public void startDownload(int expressionId, String imageUrl, String fileName,
                              int downloadType) {
        // Rejects negative ids and empty URLs silently. Storage and network are checked next.
        // Toasts are shown only for package downloads, so background head-icon fetches from
        // loadHeadIcon never pop messages.
        if (expressionId <= -1 || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        if (!MobileUtil.isExternalStorageMounted()) {
            if (downloadType != 15) {
                Toast.makeText(HiApplication.context, R.string.sdcard_not_available,
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (!NetworkUtil.isConnected()) {
            if (downloadType != 15) {
                Toast.makeText(HiApplication.context, R.string.network_not_available,
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Type 15 downloads go into headDir with the type passed explicitly; type 1 downloads go
        // into the package folder for expressionId. Any other type leaves task null and falls into
        // the failure branch below.
        DownloadTask task = null;
        switch (downloadType) {
            case 15:
                String path = ExpressionHelper.headDir;
                task = new DownloadTask(expressionId, imageUrl, path,
                        downloadType);
                break;
            case 1:
                path = ExpressionHelper.getEmotionPath(expressionId);
                task = new DownloadTask(expressionId, imageUrl, path);
                break;
            default:
                break;
        }

        // An optional display name; onFail reports it to the UI when a package download fails.
        if (!TextUtils.isEmpty(fileName) && task != null) {
            task.setName(fileName);
        }

        // The listener is attached and the task started only after the queue accepts it; a refused
        // add starts nothing and shows a toast for non-icon types.
        if (task == null || !downloadQueue.add(task)) {
            if (downloadType != 15) {
                Toast.makeText(HiApplication.context,
                        R.string.add_download_queue_fail,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            task.setListener(downloadCallback);
            task.start(downloadManager.getExecutor());
        }
    }

    /**
     * Only package downloads can be paused. Status goes back to 0 and the task leaves the manager
     * before it is cancelled; unlike cancelAllDownloads, the partly downloaded file is not deleted
     * here.
     */
    public void pauseDownload(DownloadTask task) {
        if (task != null && task.getType() == 1) {
            updateDownloadStatus(task, 0);
            downloadManager.removeTask(task);
            task.cancel();
        }
    }

    /**
     * For each queued DownloadTask: cancel it, write status 0 and delete its downloaded file. The
     * queue is then cleared in one call, after iteration, so entries are not removed from the map
     * while it is being walked.
     */
    void cancelAllDownloads() {
        for (Map.Entry<String, Object> task : downloadQueue.getUrlMap()
                .entrySet()) {
            Object obj = task.getValue();
            if (obj instanceof DownloadTask) {
                LogUtil.i(TAG, "Express::cancel download: " + ((DownloadTask) obj).getName());
                DownloadTask downloadTask = (DownloadTask) obj;
                downloadTask.cancel();
                updateDownloadStatus(downloadTask, 0);
                downloadManager.deleteDownloadedFile(downloadTask);
            }
        }
        downloadQueue.removeAllDownload();
    }

    /**
     * Looks a task up by URL in the queue's map. Returns null once onFinish has removed it or when
     * it was never queued.
     */
    public DownloadTask getDownloadTask(String url) {
        HashMap<String, Object> taskMap = downloadQueue.getUrlMap();
        if (taskMap.containsKey(url)) {
            return (DownloadTask) taskMap.get(url);
        }

        return null;
    }

    /**
     * Parses the package's XML config. A null parse result returns false. An empty list returns
     * true but changes nothing. Otherwise each emotion is tagged with the package id and source
     * type 1, old rows for the package are deleted before the new ones are inserted, and the list
     * is cached in packageEmotions.
     */
    boolean loadEmotionConfig(int emotionId, String xmlName) {
        boolean result = true;
        List<CustomEmotion> emotions = parseEmotionXml(ExpressionHelper.emotionDir + emotionId + "/", xmlName);
        if (emotions != null) {
            if (emotions.size() > 0) {
                for (CustomEmotion emotion : emotions) {
                    emotion.setPackageId(emotionId);
                    emotion.setSourceType(1);
                }

                EmotionDBUtil.getInstance().deleteByIds(new long[] {emotionId});
                EmotionDBUtil.getInstance().replaceAll(emotions);
                packageEmotions.put(emotionId, emotions);
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns the emotions collected by CfaceXmlHandler, or null when the file does not exist or
     * any parser or IO error occurs; the stream is closed in every case.
     */
    private List<CustomEmotion> parseEmotionXml(String path, String fileName) {
        List<CustomEmotion> eventInfoList = null;
        InputStream in = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // External entity resolution is switched off so a package's config is parsed only from
            // its own content.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            CfaceXmlHandler cfaceXmlHandler = new CfaceXmlHandler();
            reader.setContentHandler(cfaceXmlHandler);
            File file = new File(path, fileName);
            if (file.exists()) {
                in = new FileInputStream(file);
                reader.parse(new InputSource(in));
                eventInfoList = cfaceXmlHandler.getEmotionList();
            }
        } catch (ParserConfigurationException | SAXException | IOException e1) {
            e1.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
        }

        return eventInfoList;
    }

    /**
     * Extracts every entry of the zip under targetDirectory and never throws. Entries whose
     * canonical path falls outside the target are skipped. A failure on one file entry is logged
     * and the loop continues, while an error reading the archive itself ends the whole extraction.
     */
    void unzipFile(File sourceZip, File targetDirectory) {
        long timeStart = System.currentTimeMillis();
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(sourceZip));
            ZipEntry ze;
            int count;
            // A 4 KB buffer reused for all entries.
            byte[] bytes = new byte[1024 * 4];
            String filename;
            String targetPath = targetDirectory.getAbsolutePath() + "/";
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                if (ze.isDirectory()) {
                    File fmd = new File(targetPath, filename);
                    // isWithinDirectory can throw IOException; here it lands in the outer catch,
                    // so a canonicalisation error on a directory entry aborts the whole
                    // extraction.
                    if (!isWithinDirectory(targetDirectory, fmd)) {
                        LogUtil.e(TAG, "Express::[SKIP] " + ze.getName());
                        continue;
                    }
                    if (!fmd.exists()) {
                        boolean result = fmd.mkdirs();
                        if (!result) {
                            LogUtil.e("", "mkdir failed:" + fmd.getName());
                        }
                    }
                    LogUtil.i(TAG, "Express::[DIR] " + ze.getName());
                    continue;
                }

                FileOutputStream fout = null;
                try {
                    // Files are opened without creating parent folders, so a file under a
                    // subfolder with no earlier directory entry fails to open; that error is
                    // logged and only that entry is lost.
                    File target = new File(targetPath, filename);
                    if (!isWithinDirectory(targetDirectory, target)) {
                        LogUtil.e(TAG, "Express::[SKIP] " + ze.getName());
                        continue;
                    }
                    fout = new FileOutputStream(target);
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // entry is copied separately.
                    while ((count = zis.read(bytes)) != -1) {
                        fout.write(bytes, 0, count);
                    }
                    LogUtil.i(TAG, "Express::[FILE] " + ze.getName());
                    fout.flush();
                } catch (Exception e) {
                    LogUtil.e(TAG, "Express::FAILED TO UNZIP!");
                    e.printStackTrace();
                } finally {
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Integer division reports whole seconds, so an extraction under one second logs 0.
            LogUtil.i(TAG, "Express::COMPLETED UNZIP in " + (System.currentTimeMillis() - timeStart)
                    / 1000 + " seconds.");
        } catch (Exception e) {
            LogUtil.e(TAG, "Express::FAILED TO UNZIP!");
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, so "..", "." and symbolic links are followed before
     * comparing. The separator is appended to the base so a sibling such as base "emotions" and
     * path "emotions2/x" does not match. The base folder itself counts as inside.
     */
    private static boolean isWithinDirectory(File directory, File target) throws IOException {
        String base = directory.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Loads every face drawable from the three EmojiTable id arrays into drawableCache once. The
     * flag is checked again inside the lock so concurrent callers load only once. Ids already
     * cached are skipped, and missing resources are logged and left out. The flag is set even when
     * some ids failed, so those are not retried.
     */
    public void preloadDrawables(Context context) {
        if (!resourcesLoaded) {
            synchronized (drawableCache) {
                if (!resourcesLoaded) {
                    for (int i = 0; i < EmojiTable.FACE_DRAWABLE_IDS.length; i++) {
                        if (drawableCache.indexOfKey(EmojiTable.FACE_DRAWABLE_IDS[i]) < 0) {
                            try {
                                Drawable drawable = context.getResources()
                                        .getDrawable(EmojiTable.FACE_DRAWABLE_IDS[i]);
                                if (drawable != null) {
                                    drawableCache.put(EmojiTable.FACE_DRAWABLE_IDS[i], drawable);
                                }
                            } catch (Resources.NotFoundException e) {
                                LogUtil.e(TAG, "", e);
                            }
                        }
                    }

                    for (int i = 0; i < EmojiTable.EXTRA_FACE_DRAWABLE_IDS.length; i++) {
                        if (drawableCache.indexOfKey(EmojiTable.EXTRA_FACE_DRAWABLE_IDS[i]) < 0) {
                            try {
                                Drawable drawable = context.getResources()
                                        .getDrawable(EmojiTable.EXTRA_FACE_DRAWABLE_IDS[i]);
                                if (drawable != null) {
                                    drawableCache.put(EmojiTable.EXTRA_FACE_DRAWABLE_IDS[i], drawable);
                                }
                            } catch (Resources.NotFoundException e) {
                                LogUtil.e(TAG, "", e);
                            }
                        }
                    }

                    for (int i = 0; i < EmojiTable.MORE_FACE_DRAWABLE_IDS.length; i++) {
                        if (drawableCache.indexOfKey(EmojiTable.MORE_FACE_DRAWABLE_IDS[i]) < 0) {
                            try {
                                Drawable drawable = context.getResources()
                                        .getDrawable(EmojiTable.MORE_FACE_DRAWABLE_IDS[i]);
                                if (drawable != null) {
                                    drawableCache.put(EmojiTable.MORE_FACE_DRAWABLE_IDS[i], drawable);
                                }
                            } catch (Resources.NotFoundException e) {
                                LogUtil.e(TAG, "", e);
                            }
                        }
                    }
                    resourcesLoaded = true;
                }
            }
        }
    }

    /**
     * Rebuilds the name index on the shared thread pool instead of the caller's thread.
     */
    public void refreshEmotionCacheAsync() {
        ThreadPoolManager.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        buildDownloadEmotionCache();
                    }
                });
    }

    /**
     * Builds a new name map outside the lock, walking packages from last to first. When two
     * packages hold the same lowercased name, the earlier package in the list is written last and
     * wins: for [P1, P2] both with "smile", P2 goes in first and P1 replaces it. If either
     * database helper is null, the swap still runs and leaves the index empty.
     */
    synchronized void buildDownloadEmotionCache() {
        LogUtil.d(TAG, "FaceTips::buildDownloadEmotionCache");
        Map<String, CustomEmotion> freshIndex = new HashMap<>();
        EmotionPackageDBUtil emotionPackageDBUtil = EmotionPackageDBUtil.getInstance();
        EmotionDBUtil emotionDBUtil = EmotionDBUtil.getInstance();
        if (emotionPackageDBUtil != null && emotionDBUtil != null) {
            List<EmotionPackage> emotionPackages = emotionPackageDBUtil
                    .getDownloadedPackages();

            if (emotionPackages != null && emotionPackages.size() > 0) {
                for (int i = emotionPackages.size() - 1; i >= 0; i--) {
                    EmotionPackage emotionPackage = emotionPackages.get(i);

                    List<CustomEmotion> emotions = emotionDBUtil
                            .getEmotionsByPackageId(emotionPackage.emotionId);

                    if (emotions != null && emotions.size() > 0) {
                        for (CustomEmotion customEmotion : emotions) {
                            customEmotion.setEmotionPackageId(emotionPackage.emotionId);
                            customEmotion.enabled = true;
                            customEmotion.downloaded = true;
                            // Keys are lowercased with the default locale, the same conversion
                            // getEmotionByName applies to its argument, so lookups ignore letter
                            // case consistently.
                            String emotionIndexMarker = customEmotion.getName()
                                    .toLowerCase(Locale.getDefault());
                            freshIndex.put(emotionIndexMarker, customEmotion);
                        }
                    }
                }
            }
        } else {
            LogUtil.e(TAG, "FaceTips::buildDownloadEmotionCache null dbUtil");
        }
        synchronized (emotionByName) {
            emotionByName.clear();
            emotionByName.putAll(freshIndex);
        }
    }

    /**
     * Case-insensitive lookup in the downloaded-emotion index. The name must not be null, and the
     * result is null when no downloaded package has that name.
     */
    public CustomEmotion getEmotionByName(String emotionName) {
        String emotionIndexMarker = emotionName.toLowerCase(Locale.getDefault());
        synchronized (emotionByName) {
            return emotionByName.get(emotionIndexMarker);
        }
    }

    /**
     * Fills packageEmotions from the database for downloaded packages not yet cached. Existing
     * entries are left as they are, not refreshed, and packages with no emotion rows get no entry.
     */
    public void loadEmotionCache() {
        List<EmotionPackage> emotionPackages = EmotionPackageDBUtil.getInstance()
                .getDownloadedPackages();
        for (EmotionPackage emotionPackage : emotionPackages) {
            if (emotionPackage != null) {
                if (packageEmotions.indexOfKey(emotionPackage.emotionId) < 0) {
                    List<CustomEmotion> emotions = EmotionDBUtil.getInstance()
                            .getEmotionsByPackageId(emotionPackage.emotionId);
                    if (emotions != null && emotions.size() > 0) {
                        packageEmotions.put(emotionPackage.emotionId, emotions);
                    }
                }
            }
        }
    }

    /**
     * 判断自定义表情是否已存在
     */
    public int countEmotionsByMd5(String md5, boolean isCustom) {
        // Number of rows matching the md5 (restricted by isCustom as the helper defines). A null
        // cursor counts as 0, and the cursor is always closed before returning.
        EmotionDBUtil emotionDBUtil = EmotionDBUtil.getInstance();
        int result = 0;
        Cursor cursor = emotionDBUtil.queryEmotionCursorByMd5(md5, isCustom);
        if (cursor != null) {
            result = cursor.getCount();
        }
        closeCursor(cursor);
        return result;
    }

    /**
     * Tolerates null and already closed cursors, so callers can pass a query result without
     * checking it.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 删除自定义表情
     */
    public void deleteCustomFaces(final List<CustomEmotion> emotions) {
        // Null or empty input does nothing. After the cloud call succeeds, the given emotions are
        // saved locally and the custom list rebuilt. On failure nothing local changes, but the
        // same custom-face event is still sent so the UI can leave its pending state.
        if (emotions == null || emotions.size() == 0) {
            return;
        }

        CustomStickerSyncLogic logic = CustomStickerSyncLogic.getInstance();

        logic.sortCustomStickerToCloud(emotions, new CustomFaceCallback() {
            @Override
            public void onSuccess() {
                EmotionDBUtil.getInstance().saveEmotions(emotions);
                buildCustomEmotionsData();
                UIEvent.getInstance().send(458756);
            }

            @Override
            public void onFailure(int reason) {
                // 删除失败
                UIEvent.getInstance().send(458756);
            }
        });
    }

    /**
     * 清除自定义表情
     */
    public void updateCustomFaceGroup(final List<CustomEmotion> emotions) {
        // After a successful cloud delete, removes the matching rows in package 0 by md5. The
        // custom list is rebuilt only when that database delete succeeds, while the custom-face
        // event is sent on every outcome.
        if (emotions == null || emotions.size() == 0) {
            return;
        }
        CustomStickerSyncLogic logic = CustomStickerSyncLogic.getInstance();

        logic.deleteCustomStickerToCloud(emotions, new CustomFaceCallback() {
            @Override
            public void onSuccess() {
                // 清空后重新刷缓存
                boolean result = EmotionDBUtil.getInstance().deleteByMd5AndPackage(emotions,
                        0);
                if (result) {
                    buildCustomEmotionsData();
                }
                UIEvent.getInstance().send(458756);
            }

            @Override
            public void onFailure(int reason) {
                UIEvent.getInstance().send(458756);
            }
        });
    }

    /**
     * Package 0 holds the user's custom stickers; saveCustomFace uses this to enforce the 400-item
     * cap.
     */
    List<CustomEmotion> getEmotionsByPackage(int packageId) {
        return EmotionDBUtil.getInstance().getEmotionsByPackageId(packageId);
    }

    public List<CustomEmotion> getCustomEmotions() {
        return EmotionDBUtil.getInstance().getActiveDefaultEmotions();
    }

    /**
     * Clears and refills the shared static list under the instance lock; slot 0 is always a
     * placeholder, so an account with no custom faces still has size 1.
     */
    public synchronized void buildCustomEmotionsData() {
        customEmotions.clear();
        CustomEmotion defaultEmotion = new CustomEmotion();
        customEmotions.add(defaultEmotion);

        List<CustomEmotion> emotions = getCustomEmotions();
        if (emotions != null && emotions.size() > 0) {
            customEmotions.addAll(emotions);
        }
        LogUtil.d(TAG, "CFACE::buildCustomEmotionsDataInfo size: " + customEmotions.size());
    }

    /**
     * Loads a scaled RGB_565 bitmap (size limit 1136) and encodes it as JPEG at quality 80.
     * Quality then drops by 10 until the bytes fit in 1 MB, e.g. 80, 70, 60. The bytes are written
     * to storePath + name and the file's md5 stored. Result 227 marks a failure; this method does
     * not set any other result value itself.
     */
    public static ImageCompressedResult compressImageToFile(String filePath, String storePath,
                                                            String name) {
        ImageCompressedResult sticker = new ImageCompressedResult();
        sticker.path = storePath + name;

        Bitmap mBitmap = ImageUtils.loadScaledBitmap(filePath, 1136, Bitmap.Config.RGB_565);
        if (mBitmap == null || mBitmap.isRecycled()) {
            sticker.result = 227;
            if (mBitmap != null) {
                recycleBitmap(mBitmap);
            }
            return sticker;
        }

        Bitmap rotatedBitmap = ImageUtils.rotateBitmap(mBitmap, 0);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 80;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        rotatedBitmap.compress(format, quality, baos);
        // lower the quality step by step until the data fits into 1 MB
        while (baos.toByteArray().length > 1048576L) {
            baos.reset();
            quality -= 10;
            rotatedBitmap.compress(format, quality, baos);
        }

        // The bitmap is released before the file write; from here on only the encoded bytes are
        // used, and their length becomes the reported size that createCustomFaceFile checks
        // against 1 MB again.
        recycleBitmap(rotatedBitmap);
        sticker.size = baos.toByteArray().length;

        File file = new File(storePath + name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            recycleBitmap(sticker.bitmap);
            sticker.result = 227;
            return sticker;
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmap(sticker.bitmap);
                sticker.result = 227;
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    recycleBitmap(sticker.bitmap);
                    sticker.result = 227;
                }
            }
        }

        // The md5 is taken from the file on disk rather than the in-memory bytes, so it matches
        // what later steps read; an empty md5 also marks failure.
        sticker.md5 = FileUtil.getFileMd5(storePath + name);
        if (TextUtils.isEmpty(sticker.md5)) {
            sticker.result = 227;
        }

        return sticker;
    }

    /**
     * Builds a micro thumbnail through ThumbnailUtils.createImageThumbnail, called by reflection
     * as a static method, hence the class passed as the receiver. The bitmap is JPEG-encoded at
     * quality 80 and saved as defaultPngDir + thumbName + ".png", the name saveCustomFace looks
     * for. Reflection errors are logged and end with result 227.
     */
    public ImageCompressedResult createThumbnail(String srcFilePath, String thumbName) {
        ImageCompressedResult sticker = new ImageCompressedResult();

        final String thumbPath = ExpressionHelper.defaultPngDir;
        sticker.path = thumbPath + thumbName + ".png";

        Bitmap srcBitmap = null;
        try {
            @SuppressWarnings("rawtypes")
            Class thumbnail = Class.forName("android.media.ThumbnailUtils");
            Method getThumbnail = thumbnail.getDeclaredMethod("createImageThumbnail",
                    String.class, int.class);
            srcBitmap = (Bitmap) getThumbnail.invoke(thumbnail, srcFilePath,
                    MediaStore.Images.Thumbnails.MICRO_KIND);
            if (srcBitmap == null || srcBitmap.isRecycled()) {
                sticker.result = 227;
                if (srcBitmap != null) {
                    recycleBitmap(srcBitmap);
                }
                return sticker;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "CFACE::ThumbnailUtils::createImageThumbnail fail." + e.getMessage());
        }

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Covers the case where the reflective call threw before assigning a bitmap.
        if (srcBitmap == null) {
            sticker.result = 227;
            return sticker;
        }

        srcBitmap.compress(format, 80, baos);
        recycleBitmap(srcBitmap);
        sticker.size = baos.toByteArray().length;

        File imageFile = new File(thumbPath + thumbName + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            fos.write(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            recycleBitmap(sticker.bitmap);
            sticker.result = 227;
            return sticker;
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
                recycleBitmap(sticker.bitmap);
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    recycleBitmap(sticker.bitmap);
                }
            }
        }

        // An empty md5 of the written thumbnail marks the result as failed even though the file
        // was written.
        sticker.md5 = FileUtil.getFileMd5(thumbPath + thumbName + ".png");
        if (TextUtils.isEmpty(sticker.md5)) {
            sticker.result = 227;
        }

        return sticker;
    }

    /**
     * 判断文件类型
     */
    String readFileContent(String fName) {
        // Returns the detected type, or an empty string when the file does not exist; callers fall
        // back to "jpg" when they get an empty string.
        File file = new File(fName);
        String headContent = "";
        if (file.exists()) {
            headContent = FileTypeDetector.getFileType(file);
        }
        return headContent;
    }

    /**
     * Safe to call with null or an already recycled bitmap.
     */
    private static void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Adds each checked, existing photo as a custom face on a background thread and waits until
     * every photo has been accounted for. The first UI event, with -1 and -1, marks the start; the
     * final one carries the total photo count and the success count.
     */
    public void uploadPhotosAsCustomFaces(Context context, final Photo[] photos) {
        if (!NetworkUtil.isConnected()) {
            Toast.makeText(context, R.string.alert_network_error, Toast.LENGTH_SHORT)
                    .show();
        } else if (photos != null && photos.length > 0) {
            UIEvent.getInstance().sendWithArgs(
                    458755, -1, -1);
            // The counters are instance fields shared across batches, so starting a second batch
            // before the first finishes mixes their tallies.
            batchSuccessCount = 0;
            batchFailCount = 0;
            ThreadPoolManager.getInstance().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            final int count = photos.length;
                            // Sized to every photo, so each branch below must count down exactly
                            // once: unchecked photos, missing files and each callback outcome.
                            final CountDownLatch latch = new CountDownLatch(count);
                            for (final Photo photo : photos) {
                                if (!photo.isChecked) {
                                    LogUtil.e(TAG, "CFACE::createImageFileToCustomFaceBatch uncheck.");
                                    latch.countDown();
                                    continue;
                                }

                                String filePath = photo.photoPath;
                                final File file = new File(filePath);
                                if (file.exists()) {
                                    ExpressionLogic.getInstance().createCustomFaceFile(
                                            filePath,
                                            file.length(),
                                            new CustomFaceCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    LogUtil.d(TAG, "CFACE::createImageFileToCustomFaceBatch success.");

                                                    // The callbacks can arrive on other threads and the
                                                    // counters are plain ints, so they are updated under
                                                    // the latch's monitor.
                                                    synchronized (latch) {
                                                        batchSuccessCount++;
                                                    }
                                                    latch.countDown();
                                                }

                                                @Override
                                                public void onFailure(int reason) {
                                                    LogUtil.e(TAG, "CFACE::createImageFileToCustomFaceBatch failure: "
                                                            + reason);
                                                    synchronized (latch) {
                                                        // 200 is the code saveCustomFace returns for an md5
                                                        // already saved, delivered through notifySaveResult
                                                        // as a failure; it counts as success because the
                                                        // sticker already exists.
                                                        if (reason == 200) {
                                                            batchSuccessCount++;
                                                        } else {
                                                            batchFailCount++;
                                                        }
                                                    }
                                                    latch.countDown();
                                                }
                                            });
                                } else {
                                    LogUtil.e(TAG,
                                            "CFACE::createImageFileToCustomFaceBatch file not found.");
                                    latch.countDown();
                                }
                            }

                            try {
                                // Blocks this pool thread until every photo has counted down; an
                                // interrupt is only logged and the partial counts are reported.
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtil.d(TAG,
                                    "CFACE::createImageFileToCustomFaceBatch count: " + photos.length
                                            + " success: " + batchSuccessCount
                                            + " fail: " + batchFailCount);
                            UIEvent.getInstance().sendWithArgs(
                                    458755,
                                    photos.length,
                                    batchSuccessCount);
                        }
                    });
        } else {
            LogUtil.e(TAG, "CFACE::createImageFileToCustomFaceBatch src list not found.");
            Toast.makeText(context, R.string.cface_add_loading_fail, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    // 用户上传本地自定义表情
    public void createCustomFace(final String filePath, final long fileSize,
                                 final CustomFaceCallback callback) {
        // Offline, only a toast is shown and the callback is never called; online, the work runs
        // on the shared thread pool.
        if (!NetworkUtil.isConnected()) {
            Toast.makeText(HiApplication.context,
                    R.string.alert_network_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            ThreadPoolManager.getInstance().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            createCustomFaceFile(filePath, fileSize, callback);
                        }
                    });
        }
    }

    //用于批量添加自定义表情,同步
    synchronized void createCustomFaceFile(String filePath, long fileSize,
                                           CustomFaceCallback callback) {
        // Synchronized on the instance, so batch items are compressed and checked one at a time.
        // Files over 1 MB are first compressed into the compressed-image folder, named after the
        // original file's md5 plus ".jpg". Both branches then derive md5, name and type and call
        // addCustomFace with no chat info. Failure codes: 102 for compression, 101 for an empty
        // md5.
        ImageCompressedResult sticker;
        String filePathCopy = filePath;
        String fileMd5;
        String fileName;
        String fileType;
        // Strictly greater: a file of exactly 1048576 bytes takes the uncompressed branch.
        if (fileSize > 1048576L) {
            LogUtil.d(
                    TAG,
                    "CFACE::createImageFileToCustomFace SIZE > 1m." + filePathCopy
                            + " SIZE:" + fileSize);
            final String storePath = Constant.COMPRESSED_IMAGE_DIR;
            final String tmpFileName = FileUtil.getFileMd5(filePathCopy) + ".jpg";
            sticker = compressImageToFile(filePathCopy, storePath, tmpFileName);
            LogUtil.i(TAG, "CFACE::Compress result: " + sticker.result + " path:"
                    + sticker.path + " md5: " + sticker.md5 + " size: " + sticker.size);

            // Rechecks the compressed size since the quality loop's result is reported here, not
            // assumed.
            if (sticker.size > 1048576L) {
                LogUtil.e(TAG, "CFACE::createImageFileToCustomFace Compress Size OOM.");
                callback.onFailure(102);
                return;
            }

            if (sticker.result != 1) {
                callback.onFailure(102);
                return;
            }

            // From here on every step, including the final save, works on the compressed copy
            // rather than the original file.
            filePathCopy = sticker.path;

            fileMd5 = sticker.md5;
            if (TextUtils.isEmpty(fileMd5)) {
                callback.onFailure(101);
                return;
            }

            // A missing base name falls back to the md5 and a missing detected type to "jpg", so
            // addCustomFace always receives non-empty values.
            fileName = FileUtil.getFileNameWithoutExtension(filePathCopy);
            if (TextUtils.isEmpty(fileName)) {
                LogUtil.w(TAG, "CFACE::createImageFileToCustomFace NAME missing.");
                fileName = fileMd5;
            }
            fileType = readFileContent(filePathCopy);
            if (TextUtils.isEmpty(fileType)) {
                fileType = "jpg";
                LogUtil.w(TAG, "CFACE::createImageFileToCustomFace TYPE missing.");
            }
            addCustomFace(filePathCopy, null, fileName, fileMd5,
                    fileType, callback);
        } else {
            LogUtil.d(
                    TAG,
                    "CFACE::createImageFileToCustomFace SIZE <= 1m."
                            + filePathCopy);

            fileMd5 = FileUtil.getFileMd5(filePathCopy);
            if (TextUtils.isEmpty(fileMd5)) {
                callback.onFailure(101);
                return;
            }
            fileName = FileUtil.getFileNameWithoutExtension(filePathCopy);
            if (TextUtils.isEmpty(fileName)) {
                LogUtil.w(TAG, "CFACE::createImageFileToCustomFace NAME missing.");
                fileName = fileMd5;
            }
            fileType = readFileContent(filePathCopy);
            if (TextUtils.isEmpty(fileType)) {
                fileType = "jpg";
                LogUtil.w(TAG, "CFACE::createImageFileToCustomFace TYPE missing.");
            }

            addCustomFace(filePathCopy, null, fileName, fileMd5,
                    fileType, callback);
        }
    }

    /**
     * 添加自定义表情
     *
     * @param filePathArg 文件存放路径
     * @param chatInfo    只有从聊天页面添加的才需要此字段
     * @param name        文件名
     * @param md5         文件MD5
     * @param type        文件类型
     * @param callback    保存结果回调
     */
    public void addCustomFace(final String filePathArg, final ChatInformation chatInfo,
                              final String name, final String md5, final String type,
                              final CustomFaceCallback callback) {
        // Fails with 707 offline and 100 for an empty path. The md5 must not be null. The emotion
        // is built for package 0 with a lowercased md5. With no message body it is passed on as
        // is. With a message body only chatInfo goes on, so saveCustomFace parses the message XML
        // and this emotion is unused. A missing or empty file fails with 300.
        if (!NetworkUtil.isConnected()) {
            callback.onFailure(707);
            return;
        }

        if (TextUtils.isEmpty(filePathArg)) {
            LogUtil.e(TAG, "CFACE::addCustomFace FROM LOCAL/WEB BUT filePath is null.");
            callback.onFailure(100);
            return;
        }

        String msgBody = "";
        if (chatInfo != null) {
            msgBody = chatInfo.getMsgBody();
        }
        LogUtil.d(TAG, "CFACE::addCustomFace FROM LOCAL/WEB: " + filePathArg + " msgBody: "
                + msgBody + " fileMd5: " + md5 + " fileType: " + type);

        final CustomEmotion emotion = new CustomEmotion();
        emotion.setPackageId(0);
        final String md5Lower = md5.toLowerCase(Locale.getDefault());
        emotion.setMd5(md5Lower);
        emotion.setType(type);
        emotion.setName(name);
        emotion.setOrder(0);
        emotion.setSourceType(0);

        if (!TextUtils.isEmpty(filePathArg)) {
            File file = new File(filePathArg);
            if (file.exists() && file.length() > 0) {
                if (TextUtils.isEmpty(msgBody)) {
                    saveCustomFaceAsync(null, filePathArg, emotion, callback);
                } else {
                    saveCustomFaceAsync(chatInfo, filePathArg, null, callback);
                }
            } else {
                callback.onFailure(300);
            }
        }
    }

    /**
     * 添加自定义表情
     *
     * @param chatInfo    聊天信息
     * @param callback    保存结果回调
     */
    public void addCustomFaceFromChat(final ChatInformation chatInfo,
                                      final CustomFaceCallback callback) {
        // Chooses a local path and a download request by display message type. Types 30, 31 and 32
        // use prefix 6 with custom-sticker request kind 6. Types 1, 3, 5 and 27, 28, 29 use prefix
        // 1 with image request kind 3. A non-empty local file is saved at once; otherwise it is
        // downloaded first. Any other type returns without calling the callback.
        if (!NetworkUtil.isConnected()) {
            callback.onFailure(707);
            return;
        }

        if (chatInfo == null) {
            LogUtil.e(TAG, "CFACE::addCustomFace BUT chatInfo is null.");
            callback.onFailure(100);
            return;
        }

        LogUtil.d(TAG, "CFACE::addCustomFace: " + chatInfo.toString());

        String filePath;
        final int msgType = chatInfo.getDisplayMsgType();
        // The lowercased name builds the local path, while the download requests below pass the
        // name as returned by getFileName.
        final String fileName = chatInfo.getFileName().toLowerCase(Locale.getDefault());
        if (msgType == 30
                || msgType == 31
                || msgType == 32) {
            filePath = UrlPrefixer.prependPrefix6(fileName);
            LogUtil.i(TAG, "CFACE::addCustomFace filePath:" + filePath);
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);

                // The save only starts once the file has real content; an empty placeholder file
                // also triggers a download.
                if (file.exists() && file.length() > 0) {
                    saveCustomFaceAsync(chatInfo, filePath, null, callback);
                } else {
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.d(TAG, "CFACE::addCustomFace--->准备下载原图");
                            // For message types 2 and 6 the request uses the opposite owner's id,
                            // otherwise the opposite user's id.
                            long frienduid = 0;
                            if (chatInfo.getMsgType() != 2 &&
                                    chatInfo.getMsgType() != 6) {
                                frienduid = chatInfo.getOppositeUid();
                            } else {
                                frienduid = chatInfo.getOppositeOwner();
                            }
                            ImageRequest imageUrl = new ImageRequest(chatInfo.getFileName(), true,
                                    6, frienduid, chatInfo.getBaseMsgId(),
                                    chatInfo.getMsgKey(), chatInfo.getSubId(), chatInfo.getCutCount(), chatInfo.getMsgType());
                            ImageTransferManager.getInstance().getCustomSticker(imageUrl,
                                    new ImageCallback() {
                                        @Override
                                        public void onImageResponse(ImageResult imageResult) {
                                            LogUtil.d(TAG,
                                                    "CFACE::addCustomFace--->onImageResponse: "
                                                            + imageResult);
                                            // Responses with result code 2 are ignored here, with
                                            // no save and no callback. Other responses either save
                                            // from the same local path or fail with 600.
                                            if (imageResult.getResultCode() != 2) {
                                                if (imageResult.isSucceeded()) {
                                                    saveCustomFaceAsync(chatInfo, filePath, null, callback);
                                                } else {
                                                    callback.onFailure(600);
                                                }
                                            }
                                        }
                                    });
                        }
                    });
                }
            }
        } else if (msgType == 3
                || msgType == 1
                || msgType == 5) {
            // Same lookup and download steps as the first branch, but the path uses prefix 1 and
            // the file is fetched with getImage instead of getCustomSticker.
            filePath = UrlPrefixer.prependPrefix1(fileName);
            LogUtil.i(TAG, "CFACE::addCustomFace filePath:" + filePath);
            if (!TextUtils.isEmpty(filePath)) {
                final File file = new File(filePath);
                if (file.exists() && file.length() > 0) {
                    saveCustomFaceAsync(chatInfo, filePath, null, callback);
                } else {
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.d(TAG, "CFACE::addCustomFace--->准备下载原图");
                            long frienduid = 0;
                            if (chatInfo.getMsgType() != 2 &&
                                    chatInfo.getMsgType() != 6) {
                                frienduid = chatInfo.getOppositeUid();
                            } else {
                                frienduid = chatInfo.getOppositeOwner();
                            }
                            ImageRequest imageUrl = new ImageRequest(chatInfo.getFileName(), true,
                                    3, frienduid, chatInfo.getBaseMsgId(),
                                    chatInfo.getMsgKey(), chatInfo.getSubId(), chatInfo.getCutCount(), chatInfo.getMsgType());
                            ImageTransferManager.getInstance().getImage(imageUrl, new ImageCallback() {
                                @Override
                                public void onImageResponse(ImageResult imageResult) {
                                    LogUtil.d(TAG,
                                            "CFACE::addCustomFace--->onImageResponse: "
                                                    + imageResult);
                                    if (imageResult.getResultCode() != 2) {
                                        if (imageResult.isSucceeded()) {
                                            saveCustomFaceAsync(chatInfo, filePath, null, callback);
                                        } else {
                                            callback.onFailure(600);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } else if (msgType == 28
                || msgType == 27
                || msgType == 29) {
            // Handled exactly like the previous branch, with the same prefix and request kind;
            // only the set of display types differs.
            filePath = UrlPrefixer.prependPrefix1(fileName);
            LogUtil.i(TAG, "CFACE::addCustomFace filePath:" + filePath);
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists() && file.length() > 0) {
                    saveCustomFaceAsync(chatInfo, filePath, null, callback);
                } else {
                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.d(TAG, "CFACE::addCustomFace--->准备下载原图");
                            long frienduid = 0;
                            if (chatInfo.getMsgType() != 2 &&
                                    chatInfo.getMsgType() != 6) {
                                frienduid = chatInfo.getOppositeUid();
                            } else {
                                frienduid = chatInfo.getOppositeOwner();
                            }
                            ImageRequest imageUrl = new ImageRequest(chatInfo.getFileName(), true,
                                    3, frienduid, chatInfo.getBaseMsgId(),
                                    chatInfo.getMsgKey(), chatInfo.getSubId(), chatInfo.getCutCount(), chatInfo.getMsgType());
                            ImageTransferManager.getInstance().getImage(imageUrl,
                                    new ImageCallback() {
                                        @Override
                                        public void onImageResponse(ImageResult imageResult) {
                                            LogUtil.d(TAG,
                                                    "CFACE::addCustomFace--->onImageResponse: "
                                                            + imageResult);
                                            if (imageResult.getResultCode() != 2) {
                                                if (imageResult.isSucceeded()) {
                                                    saveCustomFaceAsync(chatInfo, filePath, null, callback);
                                                } else {
                                                    callback.onFailure(600);
                                                }
                                            }
                                        }
                                    });
                        }
                    });
                }
            }
        }
    }

    /**
     * 创建并保存自定义表情
     * 此方法是耗时操作，必须放在WorkThread
     */
    int saveCustomFace(ChatInformation src, String filePath, CustomEmotion customFace,
                       CustomFaceCallback callback) {
        // Runs on a worker thread and returns a code for notifySaveResult. 201 means the 400 cap
        // is reached, 300 a missing or empty file, 200 a duplicate md5, 103 a failed thumbnail,
        // 500 a failed copy or compression, 400 no face found. 0 means the sticker was handed to
        // cloud sync, which then owns the callback.
        int result;
        String msgBody;
        if (src == null) {
            msgBody = "";
        } else {
            msgBody = src.getMsgBody();
        }
        LogUtil.d(TAG, "CFACE::saveCustomFace msgBody:" + msgBody);

        // CHECK MAX
        List<CustomEmotion> defaultCustomEmotions = getEmotionsByPackage(0);
        // Package 0 is the custom set; with 400 rows already present the save is refused before
        // any file is read.
        if (defaultCustomEmotions != null
                && defaultCustomEmotions.size() >= 400) {
            LogUtil.w(TAG, "CFACE::saveCustomFace max count limit.");
            return 201;
        }

        // CHECK FILE SIZE
        File file = new File(filePath);
        if (!file.exists() || file.length() <= 0) {
            result = 300;
            return result;
        }

        // With no face given, it comes from the message XML. A single element is used directly.
        // Several elements are matched against the file's md5 ignoring case, and if none matches
        // the face stays null.
        if (customFace == null) {
            // PARSE MSG XML
            List<CustomEmotion> emotions = parseEmotionsFromMsgBody(msgBody);

            customFace = null;
            if (emotions != null
                    && emotions.size() > 0) {
                if (emotions.size() == 1) {
                    customFace = emotions.get(0);
                } else {
                    // 多个表情需要通过文件的MD5去匹配
                    String fileMd5 = FileUtil.getFileMd5(filePath);
                    if (!TextUtils.isEmpty(fileMd5)) {
                        for (CustomEmotion emotion : emotions) {
                            if (emotion != null && !TextUtils.isEmpty(emotion.getMd5()) && emotion.getMd5().equalsIgnoreCase(fileMd5)) {
                                customFace = emotion;
                                break;
                            }
                        }
                    }
                }
            }

            // Resume void src

            if (customFace == null && src != null) {
                LogUtil.w(TAG, "CFACE::saveCustomFace resume src to face.");
                String fileMd5 = FileUtil.getFileMd5(filePath);
                if (!TextUtils.isEmpty(fileMd5)) {
                    String dstName = FileUtil.getFileNameWithoutExtension(filePath);
                    if (TextUtils.isEmpty(dstName)) {
                        LogUtil.w(TAG, "CFACE::saveCustomFace NAME missing.");
                        dstName = fileMd5;
                    }
                    String dstType = readFileContent(filePath);
                    if (TextUtils.isEmpty(dstType)) {
                        dstType = "jpg";
                        LogUtil.w(TAG, "CFACE::saveCustomFace TYPE missing.");
                    }
                    final int imageType = src.getDisplayMsgType();
                    final int displayImageType = src.getDisplayImageType();
                    boolean fromWeb = false;
                    if (imageType == 30
                            || imageType == 31
                            || imageType == 32) {
                        if (displayImageType == 6) {
                            fromWeb = true;
                        }
                    }

                    customFace = new CustomEmotion();
                    customFace.setPackageId(0);
                    customFace.setMd5(fileMd5.toLowerCase(Locale.getDefault()));
                    customFace.setType(dstType);
                    customFace.setName(dstName);
                    customFace.setOrder(0);
                    customFace.setSourceType(fromWeb ? 1 : 0);
                }
            }
        }

        if (customFace != null) {
            // The duplicate check runs on the final md5, whether it came from the message, the
            // file or the caller.
            long count = countEmotionsByMd5(customFace.getMd5(), true);
            if (count > 0) {
                LogUtil.w(TAG, "CFACE::saveCustomFace Add Duplicate.");
                result = 200;
                return result;
            }

            String thumbMd5 = customFace.getMd5();
            String thumbFileName = thumbMd5 + ".png";
            String dstPathThumbFile = ExpressionHelper.defaultPngDir
                    + thumbFileName;

            // Set to 0 before the file steps so that when the sticker file already exists, the
            // copy is skipped and the upload still goes ahead.
            result = 0;
            LogUtil.d(TAG,
                    "CFACE::saveCustomFace Create New Thumb File:"
                            + dstPathThumbFile);
            File newCreateThumbFile = new File(dstPathThumbFile);
            // An existing thumbnail named after the md5 is reused, so re-adding a known image does
            // not regenerate it.
            if (!newCreateThumbFile.exists()) {
                ImageCompressedResult thumb = createThumbnail(filePath, customFace.getMd5());
                LogUtil.i(TAG, "CFACE::Compress Thumb Result: " + thumb.result
                        + " path:" + thumb.path + " md5: " + thumb.md5
                        + " size: " + thumb.size);
                if (thumb.result != 1) {
                    LogUtil.e(TAG, "CFACE::saveCustomFace Compress Thumb fail.");
                    return 103;
                }
            }

            // Sticker files are stored as md5 plus the face's type, so the same image saved under
            // a different name still maps to one file.
            String face = customFace.getMd5() + "." + customFace.getType();
            String finalPathGifFile = ExpressionHelper.defaultGifDir
                    + face;

            final String srcPath = filePath;

            LogUtil.d(TAG, "CFACE::saveCustomFace CREATE NEW FILE:" + finalPathGifFile);
            final File tmpDstFile = new File(finalPathGifFile);
            if (!tmpDstFile.exists()) {
                File tmpSrcFile = new File(srcPath);

                // Sources over 1 MB are recompressed into the sticker folder with a 1 MB limit,
                // and only compressor result 1 counts as success. Smaller sources are copied, and
                // only a copyFile result of -1 is treated as failure below.
                if (tmpSrcFile.length() > 1048576L) {
                    result = ImageCompressor
                            .compressWithSizeLimit(srcPath,
                                    ExpressionHelper.defaultGifDir,
                                    face,
                                    1048576L,
                                    Bitmap.Config.ARGB_8888,
                                    false,
                                    false,
                                    false).result == 1 ? 0
                            : -1;
                } else {
                    result = ExpressionHelper.copyFile(srcPath,
                            finalPathGifFile);
                }
            }
            if (result != -1) {
                // The callback goes with the face, so success is reported by the cloud sync step,
                // not by notifySaveResult.
                CustomStickerSyncLogic.getInstance().addCustomStickerToCloud(
                        customFace, callback);
                result = 0;
                return result;
            } else {
                return 500;
            }
        } else {
            return 400;
        }
    }

    /**
     * Runs on the main thread from onPostExecute and reports only nonzero codes; 0 means the
     * callback now belongs to the cloud sync step.
     */
    void notifySaveResult(int result, CustomFaceCallback callback) {
        LogUtil.d(TAG, "CFACE::saveCustomFace result:" + result);
        if (result != 0) {
            callback.onFailure(result);
        }
    }

    /**
     * Each call makes a new task, which is still pending, so the status check always passes. The
     * thread-pool executor lets several saves run in parallel instead of queueing on the serial
     * default executor.
     */
    @SuppressLint("NewApi")
    void saveCustomFaceAsync(ChatInformation src,
                             String filePath, CustomEmotion customFace, CustomFaceCallback callback) {
        final AsyncTask<Void, Void, Integer> task = new SaveCustomFaceTask(this,
                src, filePath, customFace, callback);

        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // 解析 CF 消息
    public List<CustomEmotion> parseEmotionsFromMsgBody(String msgXml) {
        // Returns null for an empty body or when parsing fails. Otherwise it returns one emotion
        // per cface or img element, possibly an empty list. Each parsed emotion is logged.
        List<CustomEmotion> emotions = null;

        if (TextUtils.isEmpty(msgXml)) {
            LogUtil.e(TAG, "CFACE::getEmotionFromMsgBody msgXML is null.");
        } else {
            InputStream in;
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                EmotionXmlHandler dh = new EmotionXmlHandler();
                reader.setContentHandler(dh);
                in = new ByteArrayInputStream(msgXml.trim().getBytes());
                reader.parse(new InputSource(in));
                emotions = dh.getEmotions();
                in.close();
            } catch (ParserConfigurationException | IOException
                    | SAXException e) {
                e.printStackTrace();
            }

            if (emotions != null) {
                for (CustomEmotion emotion : emotions) {
                    LogUtil.d(TAG, "CFACE::getEmotionFromMsgBody content: "
                            + (emotion == null ? "NULL" : emotion.toString()));
                }
            }
        }

        return emotions;
    }

    public void resetBdussRetry() {
        bdussRetryCount = 0;
        bdussFailing.set(false);
    }

    /**
     * Ignored while an attempt is already marked as running or after 5 counted attempts. Otherwise
     * it marks one attempt and counts it. Nothing else is started here, so the flag stays set
     * until resetBdussRetry clears it along with the count.
     */
    public void onBdussFail() {
        LogUtil.i(TAG, "Express::bdussFail");
        if (bdussFailing.get() || (bdussRetryCount >= 5)) {
            return;
        }
        LogUtil.i(TAG, "Express: Start to get bduss");
        bdussFailing.set(true);
        bdussRetryCount++;

        LogUtil.w(TAG, "loginPassportLogic has been removed");
    }

    /**
     * Failure reasons sent by this class: 100, 101, 102, 103, 200, 201, 300, 400, 500, 600 and
     * 707. A save with code 0 gets its outcome from CustomStickerSyncLogic.
     */
    public interface CustomFaceCallback {
        public void onSuccess();

        public void onFailure(int reason);
    }

    /**
     * Runs saveCustomFace off the main thread and reports its code on the main thread. The logic
     * object is held weakly. If it has been collected, doInBackground returns null and
     * onPostExecute does nothing.
     */
    static class SaveCustomFaceTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<ExpressionLogic> activityRef;
        private final ChatInformation chatInformation;
        private final String filePath;
        private final CustomEmotion customFace;
        private final CustomFaceCallback callback;

        SaveCustomFaceTask(ExpressionLogic activity, ChatInformation src,
                           String path, CustomEmotion face, CustomFaceCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.chatInformation = src;
            this.filePath = path;
            this.customFace = face;
            this.callback = callback;
        }

        /**
         * Returns null only when the weak reference is already cleared; onPostExecute checks the
         * same reference before using the result.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer result = null;
            ExpressionLogic activity = activityRef.get();
            if (activity != null) {
                result = activity.saveCustomFace(chatInformation, filePath,
                        customFace, callback);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            ExpressionLogic activity = activityRef.get();
            if (activity != null) {
                activity.notifySaveResult(result, callback);
            }
        }
    }

    /**
     * 解析 xml
     */
    static class EmotionXmlHandler extends DefaultHandler {
        /**
         * Collects one CustomEmotion in package 0 for every cface or img start tag, in document
         * order, reading name, type, md5 and source type from the n, t, md5 and o attributes.
         */
        private final List<CustomEmotion> emotions = new ArrayList<>();

        List<CustomEmotion> getEmotions() {
            return emotions;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // Parsers that are not namespace-aware leave localName empty, so the qualified name is
            // used instead.
            String tagName = TextUtils.isEmpty(localName) ? qName : localName;
            if (tagName.equals("cface") || tagName.equals("img")) {
                CustomEmotion emotion = new CustomEmotion();
                emotion.setPackageId(0);
                emotion.setName(attributes.getValue("n"));
                emotion.setType(attributes.getValue("t"));
                emotion.setMd5(attributes.getValue("md5"));
                // A missing or non-numeric o attribute makes Integer.valueOf throw
                // NumberFormatException, and the source type then falls back to 0.
                try {
                    emotion.setSourceType(Integer.valueOf(attributes.getValue("o")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    emotion.setSourceType(0);
                }
                emotions.add(emotion);
            }
        }
    }

    /**
     * Receives the package id and the progress value from the download listener for package
     * downloads only.
     */
    public interface ProgressListener {
        public void onProgress(int id, int progress);
    }

    /**
     * Returns the live list under the instance lock, not a copy; reloadEmotionPackages replaces it
     * rather than editing it.
     */
    public synchronized List<EmotionItem> getEmotionItems() {
        return emotionItems;
    }

    private synchronized void setEmotionItems(List<EmotionItem> emotionItems) {
        this.emotionItems = emotionItems;
    }
}
