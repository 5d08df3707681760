/*
 * Loads avatars, chat thumbnails, chat images, stickers and generated placeholder avatars into
 * ImageViews, backed by a two-level bitmap cache and by GifDrawableCache. Each load builds a key
 * of '@'-separated segments whose second segment selects the decode path. The key is recorded per
 * view in imageViewKeys and, for tagged requests, mirrored in the view's tag_imageview_tag tag. On
 * a cache miss a LoadRequest is submitted to ThreadPoolManager as a LoadTask; decodeImage reads
 * the local file or starts a download, the result is cached, and a BitmapDisplayTask or
 * DefaultImageRunnable is posted to the shared handler. Every display step first asks
 * isViewChanged, so a view rebound to another key is left alone.
 */
package com.baidu.hi.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.encoding.Base64Util;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.image.GifDrawableCache;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.CustomStickerSyncLogic;
import com.baidu.hi.luckymoney.channel.callback.ResponseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Singleton reached through getInstance. All state below lives on that one instance: both bitmap
 * caches, the per-view key map and the size constants derived from screen density.
 */
public class ImageLoader2 {
    private static ImageLoader2 instance;
    /**
     * Filled lazily by getDefaultHeadIcon, so the default avatar drawable is loaded from resources
     * once and then reused.
     */
    private Drawable defaultHeadIcon = null;

    /**
     * Synchronized so concurrent first calls create only one instance. initHandler runs on every
     * call, but only the first call that finds handler null actually fetches it.
     */
    public static synchronized ImageLoader2 getInstance() {
        if (instance == null) {
            instance = new ImageLoader2();
        }
        initHandler();
        return instance;
    }

    /**
     * Zero means not yet resolved; getDefaultHeadIconId fills it on first use. Being static, it is
     * shared regardless of instance.
     */
    private static int defaultHeadIconId = 0;

    /**
     * Shared handler that every display runnable is posted to. It is set by initHandler and is
     * package-visible.
     */
    static Handler handler = null;

    private static void initHandler() {
        if (handler == null) {
            // Looper.prepare runs only when the calling thread has no Looper yet, because
            // preparing a thread a second time throws a RuntimeException.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            handler = HiApplication.getInstance().getHandler();
        }
    }

    /**
     * Guards memoryCache and softCache. softCache is an access-ordered LinkedHashMap, so even a
     * get reorders its entries and must hold the lock.
     */
    private static final Object CACHE_LOCK = new Object();

    /**
     * Download callback bound to one view. The view is held weakly so a pending download does not
     * keep a discarded view reachable. It also carries the tag that isViewChanged compares with
     * the view's tag_imageview_tag value.
     */
    private class ImageResponseListener implements ImageCallback {
        private final WeakReference<ImageView> imageRef;
        private final String tag;

        ImageResponseListener(ImageView imageView, String tag) {
            imageRef = new WeakReference<ImageView>(imageView);
            this.tag = tag;
        }

        public void onImageResponse(final ImageResult result) {
            LogUtil.I("ImageLoader", "Receive download response " + result.getImageRequest().fileFullName);
            if (result.isSucceeded()) {
                String key = null;
                // Maps the finished request's displayImageType back to the key the loader used, so
                // the image lands where a later lookup will find it. Types 3 and 8 use a
                // seven-part buildCacheKey with display type 8, and types 6 and 9 use display type
                // 6. Type 4 uses the '@7' header suffix, type 5 the '@4' thumbnail suffix, and
                // types 7 and 10 the '@14' suffix. Any other type returns without caching.
                switch (result.getImageRequest().displayImageType) {
                    case 3:
                    case 8:
                        key = buildCacheKey(result.getImageRequest().fileFullName, 8,
                                result.getImageRequest().targetId, result.getImageRequest().fileSize, result.getImageRequest().msgId,
                                result.getImageRequest().sourceType, result.getImageRequest().cutCount);
                        logState("---------PNG/GIF---------downloaded...", key);
                        break;
                    case 4:
                        key = result.getImageRequest().fileFullName + "@7";
                        logState("------------HEADER-----------downloaded...", key);
                        break;
                    case 5:
                        key = result.getImageRequest().fileFullName + "@4";
                        logState("-------Thumbnail-------downloaded...", key);
                        break;
                    case 6:
                    case 9:
                        key = buildCacheKey(result.getImageRequest().fileFullName, 6,
                                result.getImageRequest().targetId, result.getImageRequest().fileSize, result.getImageRequest().msgId,
                                result.getImageRequest().sourceType, result.getImageRequest().cutCount);
                        logState("---------PNG/GIF---------downloaded...", key);
                        break;
                    case 7:
                    case 10:
                        key = result.getImageRequest().fileFullName + "@14";
                        break;
                    default:
                        return;
                }
                // A live bitmap wins over a GIF. If neither is usable, nothing is cached or
                // displayed.
                if (result.getBitmap() != null && !result.getBitmap().isRecycled()) {
                    getInstance().cacheBitmap(key, result.getBitmap());
                } else if (result.getGifDrawable() != null && !result.getGifDrawable().isRecycled()) {
                    GifDrawableCache.getInstance().putGif(key, result.getGifDrawable());
                } else {
                    return;
                }
                // Display happens only while the view is still reachable. The new LoadRequest
                // carries the tag and target id, so BitmapDisplayTask's isViewChanged check
                // rejects the image if the view now shows another row.
                if (imageRef.get() != null && StringUtil.isNotBlank(key)) {
                    LoadRequest request = new LoadRequest(key, imageRef.get(), result.getImageRequest().displayImageType, result.getImageRequest().targetId, tag);
                    BitmapDisplayTask displayTask = new BitmapDisplayTask(result.getGifDrawable(), result.getBitmap(), request);
                    handler.post(displayTask);
                }
            }
        }
    }

    class ThumbnailResponseListener implements ImageCallback {

        public void onImageResponse(final ImageResult result) {
            if (result.isSucceeded() && result.getImageRequest() != null) {
                switch (result.getImageRequest().displayImageType) {
                    case 5:
                        logState("-------Thumbnail-------downloaded...",
                                result.getImageRequest().fileFullName);
                        // cacheBitmap ignores a null bitmap, so a success that carries no bitmap
                        // stores nothing.
                        getInstance().cacheBitmap(result.getImageRequest().fileFullName + "@4", result.getBitmap());
                        break;
                    default:
                        break;
                }
                LogUtil.I("ImageEventHandler", "显示带缩略图的图片消息" + result.getImageRequest().transferredBytes);
            } else {
                LogUtil.I("ImageEventHandler", "显示不带缩略图的图片消息");
            }
        }
    }

    /**
     * Callback for sticker prefetches started by requestImage. It stores the result under the
     * display-type-6 key that requestImage built, preferring the GIF over the bitmap, and displays
     * nothing.
     */
    class StickerResponseListener implements ImageCallback {

        @Override
        public void onImageResponse(ImageResult result) {
            if (result == null || !result.isSucceeded()) {
                LogUtil.I("ImageEventHandler", "显示不贴纸的消息");
                return;
            }
            LogUtil.I("ImageEventHandler", "显示带贴纸的消息");
            String key = buildCacheKey(result.getImageRequest().fileFullName, 6,
                    result.getImageRequest().targetId, result.getImageRequest().fileSize, result.getImageRequest().msgId,
                    result.getImageRequest().sourceType, result.getImageRequest().cutCount);
            if (result.getGifDrawable() != null && !result.getGifDrawable().isRecycled()) {
                GifDrawableCache.getInstance().putGif(key, result.getGifDrawable());
            } else if (result.getBitmap() != null && !result.getBitmap().isRecycled()) {
                cacheBitmap(key, result.getBitmap());
            }
        }
    }

    /**
     * 保存bitmap至内存
     *
     * @param bitmap
     */
    public void cacheBitmap(String key, Bitmap bitmap) {
        // Stores only when neither cache already holds the key, so an entry already present is
        // left as is. A key whose bitmap survives only in softCache stays there rather than moving
        // back into memoryCache. A null key or null bitmap is ignored.
        if (key != null && bitmap != null && getCachedBitmap(key) == null) {
            synchronized (CACHE_LOCK) {
                memoryCache.put(key, bitmap);
            }
        }
    }


    /**
     * 通过key获取bitmap
     *
     * @param key
     * @return
     */
    public Bitmap getCachedBitmap(String key) {
        // Looks in memoryCache first, then in softCache. Returns null when both miss or when the
        // soft reference has already been cleared by the garbage collector. A softCache hit also
        // moves that entry to the newest end of its access order.
        Bitmap bitmap = null;
        synchronized (CACHE_LOCK) {
            bitmap = memoryCache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
        }
        synchronized (CACHE_LOCK) {
            SoftReference<Bitmap> bitmapReference = softCache.get(key);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return bitmap;
    }

    /**
     * 显示用户 头像的接口
     *
     * @param url                URL.
     * @param defaultResId       默认头像.
     * @param headView           头像.
     * @param id                 IM用户ID
     * @param isAppendListerner  是否添加下载监听;
     * @param downloadAssistance
     */
    public void loadImage(String url, int defaultResId, ImageView headView, long id, boolean isAppendListerner, String downloadAssistance) {
        // Stamps the view with downloadAssistance + id first, so that tagged requests queued for
        // it will match. With a non-blank URL and a nonzero id, the header path runs: the default
        // head icon shows while loading, and defaultResId becomes what DefaultImageRunnable shows
        // if the file is missing or undecodable. Otherwise defaultResId is decoded into a cached
        // placeholder bitmap.
        if (headView == null) {
            return;
        }
        headView.setTag(R.id.tag_imageview_tag, downloadAssistance + id);
        if (StringUtil.isNotBlank(url) && id != 0) {
            getInstance().loadHeaderImage(url, 7, headView, 4,
                    id, defaultResId, getDefaultHeadIconId(), isAppendListerner, downloadAssistance);
        } else {
            loadDefaultPlaceholder(defaultResId, headView);
        }
    }

    /**
     * @param defaultResId       默认头像.
     * @param headView           头像.
     * @param id                 IM用户ID
     * @param isAppendListerner  是否添加下载监听;
     * @param downloadAssistance
     */
    public void loadImageWithDrawable(String url, Drawable defaultResId, ImageView headView, long id, boolean isAppendListerner, String downloadAssistance) {
        // Drawable counterpart of loadImage. The default head drawable shows while loading, and
        // the passed drawable (named defaultResId) is the failure fallback. When the URL is blank
        // or the id is zero, that drawable is set directly without any background task.
        if (headView == null) {
            return;
        }
        headView.setTag(R.id.tag_imageview_tag, downloadAssistance + id);
        if (StringUtil.isNotBlank(url) && id != 0) {
            getInstance().loadHeaderDrawable(url, 7, headView, 4,
                    id, defaultResId, getDefaultHeadIcon(), isAppendListerner, downloadAssistance);
        } else {
            headView.setImageDrawable(defaultResId);
        }
    }


    /**
     * Has three outcomes. Id 0 shows the default head icon. A non-blank avatar takes the header
     * path. Otherwise a generated avatar keyed imType@10@id is used, and decodeImage's type 10
     * branch parses imType back as a drawable resource id and paints it on a coloured square. For
     * id 1234 the colour is headerColors[4], picked by the last digit.
     */
    public void loadImageWithFallback(String avatar, int defaultResId, int imType, ImageView headView, long id, boolean isAppendListerner, String downloadAssistance) {
        if (headView == null) {
            return;
        }
        headView.setTag(R.id.tag_imageview_tag, downloadAssistance + id);
        if (id == 0) {
            loadDefaultPlaceholder(getDefaultHeadIconId(), headView);
        } else if (StringUtil.isNotBlank(avatar)) {
            getInstance().loadHeaderImage(avatar, 7, headView, 4,
                    id, defaultResId, getDefaultHeadIconId(), isAppendListerner, downloadAssistance);
        } else {
            getInstance().displayCached(imType + "@10@" + id, headView, 4,
                    id, getDefaultHeadIconId());
        }
    }

    /**
     * Same decisions as loadImageWithFallback, except the generated key is id@11@url, with url
     * empty when null. For key '42@11@' the trailing empty segment is dropped by split, so
     * decodeImage paints a plain coloured square with no letter.
     */
    public void loadImageWithUrl(String avatar, String url, int defaultResId, ImageView headView, long id, boolean isAppendListerner, String downloadAssistance) {
        if (headView == null) {
            return;
        }
        headView.setTag(R.id.tag_imageview_tag, downloadAssistance + id);
        if (id == 0) {
            loadDefaultPlaceholder(getDefaultHeadIconId(), headView);
        } else if (StringUtil.isNotBlank(avatar)) {
            getInstance().loadHeaderImage(avatar, 7, headView, 4,
                    id, defaultResId, getDefaultHeadIconId(), isAppendListerner, downloadAssistance);
        } else {
            getInstance().displayCached(id + "@" + 11 + "@" + (url == null ? "" : url), headView, 4,
                    id, getDefaultHeadIconId());
        }
    }

    /**
     * Resolves lazily to the default head icon background resource.
     */
    private int getDefaultHeadIconId() {
        if (defaultHeadIconId == 0) {
            defaultHeadIconId = R.drawable.default_headicon_bg;
        }
        return defaultHeadIconId;
    }

    private Drawable getDefaultHeadIcon() {
        if (defaultHeadIcon == null) {
            defaultHeadIcon = HiApplication.context.getResources().getDrawable(R.drawable.default_headicon_bg);
        }
        return defaultHeadIcon;
    }

    /**
     * 加载头像通过原地址
     *
     * @param fileFullName   url or fullPath
     * @param isUrl          true if url, otherwise false
     * @param avatarView     当前头像ImageView
     * @param id             当前联系人Id
     * @param targetId       对方Id
     * @param chatId         会话Id
     * @param csid           发送者Id
     * @param sendType       消息类型
     * @param msgSubType     消息附加类型
     * @param defaultHeadRes 默认头像R.id
     * @param resId
     */
    public void loadHeadIcon(String fileFullName, boolean isUrl, ImageView avatarView, long id,
                             long targetId, long chatId, int csid, int sendType, int msgSubType,
                             int defaultHeadRes, String resId) {
        // Goes through loadImageInternal with display type 6, so the key is a seven-part
        // buildCacheKey and GIF files are checked first. isUrl picks download type 6 or 9;
        // getFilePath maps both to the same path builder, and decodeImage maps both to the
        // getCustomSticker download. The placeholder drawable is null, so the view is cleared
        // while waiting, and no thumbnail name is passed.
        loadImageInternal(fileFullName, avatarView, 6,
                isUrl ? 6 : 9,
                id, targetId, chatId, csid, sendType, msgSubType, defaultHeadRes, true, null, resId, null, 0, 0,
                new ImageResponseListener(avatarView, resId));
    }

    /**
     * @param avatarView       当前头像ImageView
     * @param tm               当前联系人时间撮
     * @param fileFullName     url or fullPath
     * @param defaultHeadRes   默认头像R.id
     * @param targetId         当前联系人Id
     * @param chatId           会话Id
     * @param upDownLoadListen
     */
    public void loadHeadIconCached(String fileFullName, ImageView avatarView, long tm,
                                   int defaultHeadRes, long targetId, long chatId, long csid, int sendType,
                                   int msgSubType, int type, boolean upDownLoadListen, String resId) {
        if (avatarView == null) {
            return;
        }
        // The '@14' suffix sends decodeImage down its file branch, which decodes at the default
        // bitmap size. It is also the suffix ImageResponseListener rebuilds for display types 7
        // and 10.
        String key = fileFullName + "@14";

        avatarView.setTag(R.id.tag_imageview_tag, resId + targetId);
        imageViewKeys.put(avatarView, key);
        final Bitmap bitmap = getCachedBitmap(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            avatarView.setImageBitmap(bitmap);
        } else {
            // The default resource stays visible until a display task replaces it. With the
            // listener, source type 10 lets a missing file be fetched through
            // CustomStickerSyncLogic, and the request tag resId is checked against the view tag
            // set above. Without the listener a missing file ends in resultCode 9, and LoadTask
            // then shows defaultHeadRes.
            avatarView.setImageResource(defaultHeadRes);
            if (upDownLoadListen) {
                queueLargeTask(key, avatarView, 10,
                        targetId, chatId, csid, sendType, msgSubType, type, defaultHeadRes,
                        resId, new ImageResponseListener(avatarView, resId));
            } else {
                queueTaskDefault(key, avatarView, 10, targetId, defaultHeadRes);
            }
        }
    }

    /**
     * @param fileFullName     缩略图地址
     * @param avatarView       当前缩略图ImageView
     * @param tm               当前联系人时间撮
     * @param defaultHeadRes   默认背景R.id
     * @param targetId         当前联系人Id
     * @param chatId           会话Id
     * @param csid             发送者Id
     * @param sendType         发送类型
     * @param msgSubType       消息类型
     * @param upDownLoadListen 是否添加图片显示监听
     * @param resId                当前消息对象
     */
    public void loadPhotoCached(String fileFullName, ImageView avatarView, long tm, int defaultHeadRes,
                                long targetId, long chatId, long csid, int sendType, int msgSubType,
                                int type, boolean upDownLoadListen, String resId) {
        if (avatarView == null) {
            return;
        }
        // Same flow as loadHeadIconCached, but with source type 7. That type reads from the type-7
        // path and, when a listener is attached, downloads through ImageTransferManager.getImage.
        // The view is cleared rather than given the default while waiting.
        String key = fileFullName + "@14";
        avatarView.setTag(R.id.tag_imageview_tag, resId + targetId);
        imageViewKeys.put(avatarView, key);
        final Bitmap bitmap = getCachedBitmap(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            avatarView.setImageBitmap(bitmap);
        } else {
            avatarView.setImageDrawable(null);
            if (upDownLoadListen) {
                queueLargeTask(key, avatarView, 7,
                        targetId, chatId, csid, sendType, msgSubType, type, defaultHeadRes,
                        resId, new ImageResponseListener(avatarView, resId));
            } else {
                queueTaskDefault(key, avatarView, 7, targetId, defaultHeadRes);
            }
        }
    }

    /**
     * 下载图片
     *
     * @param id
     * @param dateTime
     * @param sendType
     * @param msgSubType
     * @param imageView  当前图像
     * @param resId          原地址
     */
    public void loadDefaultImageByKey(long id, int dateTime, int sendType, int msgSubType, ImageView imageView, String resId) {
        if (imageView == null) {
            return;
        }
        // The key has four parts, and its dateTime segment is what decodeImage switches on. The
        // request is queued without source type, target id or tag, so only imageViewKeys decides
        // whether the view changed. For second segments 4, 6, 7, 8 or 14, the zero source type
        // makes decodeImage return resultCode 2.
        final String key = id + "@" + dateTime + "@" + sendType + "@" + msgSubType;
        imageViewKeys.put(imageView, key);
        imageView.setTag(R.id.tag_imageview_tag, resId + id);
        final Bitmap bitmap = getCachedBitmap(key);
        if (null != bitmap && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            queueLoad(key, imageView);
        }
    }

    /**
     * Serves the generated type 10 and type 11 avatars. On a miss it queues work unless the loader
     * is paused on a device with four or fewer cores; in that case it shows defaultHeadRes and
     * queues nothing. The queued request carries no default, so a failed decode posts nothing and
     * leaves the view as it was.
     */
    private void displayCached(String key, ImageView imageView, int sourceType, long id, int defaultHeadRes) {
        imageViewKeys.put(imageView, key);

        final Bitmap bitmap = getCachedBitmap(key);
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else if (multiCore || !paused.get()) {
            queueTask(key, imageView, sourceType, id);
        } else {
            // Restores full opacity before the placeholder is shown.
            imageView.setAlpha(0xff);
            imageView.setImageResource(defaultHeadRes);
        }
    }

    /**
     * Every caller passes 7 as targetId, giving a key of baseName@7, which decodeImage treats as a
     * file decoded at the default bitmap size. On a miss, defaultId shows immediately and type
     * becomes the request's defaultResId, used later by DefaultImageRunnable on failure. When
     * paused on four or fewer cores, the view keeps defaultId and nothing is queued.
     * isAppendListerner decides whether a missing file can be downloaded and whether the view tag
     * is checked.
     */
    void loadHeaderImage(String baseName, int targetId, ImageView imageView, int downFileType, long id, int type,
                         int defaultId, boolean isAppendListerner, String downloadAssistance) {
        String key = baseName + "@" + targetId;
        imageViewKeys.put(imageView, key);

        final Bitmap bitmap = getCachedBitmap(key);
        logState("------------HEADER-----------", key);
        if (null != bitmap && !bitmap.isRecycled()) {
            logState("------------HEADER-----------caching...", key);
            imageView.setImageBitmap(bitmap);
        } else if (multiCore || !paused.get()) {
            logState("------------HEADER-----------decoding...un-paused", key);
            imageView.setImageResource(defaultId);
            if (isAppendListerner) {
                queueTaskWithTag(key, imageView, downFileType, id, type, downloadAssistance,
                        new ImageResponseListener(imageView, downloadAssistance));

            } else {
                queueTaskDefault(key, imageView, downFileType, id, type);
            }
        } else {
            logState("------------HEADER-----------decoding...paused", key);
            imageView.setAlpha(0xff);
            imageView.setImageResource(defaultId);
        }

    }

    /**
     * Drawable version of loadHeaderImage. loadDrawable shows while waiting, and defaultDrawable
     * becomes the request's failure fallback, which DefaultImageRunnable prefers over a resource
     * id.
     */
    private void loadHeaderDrawable(String baseName, int targetId, ImageView imageView, int downFileType, long id, Drawable defaultDrawable,
                                    Drawable loadDrawable, boolean isAppendListerner, String downloadAssistance) {
        String key = baseName + "@" + targetId;
        imageViewKeys.put(imageView, key);
        final Bitmap bitmap = getCachedBitmap(key);
        logState("------------HEADER-----------", key);
        if (null != bitmap && !bitmap.isRecycled()) {
            logState("------------HEADER-----------caching...", key);
            imageView.setImageBitmap(bitmap);
        } else if (multiCore || !paused.get()) {
            logState("------------HEADER-----------decoding...un-paused", key);
            imageView.setImageDrawable(loadDrawable);
            if (isAppendListerner) {
                queueDrawableTaskWithTag(key, imageView, downFileType, id, defaultDrawable, downloadAssistance,
                        new ImageResponseListener(imageView, downloadAssistance));

            } else {
                queueDrawableTask(key, imageView, downFileType, id, defaultDrawable);
            }
        } else {
            logState("------------HEADER-----------decoding...paused", key);
            imageView.setAlpha(0xff);
            imageView.setImageDrawable(loadDrawable);
        }

    }

    /**
     * The key is defaultResId@type. With type 9 from loadDefaultPlaceholder, decodeImage turns the
     * resource into a bitmap that is cached, so later calls for the same resource are served from
     * memory.
     */
    private void loadDefaultImage(int defaultResId, ImageView imageView, int type) {
        String key = defaultResId + "@" + type;
        imageViewKeys.put(imageView, key);

        final Bitmap bitmap = getCachedBitmap(key);
        if (null == bitmap) {
            queueLoad(key, imageView);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Display chat thumbnail
     *
     * @param fileFullName fileName
     * @param imageView    image view
     * @param defaultResId image view 用の default image
     */
    public void loadThumbnail(String fileFullName, ImageView imageView,
                              long id, ImageCallback callback,
                              final long chatId, final long csid, final int sendType, final int msgSubType,
                              final int type, int defaultResId) {
        if (imageView == null) {
            return;
        }
        // '@4' is the thumbnail suffix shared with ThumbnailResponseListener and requestImage, so
        // a prefetched thumbnail is found here. The request also names fileFullName as its own
        // fallback, with thumb type 3 and source type 1. While a download is pending, LoadTask
        // looks for fileFullName@3 in the cache or decodes it from the type-1 path.
        String key = fileFullName + "@4";
        imageViewKeys.put(imageView, key);
        imageView.setTag(R.id.tag_imageview_tag, "thumb" + id);
        logState("-------Thumbnail-------", key);
        final Bitmap bitmap = getCachedBitmap(key);
        if (null != bitmap && !bitmap.isRecycled()) {
            logState("-------Thumbnail-------caching...", key);
            imageView.setImageBitmap(bitmap);
        } else {
            logState("-------Thumbnail-------decoding...", key);
            imageView.setImageDrawable(null);
            queueLargeTaskWithKey(key, imageView, 5,
                    id, chatId, csid, sendType, msgSubType, type, defaultResId, "thumb", callback,
                    fileFullName, 3, 1);
        }
    }

    /**
     * 普通图片
     *
     * @param fileFullName    URL or Path of full image
     * @param imageView       图像
     * @param displayImageTag download type
     * @param defaultResId    默认图片
     * @param thumbUrl        url of thumbnail image
     * @param callback        callback
     */
    public void loadLargeImage(String fileFullName, ImageView imageView, int displayImageTag, long id,
                               long chatId, long csid, int sendType, int msgSubType, int type, int defaultResId,
                               boolean hasImage, Drawable view_s, String thumbUrl, int imType, int downFileType, ImageCallback callback) {
        // Forwards to loadImageInternal with display type 8 and tag prefix 'Large'.
        // displayImageTag becomes the source type, so in decodeImage source types 3 and 8 decode
        // non-GIF files bounded by maxSize, and other types by baseSize.
        loadImageInternal(fileFullName, imageView, 8,
                displayImageTag, id, chatId, csid, sendType,
                msgSubType, type, defaultResId, hasImage, view_s,
                "Large", thumbUrl, imType, downFileType, callback);
    }

    /**
     * Wrapper for loading chat image kind of main view.
     *
     * @param fileFullName URL or Path of full image
     * @param imageView    image view
     * @param dwonFileType downFileType
     * @param defaultResId image view の default image resource ID
     * @param drawable     placeholder drawable
     * @param callback     callback
     * @param dwonFileTag  tag of the image view
     */
    private void loadImageInternal(String fileFullName, ImageView imageView, int displayImageType,
                                   int dwonFileType, long id,
                                   long chatId, long csid, int sendType, int msgSubType,
                                   int type, int defaultResId, boolean showPlaceholder,
                                   Drawable drawable, String dwonFileTag,
                                   String thumbUrl, int imType, int downFileType,
                                   ImageCallback callback) {
        if (imageView == null) {
            return;
        }
        // The seven-segment key carries displayImageType second. The arguments fill
        // buildCacheKey's slots positionally: id, chatId, csid, sendType and msgSubType.
        String key = buildCacheKey(fileFullName, displayImageType, id, chatId, csid, sendType, msgSubType);
        imageViewKeys.put(imageView, key);
        imageView.setTag(R.id.tag_imageview_tag, dwonFileTag + id);

        // Determine show GIF or NON-GIF
        String extendName = null;
        String file_path = getFilePath(dwonFileType, fileFullName);
        boolean processGif = true;
        // The cache is chosen from the local file as it exists now. Only an existing file detected
        // as 'gif' selects GifDrawableCache, so an image not yet downloaded is looked up as a
        // bitmap. Both branches queue the same request on a miss, and decodeImage checks GIF
        // versus bitmap again once the file exists.
        if (!(TextUtils.isEmpty(file_path) || !new File(file_path).exists())) {
            extendName = FileTypeDetector.getFileType(new File(file_path));
        }
        if (!"gif".equals(extendName)) {
            processGif = false;
        }

        if (processGif) {
            logState("-------" + dwonFileTag + " GIF-------", key);

            final GifDrawable gif = GifDrawableCache.getInstance().getGif(key);
            if (null != gif && !gif.isRecycled()) {
                logState("-------" + dwonFileTag + " GIF-------caching...", key);
                imageView.setImageDrawable(gif);
            } else {
                logState("-------" + dwonFileTag + " GIF-------decoding...", key);
                if (showPlaceholder) {
                    // set placeholder
                    imageView.setImageDrawable(drawable);
                }
                queueLargeTaskWithKey(key, imageView, dwonFileType, id, chatId, csid, sendType, msgSubType, type,
                        defaultResId, dwonFileTag, callback, thumbUrl, imType, downFileType);

            }
        } else {
            logState("-------" + dwonFileTag + " PNG-------", key);

            final Bitmap bitmap = getCachedBitmap(key);
            if (null != bitmap && !bitmap.isRecycled()) {
                logState("-------" + dwonFileTag + " PNG-------caching...", key);
                imageView.setImageBitmap(bitmap);
            } else {
                logState("-------" + dwonFileTag + " PNG-------decoding...", key);
                if (showPlaceholder) {
                    // set placeholder
                    imageView.setImageDrawable(drawable);
                }
                queueLargeTaskWithKey(key, imageView, dwonFileType, id, chatId, csid, sendType, msgSubType, type,
                        defaultResId, dwonFileTag, callback, thumbUrl, imType, downFileType);
            }
        }

    }

    /**
     * Joins seven values with '@': for example ('a.jpg', 8, 1, 2, 3, 4, 5) gives
     * 'a.jpg@8@1@2@3@4@5'. decodeImage reads only the first two segments. fullName must therefore
     * not contain '@', and for the file branch it must split on '.' into exactly two parts.
     */
    public static String buildCacheKey(String fullName, int displayImageType, long id, long dateTime, long sendType, int msgSubType, int type) {
        return fullName + "@" + displayImageType + "@" + id + "@" + dateTime + "@" + sendType + "@" + msgSubType + "@" + type;
    }

    /**
     * On a cache miss the view is filled later by a display task, which LoadTask posts to the
     * front of the handler queue because type 9 keys count as placeholders there.
     */
    public void loadDefaultPlaceholder(int defaultResId, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        loadDefaultImage(defaultResId, imageView, 9);
    }

    /**
     * 请求下载图片
     *
     * @param addFlag  2 for image messages, otherwise thumbnail
     * @param fullName 缩略图地址 或 长连地址
     * @param id       当前缩略图信息 或 长连信息ID
     * @param chatId
     * @param csid
     * @param sendType
     * @param msgSubType
     */
    public void requestImage(int addFlag, String fullName, long id,
                             long chatId, long csid, int sendType, int msgSubType, int type,
                             boolean flag) {
        // Prefetches without a view: a DecodeTask decodes and caches but never displays. addFlag 2
        // builds a display-type-6 sticker key, with source type 6 or 9 chosen by flag; any other
        // value builds an '@4' thumbnail key with source type 5. chatId, csid, sendType,
        // msgSubType and type fill the request's chatId, msgId, sendType, cutCount and msgType, in
        // that order. A missing file is handed to the download call together with the listener,
        // which caches on success.
        if (addFlag == 2) {
            String key = buildCacheKey(fullName, 6,
                    id, chatId, csid, sendType, msgSubType);
            LoadRequest request = new LoadRequest(key, null, flag ? 6 : 9,
                    id, 0, null, new StickerResponseListener(), chatId, csid, sendType, msgSubType, type);
            ThreadPoolManager.getInstance().submitTask(new DecodeTask(request));
        } else {
            String key = fullName + "@4";
            LoadRequest request = new LoadRequest(key, null, 5,
                    id, 0, null, new ThumbnailResponseListener(), chatId, csid, sendType, msgSubType, type);
            ThreadPoolManager.getInstance().submitTask(new DecodeTask(request));
        }
    }

    /**
     * A request is stale when the view's latest key in imageViewKeys differs from the request key.
     * A tagged request is also stale when the view's tag_imageview_tag value differs from tag +
     * targetId; for example, a request tagged 'thumb' with targetId 42 stays valid only while the
     * view's tag is 'thumb42'. Untagged requests are judged by the key alone.
     */
    boolean isViewChanged(LoadRequest request) {
        final String currentKey = imageViewKeys.get(request.imageView);
        if (!(currentKey != null && currentKey.equals(request.key))) {
            LogUtil.I("ImageLoader", currentKey + "|" + request.key);
            LogUtil.I("ImageLoader", "the ori_imageview has been changed. found in imageview map");
            return true;
        }
        if (null != request.tag) {
            String prelateKey = request.tag + request.targetId;
            final String currentViewTag = (String) request.imageView.getTag(R.id.tag_imageview_tag);
            if (StringUtil.isNull(currentViewTag) || !prelateKey.equals(currentViewTag)) {
                LogUtil.I("ImageLoader", prelateKey + "|" + currentViewTag);
                LogUtil.I("ImageLoader", "the ori_imageview has been changed. found in imageview tag");
                return true;
            }

        }
        return false;
    }

    /**
     * 线程池解析drawable
     *
     * @param loadRequest
     * @return
     */
    DecodeResult decodeImage(LoadRequest loadRequest) {
        // The resultCode tells LoadTask what happened. It is 0 for a decoded image or an empty
        // result, 2 for a malformed key or missing ids, and 3 when a file or resource gave no
        // image. It is 4 when storage is unmounted or a type-3 key has no source type, 9 when a
        // missing file cannot be fetched, and 10 once a download has been started. A non-numeric
        // second segment throws NumberFormatException, which the calling task catches and logs.
        DecodeResult result = new DecodeResult();
        String[] splits = loadRequest.key.split("@");
        // Keys with fewer than two segments, or whose first two segments StringUtil.isNull
        // rejects, fail with code 2 before any file access.
        if ((splits.length < 2) || StringUtil.isNull(splits[0]) || StringUtil.isNull(splits[1])) {
            LogUtil.I("ImageLoader", "key error" + loadRequest.key);
            result.resultCode = 2;
            return result;
        }
        ContentResolver cr = HiApplication.context.getContentResolver();
        switch (Integer.valueOf(splits[1])) {
            case 4:
            case 6:
            case 7:
            case 8:
            case 14: {
                String url = splits[0];
                // File-backed images need both a source type and a target id. Requests queued
                // through queueLoad have neither and stop here with code 2.
                if (loadRequest.sourceType == 0 || loadRequest.targetId == 0) {
                    result.resultCode = 2;
                } else {
                    // The file name must split on '.' into exactly two parts, such as 'abc.png'.
                    // Its first part, 'abc', is also the hash looked up for bundled header
                    // drawables.
                    String[] sizeInfos = splits[0].split("\\.");
                    if (sizeInfos.length != 2) {
                        LogUtil.I("ImageLoader", "key error " + splits[0]);
                        result.resultCode = 2;
                        break;
                    }

                    // Header requests whose hash HeaderDrawableLookup knows are served from a
                    // bundled drawable, with no storage or network access.
                    if (loadRequest.sourceType == 4 && HeaderDrawableLookup.containsHeaderHash(sizeInfos[0])) {
                        Integer drawResId = HeaderDrawableLookup.getHeaderDrawable(sizeInfos[0]);
                        result.bitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(drawResId.intValue()))
                                .getBitmap();
                        break;
                    }

                    if (!MobileUtil.isExternalStorageMounted()) {
                        LogUtil.I("ImageLoader", "SD card unmounted error");
                        result.resultCode = 4;
                        break;
                    }
                    String file_path = getFilePath(loadRequest.sourceType, url);
                    if (file_path == null) {
                        result.resultCode = 2;
                        break;
                    }

                    File file = new File(file_path);
                    // A missing or zero-length file is fetched only when the request has a
                    // listener and the network is connected; otherwise the result is code 9. The
                    // source type chooses the download call, and source type 1 starts none. All
                    // these branches end with code 10 and no image, leaving display to the
                    // listener.
                    if (!file.exists() || file.length() <= 0) {
                        if (loadRequest.listener == null) {
                            result.resultCode = 9;
                            break;
                        }
                        if (!NetworkUtil.isConnected()) {
                            result.resultCode = 9;
                            LogUtil.I("ImageLoader", "unconnected error");
                            break;
                        }
                        switch (loadRequest.sourceType) {
                            case 1:
                                break;
                            case 3: {
                                final ImageRequest request = new ImageRequest(url, true, loadRequest.sourceType, loadRequest.targetId,
                                        loadRequest.chatId, loadRequest.msgId, loadRequest.sendType, loadRequest.cutCount, loadRequest.msgType);
                                ImageTransferManager.getInstance().getImage(request, loadRequest.listener);
                            }
                            break;
                            case 4: {
                                final ImageRequest request = new ImageRequest(url, true,
                                        loadRequest.sourceType, loadRequest.targetId);
                                ImageTransferManager.getInstance().getHeadImage(request, loadRequest.listener);
                            }
                            break;
                            case 5: {
                                final ImageRequest request = new ImageRequest(url, true, loadRequest.sourceType, loadRequest.targetId,
                                        loadRequest.chatId, loadRequest.msgId, loadRequest.sendType, loadRequest.cutCount, loadRequest.msgType);
                                ImageTransferManager.getInstance().getChatThumbnail(request, loadRequest.listener);
                            }
                            break;
                            case 6:
                            case 9: {
                                final ImageRequest request = new ImageRequest(url, true,
                                        loadRequest.sourceType, loadRequest.targetId,
                                        loadRequest.chatId, loadRequest.msgId, loadRequest.sendType, loadRequest.cutCount, loadRequest.msgType);
                                ImageTransferManager.getInstance().getCustomSticker(request, loadRequest.listener);
                            }
                            break;
                            case 8: {
                                final ImageRequest request = new ImageRequest(url, true, loadRequest.sourceType, loadRequest.targetId,
                                        loadRequest.chatId, loadRequest.msgId, loadRequest.sendType, loadRequest.cutCount, loadRequest.msgType);
                                ImageTransferManager.getInstance().getChatImage(request, loadRequest.listener);
                            }
                            break;
                            case 10:
                                CustomStickerSyncLogic.getInstance().downloadSticker(url, loadRequest.listener);
                                break;
                            default: {
                                final ImageRequest request = new ImageRequest(url, true,
                                        loadRequest.sourceType, loadRequest.targetId);
                                ImageTransferManager.getInstance().getImage(request, loadRequest.listener);
                            }
                            break;
                        }
                        result.resultCode = 10;// no exist
                        break;
                    }
                    // The second segment decides how an existing file is decoded. '@4' thumbnails
                    // are sampled at factor 1. Types 6 and 8 become a GifDrawable when the content
                    // is GIF, and otherwise a rotated bitmap bounded by maxSize (source types 3
                    // and 8) or baseSize. Types 7 and 14 use the default bitmap size, with the
                    // last argument false.
                    switch (Integer.valueOf(splits[1])) {
                        case 4:
                            logState("-------Thumbnail-------decoding here...", loadRequest.key);
                            result.bitmap = ImageUtils.decodeSampledBitmap(file_path, 1);
                            break;
                        case 6:
                        case 8:
                            logState("------------" + loadRequest.tag + "-----------decoding here...", loadRequest.key);
                        /* decide gif or png here */
                            if ("gif".equals(FileTypeDetector.getFileType(file))) {
                                // gif
                                try {
                                    // An unreadable GIF leaves both gifDrawable and bitmap null,
                                    // which the check below turns into code 3.
                                    result.gifDrawable = new GifDrawable(file);
                                } catch (IOException e) {
                                    result.gifDrawable = null;
                                }
                            } else {
                                if (loadRequest.sourceType == 3 || loadRequest.sourceType == 8) {
                                    result.bitmap = ImageUtils.loadRotatedBitmap(file_path, getMaxSize(), true);
                                } else {
                                    // others
                                    result.bitmap = ImageUtils.loadRotatedBitmap(file_path, getBaseSize(), true);
                                }
                            }
                            break;
                        default:
                            logState("------------HEADER-----------", loadRequest.key);
                            result.bitmap = ImageUtils.loadRotatedBitmap(file_path, getDefaultBitmapSize(), false);
                            break;
                    }
                    if ((result.bitmap == null)//no display bitmap
                            && (result.gifDrawable == null)) {//no display gif
                        result.resultCode = 3;
                    }
                }
            }
            break;
            case 9: {
                // Type 9 keys hold a drawable resource id in the first segment, and the drawable
                // is cast to BitmapDrawable. A resource id of 0 gives code 2.
                int drawResId = Integer.valueOf(splits[0]);
                if (drawResId != 0) {
                    try {
                        result.bitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(drawResId)).getBitmap();
                    } catch (NullPointerException e) {
                        LogUtil.E("ImageLoader", "GetBitmap:" + "DEFAULT_DRAWABLE" + e);
                    }
                    if (result.bitmap == null) {
                        result.resultCode = 3;
                    }
                } else {
                    result.resultCode = 2;
                }
            }
            break;
            case 10: {
                // Paints an RGB_565 square, defaultBitmapSize on each side, filled with the
                // headerColors entry picked by the target id's last decimal digit. The resource's
                // bitmap is then centred on it. For targetId 1234 and size 137, the fill is
                // headerColors[4], and a 96-pixel-wide icon lands at x = (137 - 96) / 2 = 20.
                String str = splits[0];
                int drawResId = Integer.valueOf(str);
                if ((drawResId == 0) || (loadRequest.targetId == 0)) {
                    result.resultCode = 2;
                } else {
                    str = Long.toString(loadRequest.targetId);
                    int hashCut = Integer.valueOf(str.substring(str.length() - 1));
                    Bitmap drawableBitmap = Bitmap.createBitmap(getDefaultBitmapSize(),
                            getDefaultBitmapSize(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(drawableBitmap);
                    canvas.drawColor(headerColors[hashCut]);
                    Bitmap roleBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(drawResId)).getBitmap();
                    if (roleBitmap != null) {
                        canvas.drawBitmap(roleBitmap,
                                (getDefaultBitmapSize() - roleBitmap.getWidth()) / 2,
                                (getDefaultBitmapSize() - roleBitmap.getHeight()) / 2, null);
                    }
                    result.bitmap = drawableBitmap;
                }
            }
            break;
            case 11: {
                if (loadRequest.targetId == 0l) {
                    result.resultCode = 2;
                    break;
                }
                // Uses the same coloured square. The text is everything after the second '@',
                // taken by offset so that it may itself contain '@'. For key '42@11@Alice' the
                // offset is 2 + 2 + 2 = 6, which yields 'Alice'; only its trimmed first character
                // 'A' is drawn.
                String str = Long.toString(loadRequest.targetId);
                int hashCut = Integer.valueOf(str.substring(str.length() - 1));
                Bitmap drawableBitmap = Bitmap.createBitmap(getDefaultBitmapSize(), getDefaultBitmapSize(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(drawableBitmap);
                canvas.drawColor(headerColors[hashCut]);
                String name = null;
                if (splits.length > 2) {
                    name = loadRequest.key.substring((splits[0].length() + splits[1].length() + 2));
                }
                if (StringUtil.isNotBlank(name)) {
                    name = name.trim().substring(0, 1);
                    // White text (colour -1) is centred horizontally by StaticLayout across the
                    // square's width. It is rendered into its own strip, as tall as the layout,
                    // which is then drawn vertically centred on the square.
                    TextPaint textPaint = new TextPaint();
                    textPaint.setColor(-1);
                    textPaint.setAntiAlias(true);
                    textPaint.setTextSize(getTextSize());
                    StaticLayout sl = new StaticLayout(name, textPaint,
                            getDefaultBitmapSize(), Layout.Alignment.ALIGN_CENTER, 1, 0.0f, false);
                    Bitmap b = Bitmap.createBitmap(getDefaultBitmapSize(), sl.getHeight(), Bitmap.Config.RGB_565);
                    Canvas can = new Canvas(b);
                    can.drawColor(headerColors[hashCut]);
                    sl.draw(can);
                    canvas.drawBitmap(b, 0,
                            (getDefaultBitmapSize() - b.getHeight()) / 2, null);
                }
                result.bitmap = drawableBitmap;
            }
            break;
            case 16: {
                // Types 16 and 1 treat the first segment as a MediaStore video or image id and
                // request its MINI_KIND thumbnail. A non-numeric id throws NumberFormatException.
                result.bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, Long.parseLong(splits[0]),
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                if ((result.bitmap == null)) {
                    result.resultCode = 3;
                }
            }
            break;
            case 1: {
                result.bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(splits[0]),
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (null == result.bitmap) {
                    result.resultCode = 3;
                }
            }
            break;
            case 3: {
                // Type 3 serves LoadTask's thumbnail fallbacks, decoding from the path built for
                // the request's source type. A missing path or file leaves resultCode 0 with no
                // bitmap.
                if (!MobileUtil.isExternalStorageMounted()) {
                    LogUtil.I("ImageLoader", "SD card unmounted error");
                    result.resultCode = 4;
                    break;
                }
                if (loadRequest.sourceType == 0) {
                    result.resultCode = 4;
                    break;
                }
                String file_path = getFilePath(loadRequest.sourceType, splits[0]);
                if (file_path == null) {
                    break;
                }
                if (new File(file_path).exists()) {
                    result.bitmap = ImageUtils.decodeSampledBitmap(file_path, 1);
                    if (result.bitmap == null) {
                        result.resultCode = 3;
                    }
                }
            }
            break;
            default: {
                result.resultCode = 2;
            }
            break;
        }
        return result;
    }

    /**
     * Each queue helper wraps its arguments in the matching LoadRequest constructor and submits a
     * LoadTask. They differ only in which optional fields they fill: the listener (whether a
     * download may start), the tag (whether the view tag is checked) and the default id or
     * drawable (what a failure shows).
     */
    private void queueLoad(String key, ImageView imageView) {
        LoadRequest request = new LoadRequest(key, imageView);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    /**
     * Sets only source type and id, with no default and no listener; used for the generated type
     * 10 and 11 avatars.
     */
    private void queueTask(String key, ImageView imageView, int sourceType, long id) {
        LoadRequest request = new LoadRequest(key, imageView, sourceType, id);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    /**
     * Adds a default resource but no listener, so a missing file is never downloaded and ends in a
     * default display.
     */
    private void queueTaskDefault(String key, ImageView imageView, int sourceType, long id, int defaultHeadRes) {
        LoadRequest request = new LoadRequest(key, imageView, sourceType, id, defaultHeadRes);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    private void queueDrawableTask(String key, ImageView imageView, int sourceType, long id, Drawable defaultDrawable) {
        LoadRequest request = new LoadRequest(key, imageView, sourceType, id, defaultDrawable);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    /**
     * Carries a listener and a tag, so a download may start and the view tag is checked too.
     */
    private void queueTaskWithTag(String key, ImageView imageView, int dwonFileType, long id, int defaultHeadId,
                                  String downloadAssistance, ImageCallback listener) {
        LoadRequest request = new LoadRequest(key, imageView, dwonFileType,
                id, defaultHeadId, downloadAssistance, listener);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    private void queueDrawableTaskWithTag(String key, ImageView imageView, int dwonFileType, long id, Drawable defaultDrawable,
                                          String dwonFileTag, ImageCallback listener) {
        LoadRequest request = new LoadRequest(key, imageView, dwonFileType,
                id, defaultDrawable, dwonFileTag, listener);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    /**
     * The message fields fill chatId, msgId, sendType, cutCount and msgType, which go into the
     * ImageRequest when a download starts.
     */
    private void queueLargeTask(String key, ImageView imageView, int sourceType,
                                long id, long chatId, long csid, int sendType,
                                int msgSubType, int type, int defaultId, String dwonFileTag, ImageCallback listener) {
        LoadRequest request = new LoadRequest(key, imageView, sourceType, id, defaultId, dwonFileTag, listener,
                chatId, csid, sendType, msgSubType, type);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    /**
     * Adds the thumbnail name, type and source type that LoadTask falls back to while the full
     * image is missing.
     */
    private void queueLargeTaskWithKey(String key, ImageView imageView, int sourceType, long id,
                                       long chatId, long csid, int sendType, int msgSubType, int type, int defaultId,
                                       String dwonFileTag, ImageCallback listener,
                                       String thumbName, int thumbType, int thumbSourceType) {
        LoadRequest request = new LoadRequest(key, imageView, sourceType,
                id, defaultId, dwonFileTag, listener, chatId, csid, sendType, msgSubType, type,
                thumbName, thumbType, thumbSourceType);
        ThreadPoolManager.getInstance().submitTask(new LoadTask(request));
    }

    /**
     * Load requests queued under the Task
     */
    private class LoadRequest {
        final String key;
        /**
         * Selects the local path in getFilePath and the download call in decodeImage.
         */
        int sourceType;
        /**
         * Combined with tag for the view-tag check in isViewChanged. Its last digit also picks the
         * colour of generated avatars.
         */
        long targetId;
        int defaultResId;
        final ImageView imageView;
        /**
         * Null skips the view-tag comparison in isViewChanged.
         */
        String tag;
        /**
         * Null means decodeImage does not download a missing file.
         */
        ImageCallback listener;
        long chatId;
        long msgId;
        int sendType;
        int cutCount;
        int msgType;
        Drawable defaultDrawable;
        /**
         * Name whose thumbType-suffixed key LoadTask tries while the full image is missing.
         */
        String thumbUrl;
        int thumbType;
        int thumbSourceType;

        LoadRequest(String key, ImageView imageView) {
            this.key = key;
            this.imageView = imageView;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id) {
            this(key, imageView);
            this.sourceType = sourceType;
            this.targetId = id;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id, int defaultId) {
            this(key, imageView, sourceType, id);
            this.defaultResId = defaultId;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id, Drawable drawable) {
            this(key, imageView, sourceType, id);
            this.defaultDrawable = drawable;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id, int defaultId, String tag, ImageCallback listener) {
            this(key, imageView, sourceType, id, defaultId);
            this.listener = listener;
            this.tag = tag;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id, Drawable defaultDrawable,
                    String tag, ImageCallback listener) {
            this(key, imageView, sourceType, id, defaultDrawable);
            this.listener = listener;
            this.tag = tag;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id, String tag) {
            this(key, imageView, sourceType, id);
            this.tag = tag;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id, int defaultId, String tag,
                    ImageCallback listener, long chatId, long msgId, int sendType, int cutCount, int msgType) {
            this(key, imageView, sourceType, id, defaultId, tag, listener);
            this.chatId = chatId;
            this.msgId = msgId;
            this.sendType = sendType;
            this.cutCount = cutCount;
            this.msgType = msgType;
        }

        LoadRequest(String key, ImageView imageView, int sourceType, long id, int defaultId, String tag,
                    ImageCallback listener, long chatId, long msgId, int sendType, int cutCount, int msgType,
                    String thumbUrl, int thumbType, int thumbSourceType) {
            this(key, imageView, sourceType, id, defaultId, tag, listener, chatId, msgId, sendType, cutCount, msgType);
            this.thumbUrl = thumbUrl;
            this.thumbType = thumbType;
            this.thumbSourceType = thumbSourceType;
        }
    }

    /**
     * Result of decoding a load request
     */
    private class DecodeResult {
        Bitmap bitmap = null;
        GifDrawable gifDrawable = null;
        int resultCode = 0;

        boolean hasBitmap() {
            return (bitmap != null) && (!bitmap.isRecycled());
        }

        boolean hasGif() {
            return (gifDrawable != null) && (!gifDrawable.isRecycled());
        }
    }

    /**
     * Prefetch task used by requestImage. It decodes without a view and without the isViewChanged
     * check, caching a GIF in preference to a bitmap. Any Throwable, including
     * NumberFormatException from a bad key, is logged and not rethrown.
     */
    private class DecodeTask implements Runnable {
        final LoadRequest request;

        DecodeTask(LoadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                DecodeResult result = decodeImage(request);
                if (null != result) {
                    if (result.hasGif()) {
                        GifDrawableCache.getInstance().putGif(request.key, result.gifDrawable);
                    } else if (result.hasBitmap()) {
                        cacheBitmap(request.key, result.bitmap);
                    }
                }
            } catch (Throwable e) {
                LogUtil.E("ImageLoader", "PhotoDownLoader:", e);
            }
        }
    }

    /**
     * Failure fallback that LoadTask posts to the front of the handler queue.
     */
    private class DefaultImageRunnable implements Runnable {
        private final LoadRequest request;

        DefaultImageRunnable(LoadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Looks at the cache again on the UI thread, since another task may have cached the
            // image after this one failed. Only then does it fall back to defaultDrawable or
            // defaultResId.
            if (!isViewChanged(request)) {
                Bitmap bitmap = getCachedBitmap(request.key);
                if (null != bitmap && !bitmap.isRecycled()) {
                    if (null != request.imageView) {
                        request.imageView.setImageBitmap(bitmap);
                    }
                } else if (request.defaultDrawable != null) {
                    // A request drawable takes precedence over defaultResId.
                    request.imageView.setImageDrawable(request.defaultDrawable);
                } else {
                    request.imageView.setImageResource(request.defaultResId);
                }
            }
        }
    }

    /**
     * Main worker for on-screen loads. It skips stale requests, decodes, caches a bitmap before a
     * GIF, and posts a BitmapDisplayTask; placeholder and generated keys (types 9, 10 and 11) go
     * to the front of the handler queue. When nothing was decoded, only file-backed types 4, 6, 7,
     * 8 and 14 with codes 3, 9 or 10 get a fallback, and every other case posts nothing.
     */
    private class LoadTask implements Runnable {
        final LoadRequest request;

        LoadTask(LoadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                DecodeResult result = null;
                Bitmap drawableBitmap = null;
                // Checked before decoding so a view rebound while the task waited costs no disk or
                // network work. It is checked again before each post because decoding takes time.
                if (!isViewChanged(request)) {
                    result = decodeImage(request);
                    // Second key segment, the same value decodeImage switches on.
                    int flag = Integer.valueOf(request.key.split("@")[1]);
                    if (null != result) {
                        if (result.hasBitmap()) {
                            cacheBitmap(request.key, result.bitmap);
                        } else if (result.hasGif()) {
                            GifDrawableCache.getInstance().putGif(request.key, result.gifDrawable);
                        } else {
                            switch (flag) {
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                case 14: {
                                    switch (result.resultCode) {
                                        case 3:
                                        case 9:
                                        case 10:
                                            logState("------------" + request.tag + "-----------downloading...",
                                                    request.key);
                                            // With a thumbnail name, a cached thumbnail is used
                                            // first; otherwise it is decoded from disk and cached.
                                            // For example, 'abc.jpg@3' with source type 1 goes
                                            // through decodeImage's type-3 branch, where targetId
                                            // 0 is accepted because only the source type is
                                            // checked.
                                            if (!TextUtils.isEmpty(request.thumbUrl)) {
                                                String thumbName = request.thumbUrl + "@" + request.thumbType;

                                                Bitmap thumbCache = ImageLoader2.this.getCachedBitmap(thumbName);
                                                if (thumbCache != null && !thumbCache.isRecycled()) {
                                                    logState("------------" + request.tag + "-----------gettingThumbFromMem...",
                                                            thumbName);
                                                    result.bitmap = thumbCache;
                                                } else {
                                                    LoadRequest loadRequest = new LoadRequest(thumbName, request.imageView, request.thumbSourceType, 0);
                                                    DecodeResult decodeThumbResult = decodeImage(loadRequest);
                                                    if (decodeThumbResult != null && decodeThumbResult.hasBitmap()) {
                                                        logState("------------" + request.tag + "-----------gettingThumbFromFile...",
                                                                thumbName);
                                                        cacheBitmap(thumbName, decodeThumbResult.bitmap);
                                                    }
                                                    result.bitmap = decodeThumbResult != null ? decodeThumbResult.bitmap : drawableBitmap;
                                                }
                                            } else {
                                                // No thumbnail: show the request's default drawable or
                                                // resource, or nothing when neither is set. Returning
                                                // here also skips the normal display post.
                                                if (request.defaultResId != 0 || request.defaultDrawable != null) {
                                                    logState("------------" + request.tag + "-----------displayingDefault...",
                                                            request.key);
                                                    if (!isViewChanged(request)) {
                                                        DefaultImageRunnable defaultImageRunnable =
                                                                new DefaultImageRunnable(request);
                                                        // Posted to the front of the queue so the fallback
                                                        // appears before other pending display work.
                                                        handler.postAtFrontOfQueue(defaultImageRunnable);
                                                    }
                                                }
                                                return;
                                            }
                                            // A thumbnail, when found, is posted for display; any
                                            // later full image arrives through the request's
                                            // listener.
                                            if (result.hasBitmap()) {
                                                if (!isViewChanged(request)) {
                                                    BitmapDisplayTask bitmapDisplayTask =
                                                            new BitmapDisplayTask(null, result.bitmap, request);
                                                    handler.postAtFrontOfQueue(bitmapDisplayTask);
                                                }
                                                return;
                                            } else {
                                                // Without a thumbnail bitmap, only a positive
                                                // defaultResId triggers a fallback on this path.
                                                if (request.defaultResId > 0) {
                                                    if (!isViewChanged(request)) {
                                                        DefaultImageRunnable defaultImageRunnable =
                                                                new DefaultImageRunnable(request);
                                                        handler.postAtFrontOfQueue(defaultImageRunnable);
                                                    }
                                                }
                                                return;
                                            }
                                        default:
                                            return;
                                    }
                                }
                                default:
                                    return;
                            }
                        }

                        // Normal path after caching: the view is re-checked, because it may have
                        // been rebound during decoding.
                        if (!isViewChanged(request)) {
                            BitmapDisplayTask bitmapDisplayTask =
                                    new BitmapDisplayTask(result.gifDrawable, result.bitmap, request);
                            switch (flag) {
                                case 9:
                                case 10:
                                case 11:
                                    handler.postAtFrontOfQueue(bitmapDisplayTask);
                                    break;
                                default:
                                    handler.post(bitmapDisplayTask);
                            }

                        }
                    }
                }
            } catch (Throwable e) {
                LogUtil.E("ImageLoader", "PhotoLoader:", e);
            }
        }
    }

    /**
     * Runs on the handler. It shows the bitmap, else the GIF, else clears the view, but only while
     * isViewChanged still accepts the request. Exceptions raised while updating the view are
     * logged.
     */
    private class BitmapDisplayTask implements Runnable {
        final GifDrawable gifDrawable;
        final Bitmap bitmap;
        final LoadRequest request;

        BitmapDisplayTask(GifDrawable gifDrawable_, Bitmap bitmap_, LoadRequest request) {
            bitmap = bitmap_;
            gifDrawable = gifDrawable_;
            this.request = request;
        }

        @Override
        public void run() {
            try {
                if (!isViewChanged(request)) {
                    if ((null != bitmap && !bitmap.isRecycled())) {
                        logState("------------" + request.tag + "-----------displaying...", request.key);
                        request.imageView.setImageBitmap(bitmap);
                    } else if (null != gifDrawable && !gifDrawable.isRecycled()) {
                        logState("------------" + request.tag + "-----------displaying...", request.key);
                        request.imageView.setImageDrawable(gifDrawable);
                    } else {
                        logState("------------" + request.tag + "-----------failed...", request.key);
                        request.imageView.setImageDrawable(null);
                    }
                }
            } catch (Exception e) {
                LogUtil.E("ImageLoader", "BitmapDisplayer", e);
            }
        }
    }

    /**
     * CACHE
     */
    private static int DEFAULT_CACHE_LIMIT = 100;

    /**
     * 软引用
     */
    final LinkedHashMap<String, SoftReference<Bitmap>> softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(
            DEFAULT_CACHE_LIMIT, 0.75f, true) {
        @Override
        public SoftReference<Bitmap> put(String key, SoftReference<Bitmap> value) {
            return super.put(key, value);
        }

        // softCache is filled only through memoryCache's entryRemoved. It was created with access
        // order, so this drops the least recently used entry once a put brings the size to 101.
        // The garbage collector may also clear any referent at any time.
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            if (size() > DEFAULT_CACHE_LIMIT) {
                LogUtil.D("ImageLoader", "It has reached softReference limit; Purge the eldest one");
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * 硬引用
     */
    private final LruCache<String, Bitmap> memoryCache;

    {
        // Get maximum available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = maxMemory / 8;
        // Capacity is measured in kilobytes. With a 256 MB heap, maxMemory is 262144 KB, so the
        // cache holds 32768 KB of bitmaps, each weighed by sizeOf.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // LruCache calls this on eviction and also when a key is replaced or removed. The old
            // bitmap moves into softCache under the same key, where getCachedBitmap can still find
            // it until the soft reference is cleared.
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                LogUtil.D("ImageLoader", "Put the most less useful bitmap to soft cache.");
                softCache.put(key, new SoftReference<Bitmap>(oldValue));
            }

            // Weight is in whole kilobytes, rounded down, with a floor of 1 so that tiny bitmaps
            // still count. A bitmap of 40000 bytes weighs 39.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                int bitmapSize = ImageUtils.getBitmapByteCount(bitmap) / 1024;
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
    }

    /**
     * Clears only the GIF cache; memoryCache and softCache keep their bitmaps.
     */
    public void clearAll2() {
        GifDrawableCache.getInstance().clearAll();
    }

    /**
     * Affects GifDrawableCache only. The paused flag that holds back header loads is set by pause
     * and resume instead.
     */
    public void pauseLoader() {
        GifDrawableCache.getInstance().pause();
    }

    public void resumeLoader() {
        GifDrawableCache.getInstance().resume();
    }

    /**
     * Latest key requested for each view. A later request for the same view overwrites it, which
     * is how isViewChanged detects recycled views. Weak keys let views be collected, and the
     * synchronized wrapper lets pool tasks read it while load calls write it.
     */
    private final Map<ImageView, String> imageViewKeys = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());

    // Debug logging hook, intentionally a no-op
    void logState(String key_img, String key) {
    }

    // 各种常量
    private final int screenWidth;
    private final int screenHeight;
    private final int baseSize;
    private final int tinySize;
    private final int miniSize;
    private final int largeSize;
    private final int doubleSize;
    private final int maxSize;
    private final float density;
    private final int sizeLevel;
    private final int jpegQuality;
    private final int defaultBitmapSize;
    public final int badgeSize;
    /**
     * Palette from the topic_header_colors array, indexed by a target id's last decimal digit (0
     * to 9) for generated avatars.
     */
    private final int[] headerColors;
    /**
     * True with more than four processors; then the paused flag is ignored by displayCached,
     * loadHeaderImage and loadHeaderDrawable.
     */
    private final boolean multiCore;
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Derives every size constant from the display once. densityDpi picks the bucket: 440 dpi
     * falls between 320 and 480, giving baseSize 340 and maxSize 1920. That yields largeSize 442,
     * tinySize 147, doubleSize 680 and miniSize 56. With density 2.75, defaultBitmapSize is 137
     * and badgeSize 123.
     */
    private ImageLoader2() {
        final DisplayMetrics dm = HiApplication.context.getResources()
                .getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        final float densityDpi = dm.densityDpi;
        density = dm.density;

        headerColors = HiApplication.context.getResources().getIntArray(
                R.array.topic_header_colors);

        if (densityDpi > 480) {
            sizeLevel = 4;
            baseSize = 450;
            jpegQuality = 75;
            maxSize = 2560;
        } else if (densityDpi > 320) {
            sizeLevel = 3;
            baseSize = 340;
            jpegQuality = 75;
            maxSize = 1920;
        } else if (densityDpi > 240) {
            sizeLevel = 2;
            baseSize = 230;
            jpegQuality = 75;
            maxSize = 1280;
        } else if (densityDpi > 160) {
            sizeLevel = 1;
            baseSize = 180;
            jpegQuality = 75;
            maxSize = 800;
        } else {
            sizeLevel = 0;
            baseSize = 180;
            jpegQuality = 75;
            maxSize = 480;
        }
        largeSize = (int) (baseSize * 1.3);
        tinySize = largeSize / 3;
        doubleSize = baseSize * 2;
        miniSize = doubleSize / 12;
        defaultBitmapSize = (int) (50 * density);
        badgeSize = (int) (45 * density);
        multiCore = Runtime.getRuntime().availableProcessors() > 4;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getSizeLevel() {
        return sizeLevel;
    }

    public int getBaseSize() {
        return baseSize;
    }

    public int getLargeSize() {
        return largeSize;
    }

    public int getDoubleSize() {
        return doubleSize;
    }

    public int getTinySize() {
        return tinySize;
    }

    public int getMiniSize() {
        return miniSize;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public int getDefaultBitmapSize() {
        return defaultBitmapSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public float getScreenDensity() {
        return density;
    }

    private float textSize;

    /**
     * Get the size in pixels of the dimension.
     *
     * @return font size
     */
    private float getTextSize() {
        // Zero marks the size as unread; the dimension is read once and reused after that.
        if (textSize == 0) {
            textSize = HiApplication.context.getResources().getDimensionPixelOffset(R.dimen.f_0);
        }
        return textSize;
    }

    /**
     * Local file path for the given download type
     *
     * @param resId
     * @return
     */
    private static String getFilePath(int downFileType, String resId) {
        // Maps a download type to a path builder in UrlPrefixer. Types 6 and 9 share one builder,
        // 7 and 10 share another, and 1 to 5 and 8 each have their own. A negative or unlisted
        // type, or a null or empty name, yields null.
        if (downFileType < 0 || resId == null || resId.isEmpty()) {
            return null;
        }
        String file_path = null;
        switch (downFileType) {
            case 1:
                file_path = UrlPrefixer.prependPrefix5(resId);
                break;
            case 2:
                file_path = UrlPrefixer.prependPrefix2(resId);
                break;
            case 3:
                file_path = UrlPrefixer.prependPrefix1(resId);
                break;
            case 4:
                file_path = UrlPrefixer.prependPrefix3(resId);
                break;
            case 5:
                file_path = UrlPrefixer.prependPrefix4(resId);
                break;
            case 6:
            case 9:
                file_path = UrlPrefixer.prependPrefix6(resId);
                break;
            case 7:
            case 10:
                file_path = UrlPrefixer.prependPrefix7(resId);
                break;
            case 8:
                file_path = UrlPrefixer.prependPrefix8(resId);
                break;
            default:
                break;
        }
        return file_path;
    }

    /**
     * Clears or sets the flag that, on four or fewer cores, stops header and generated-avatar
     * loads from queuing work.
     */
    public void resume() {
        paused.set(false);
    }

    public void pause() {
        paused.set(true);
    }

    /**
     * Rebuilds the key a display call would have used, for decodeBitmap. Type 2 gives name@7, or
     * id@11@tag for a blank name. Type 6 gives the default-head-icon type 10 key for id. Type 7
     * gives null. Any other type gives name@7, or an empty string for a null name.
     */
    private String buildKey(String fileFullName, int dwonFileType, long id, String displayImageType) {
        String key = null;
        switch (dwonFileType) {
            case 2:
                key = StringUtil.hasNonBlankText(fileFullName) ?
                        (fileFullName + "@7")
                        : (id + "@" + 11 + "@" + (displayImageType == null ? "" : displayImageType));
                break;
            case 6:
                key = R.drawable.default_headicon_bg + "@10@" + id;
                break;
            case 7:
                break;
            default:
                key = StringUtil.isNull(fileFullName) ? "" : fileFullName + "@7";
                break;
        }
        return key;
    }

    /**
     * 获取缓存
     *
     * @param fullName        URL or filepath
     * @param targetId        下载类型
     * @param id              联系人ID
     * @param displayImageTag downloadAssistance
     * @return Bitmap
     */
    public Bitmap decodeBitmap(String fullName, int targetId, long id, String displayImageTag) {
        // Cache lookup only, except type 7, which asks ImageLoaderManager for a synchronous head
        // icon load. Every other type returns null on a miss or an empty key instead of decoding.
        Bitmap bitmap = null;
        switch (targetId) {
            case 7:
                bitmap = ImageLoaderManager.getInstance().loadHeadiconBitmapSync(fullName);
                break;
            default:
                String key = buildKey(fullName, targetId, id, displayImageTag);
                bitmap = TextUtils.isEmpty(key) ? null : getCachedBitmap(key);
                break;

        }
        return bitmap;
    }

    /**
     * @param thumbName thumbnail's file name
     * @return base64 of thumbnail's file
     */
    public static String readThumbnailBase64(String thumbName) {
        // Takes the part of the name before the first '@' and resolves it with the same path
        // builder used for download type 5. The file is read with one read call sized by
        // available(), then Base64-encoded. Returns null for an empty name or when opening or
        // reading fails.
        String thumbnailBase64Data = null;
        if (!TextUtils.isEmpty(thumbName)) {
            String[] arr = thumbName.split("@");
            String thumbnail = arr[0];
            thumbnail = UrlPrefixer.prependPrefix4(thumbnail);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(thumbnail);
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                thumbnailBase64Data = Base64Util.encode(buf);
                fis.close();
            } catch (IOException e) {
                LogUtil.e("ImageLoader", "getThumbnailBase64Data:", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        LogUtil.e("ImageLoader", "getThumbnailBase64Data close file:", e);
                    }
                }
            }
        }
        return thumbnailBase64Data;
    }

    /**
     * 查询用户信息后显示头像和名字
     *
     * @param defaultResId
     * @param headerImageView 头像
     * @param topicName       显示的人名
     * @param id              IM用户ID
     * @param listView        当前的listview
     * @param tagPrefix       当前tag
     */
    public void loadLuckyMoneyAvatar(final int defaultResId, final ImageView headerImageView,
                                     final TextView topicName, final long id,
                                     final ListView listView, final String tagPrefix) {
        // Both views are tagged with the id before the user query, so that when the answer arrives
        // they can be found in the list by tag; a view recycled for another user no longer carries
        // the tag and is skipped. The tags are checked again on the main thread before the name
        // and avatar are set.
        headerImageView.setTag(tagPrefix + id);
        topicName.setTag(tagPrefix + id + "name");
        ContactLogic.getInstance().queryLuckyMoneyUser(new ResponseCallback() {
            @Override
            public void onResponse(final Friend friends) {
                if (friends == null || listView == null) {
                    return;
                }
                final ImageView imageView = (ImageView) listView.findViewWithTag(tagPrefix + friends.imId);
                final TextView tv = (TextView) listView.findViewWithTag(tagPrefix + friends.imId + "name");
                if (imageView == null || tv == null) {
                    return;
                }
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!(tagPrefix + friends.imId + "name").equals(tv.getTag()) || !(tagPrefix + friends.imId).equals(imageView.getTag())) {
                            return;
                        }
                        String nickName = friends.getDisplayName();
                        if (!TextUtils.isEmpty(nickName)) {
                            tv.setText(nickName);
                        }
                        if (!TextUtils.isEmpty(friends.avatar)) {
                            // defaultResId serves as both the loading image and the failure
                            // fallback. Without a listener a missing avatar file is not
                            // downloaded, and because the request has no tag, only imageViewKeys
                            // guards it.
                            ImageLoader2.getInstance().loadHeaderImage(friends.avatar,
                                    7, imageView, 4,
                                    friends.imId, defaultResId, defaultResId, false, tagPrefix);
                        }
                    }
                });
            }
        }, id);
    }
}
