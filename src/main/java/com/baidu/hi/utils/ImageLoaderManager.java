/*
 * Wraps one shared image loader with a fixed setup: a memory LRU cache sized at one eighth of the
 * heap, a 50 MB disk cache, and a downloader that adds device headers, a session cookie and a
 * signature header to each HTTP request. Each display or load method pairs a DisplayImageOptions
 * (placeholders, caching, rounding) with a target decode size and passes both to the loader. Most
 * options and sizes are built on first use and then reused. The eapp and file-icon getters build
 * fresh options when given a resource id. getInstance must run first, since its constructor is
 * what initializes the loader.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.logic.ConnectionConfigurator;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

public class ImageLoaderManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager. It
     * stays null if construction threw, so callers of getInstance can get null.
     */
    private static volatile ImageLoaderManager instance;
    /**
     * The library's process-wide loader, initialized once in the constructor with the
     * configuration below.
     */
    private final ImageLoader imageLoader;

    /**
     * Each options field starts null and is filled by its getter on first use. The getters do no
     * locking, so two threads racing a first call may each build an equal instance, and the last
     * write wins.
     */
    private DisplayImageOptions headiconOnlineOptions;
    private DisplayImageOptions headiconPublicOptions;
    private DisplayImageOptions eappOptions;
    private DisplayImageOptions eappDefault2Options;
    private DisplayImageOptions plainOptions;
    private DisplayImageOptions medalsOptions;
    private DisplayImageOptions roundedEappOptions;
    private DisplayImageOptions thumbnailStretchedOptions;
    private DisplayImageOptions groupBannerOptions;
    private DisplayImageOptions thumbnailNoMemoryOptions;
    private DisplayImageOptions chatImageOptions;
    private DisplayImageOptions chatImageNoMemoryOptions;
    private DisplayImageOptions fileIconOptions;
    private DisplayImageOptions chatImageNoCacheOptions;

    private DisplayImageOptions corpLogoRoundedOptions;
    private DisplayImageOptions corpLogoOptions;

    /**
     * Target decode sizes passed with display calls. Like the options, each is built on first use.
     */
    private ImageSize smallSize;
    private ImageSize mediumSize;
    private ImageSize largeSize;
    private ImageSize avatarSize;

    /**
     * Throws IOException when the disk cache directory cannot be set up, for example when the
     * device has no free space. getInstance catches it.
     */
    private ImageLoaderManager(Context context) throws IOException {
        // Example: with a 256 MB heap limit, this gives 32 MB for the memory cache. The clamp
        // keeps the value within the int that LruMemoryCache takes.
        long maxCacheSize = Runtime.getRuntime().maxMemory() / 8L;
        int memoryCacheSize = maxCacheSize > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxCacheSize;

        // Five download threads run at priority 4 (one below normal). LIFO order serves the newest
        // requests first, and only one decoded size per URI is kept in memory. Bitmaps stored in
        // memory are capped at 1024x1024. The disk cache has no reserve directory, uses MD5 file
        // names, and holds at most 52,428,800 bytes or 2000 files.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .imageDownloader(new CookieImageDownloader(context))
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .memoryCacheExtraOptions(1024, 1024)
                .diskCache(new LruDiskCache(new File(Constant.IMAGE_CACHE_DIR),
                        null, new Md5FileNameGenerator(), 50L * 1024 * 1024, 2000)) // Can throw IOException: No space left on device
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build());
    }

    /**
     * Adds the headers to every HTTP connection the loader opens for a download. `context` is the
     * field inherited from BaseImageDownloader.
     */
    private class CookieImageDownloader extends BaseImageDownloader {
        CookieImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            // The parent creates the connection but does not connect it, so headers set here are
            // still sent.
            HttpURLConnection connection = super.createConnection(url, extra);
            // Device headers go on every request, whatever the host or account.
            ConnectionConfigurator.addDeviceHeaders(connection, context);

            // The current account is read on each request, so the cookie follows whoever is logged
            // in when the download starts.
            UserAccount userAccount = AccountUtil.getInstance().getNowUser();
            String host = connection.getURL().getHost();

            // Attach the session cookie that matches the account type, only for hosts within the cookie domain
            if (userAccount.getUserType() == 4) {
                // For user type 4, only hosts in the HIUSS domain get a cookie. That domain lies
                // inside the BDUSS domain. The BDUSS branch never runs for this type, even on
                // hosts that match the wider domain.
                if (!isHostInDomain(host, "im.hiservice.example")) {
                    // no session cookie for other hosts
                } else {
                // The stored HIUSS value is tried first. If it is empty, parseHiCookie runs and
                // the value is read again. If it is still empty, no Cookie header is set.
                String hic = userAccount.getHiuss();
                if (!TextUtils.isEmpty(hic)) {
                    connection.setRequestProperty("Cookie", "HIUSS=" + hic + "; path=/; domain=.im.hiservice.example");
                } else {
                    userAccount.parseHiCookie();
                    hic = userAccount.getHiuss();
                    if (!TextUtils.isEmpty(hic)) {
                        connection.setRequestProperty("Cookie", "HIUSS=" + hic + "; path=/; domain=.im.hiservice.example");
                    }
                }
                }
            } else if (isHostInDomain(host, "hiservice.example")) {
                // All other account types send BDUSS, but only to hosts in the wider domain. The
                // same two tries are made as for HIUSS.
                String bduss = userAccount.getBduss();
                if (!TextUtils.isEmpty(bduss)) {
                    connection.setRequestProperty("Cookie", "BDUSS=" + bduss + "; path=/; domain=.hiservice.example");
                } else {
                    userAccount.parsePassportCookie();
                    bduss = userAccount.getBduss();
                    if (!TextUtils.isEmpty(bduss)) {
                        connection.setRequestProperty("Cookie", "BDUSS=" + bduss + "; path=/; domain=.hiservice.example");
                    }
                }
            }

            // This check tests the host, and it runs for every account type. An empty signature
            // adds nothing.
            if (isHostInDomain(host, "im.hiservice.example")) {
                // The signature is computed from the full request URL, query included.
                String hiSign = HiSignUtil.getHiSign(url);
                if (!TextUtils.isEmpty(hiSign)) {
                    connection.setRequestProperty("hisign", hiSign);
                }
            }

            return connection;
        }

        /**
         * Matches the domain itself or any subdomain of it. For domain d.com, both d.com and
         * a.b.d.com match, but xd.com does not, and a null host never matches.
         */
        private boolean isHostInDomain(String host, String domain) {
            if (host == null) {
                return false;
            }
            // Locale.US keeps the lowercasing independent of the device locale, which can change
            // how letters such as "I" are mapped.
            String h = host.toLowerCase(Locale.US);
            // The leading dot forces a label boundary, so a host that merely ends with the same
            // characters is not treated as inside the domain.
            return h.equals(domain) || h.endsWith("." + domain);
        }
    }

    /**
     * The default online head icon is used while loading, for an empty URI and on failure. Results
     * are cached in memory and on disk, and EXIF orientation is applied.
     */
    private DisplayImageOptions getHeadiconOnlineOptions() {
        if (headiconOnlineOptions == null) {
            headiconOnlineOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_headicon_online)
                    .showImageForEmptyUri(R.drawable.default_headicon_online)
                    .showImageOnFail(R.drawable.default_headicon_online)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return headiconOnlineOptions;
    }

    /**
     * Same settings as the online variant, but with the public head icon as the placeholder.
     * loadHeadiconBitmapSync uses these too.
     */
    private DisplayImageOptions getHeadiconPublicOptions() {
        if (headiconPublicOptions == null) {
            headiconPublicOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_headicon_public)
                    .showImageForEmptyUri(R.drawable.default_headicon_public)
                    .showImageOnFail(R.drawable.default_headicon_public)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return headiconPublicOptions;
    }

    /**
     * eappOptions is shared with getEappDefaultOptions. A nonzero resId builds options for that
     * call only, without caching them. A 0 reuses whatever was stored last. No loading placeholder
     * is set here.
     */
    private DisplayImageOptions getEappOptions(int resId) {
        if (resId != 0) {
            return new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(resId)
                    .showImageOnFail(resId)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        } else if (eappOptions == null) {
            // Which placeholders the shared field carries depends on who fills it first. If
            // displayEappDefault ran first, displayEapp and displaySmallIcon also show
            // eapp_default while loading. Otherwise they show no loading image.
            eappOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.eapp_default)
                    .showImageOnFail(R.drawable.eapp_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return eappOptions;
    }

    /**
     * Keeps its own cached options, so the eapp_default_2 placeholder is not replaced by other
     * eapp calls.
     */
    private DisplayImageOptions getEappDefault2Options(int resId) {
        if (resId != 0) {
            return new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(resId)
                    .showImageOnFail(resId)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        } else if (eappDefault2Options == null) {
            eappDefault2Options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.eapp_default_2)
                    .showImageOnFail(R.drawable.eapp_default_2)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return eappDefault2Options;
    }


    /**
     * Same placeholder as eapp_default_2 but drawn with rounded corners of radius 90. Unlike
     * getEappDefault2Options, it also shows the placeholder while loading.
     */
    private DisplayImageOptions getRoundedEappOptions() {
        if (roundedEappOptions == null) {
            roundedEappOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.eapp_default_2)
                    .showImageForEmptyUri(R.drawable.eapp_default_2)
                    .showImageOnFail(R.drawable.eapp_default_2)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(90))
                    .build();
        }
        return roundedEappOptions;
    }

    /**
     * EXACTLY_STRETCHED scales the decoded image to the target size exactly, enlarging it if it is
     * smaller. displayThumbnail pairs it with the badge size.
     */
    private DisplayImageOptions getThumbnailStretchedOptions() {
        if (thumbnailStretchedOptions == null) {
            thumbnailStretchedOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .showImageOnLoading(R.drawable.chat_item_thumbnail_default)
                    .showImageForEmptyUri(R.drawable.chat_item_thumbnail_default)
                    .showImageOnFail(R.drawable.chat_item_thumbnail_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return thumbnailStretchedOptions;
    }

    /**
     * Shows the banner default only for an empty URI or on failure. No loading placeholder is set.
     */
    private DisplayImageOptions getGroupBannerOptions() {
        if (groupBannerOptions == null) {
            groupBannerOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.group_app_chat_item_banner_default)
                    .showImageOnFail(R.drawable.group_app_chat_item_banner_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return groupBannerOptions;
    }

    /**
     * Memory caching is off, so each display decodes from the disk cache or the network, and these
     * thumbnails never take up the LRU memory budget.
     */
    private DisplayImageOptions getThumbnailNoMemoryOptions() {
        if (thumbnailNoMemoryOptions == null) {
            thumbnailNoMemoryOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.chat_item_thumbnail_default)
                    .showImageForEmptyUri(R.drawable.chat_item_thumbnail_default)
                    .showImageOnFail(R.drawable.chat_item_thumbnail_default)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return thumbnailNoMemoryOptions;
    }

    /**
     * A positive resId builds options with that placeholder on every call, without caching them,
     * so a later call with zero or a negative value gets icon_file_non.
     */
    private DisplayImageOptions getFileIconOptions(int resId) {
        if (resId <= 0) {
            if (fileIconOptions == null) {
                fileIconOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.icon_file_non)
                        .showImageForEmptyUri(R.drawable.icon_file_non)
                        .showImageOnFail(R.drawable.icon_file_non)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .displayer(new SimpleBitmapDisplayer())
                        .build();
            }
        } else {
            return new DisplayImageOptions.Builder()
                    .showImageOnLoading(resId)
                    .showImageForEmptyUri(resId)
                    .showImageOnFail(resId)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return fileIconOptions;
    }

    /**
     * Used by loadImageWithProgress. The full-size result goes to the listener and is not kept in
     * memory.
     */
    private DisplayImageOptions getChatImageNoMemoryOptions() {
        if (chatImageNoMemoryOptions == null) {
            chatImageNoMemoryOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.chat_item_image_default)
                    .showImageForEmptyUri(R.drawable.chat_item_image_default)
                    .showImageOnFail(R.drawable.chat_item_image_default)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return chatImageNoMemoryOptions;
    }

    private DisplayImageOptions getChatImageOptions() {
        if (chatImageOptions == null) {
            chatImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.chat_item_image_default)
                    .showImageForEmptyUri(R.drawable.chat_item_image_default)
                    .showImageOnFail(R.drawable.chat_item_image_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return chatImageOptions;
    }

    /**
     * Both caches are off, so every call with these options downloads the image again.
     */
    private DisplayImageOptions getChatImageNoCacheOptions() {
        if (chatImageNoCacheOptions == null) {
            chatImageNoCacheOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.chat_item_image_default)
                    .showImageForEmptyUri(R.drawable.chat_item_image_default)
                    .showImageOnFail(R.drawable.chat_item_image_default)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return chatImageNoCacheOptions;
    }

    /**
     * The corporate logo placeholder, drawn with rounded corners of radius 90.
     */
    private DisplayImageOptions getCorpLogoRoundedOptions() {
        if (corpLogoRoundedOptions == null) {
            corpLogoRoundedOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_corp_logo)
                    .showImageForEmptyUri(R.drawable.default_corp_logo)
                    .showImageOnFail(R.drawable.default_corp_logo)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(90))
                    .build();
        }
        return corpLogoRoundedOptions;
    }

    /**
     * No displayer is set, so the builder's default applies. loadBitmapSync uses these options.
     */
    private DisplayImageOptions getCorpLogoOptions() {
        if (corpLogoOptions == null) {
            corpLogoOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_corp_logo)
                    .showImageForEmptyUri(R.drawable.default_corp_logo)
                    .showImageOnFail(R.drawable.default_corp_logo)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }
        return corpLogoOptions;
    }

    /**
     * No placeholders are set, so an empty or failed URI leaves the view without a substitute
     * image.
     */
    private DisplayImageOptions getPlainOptions() {
        if (plainOptions == null) {
            plainOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return plainOptions;
    }

    private DisplayImageOptions getMedalsOptions() {
        if (medalsOptions == null) {
            medalsOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.medals_default)
                    .showImageForEmptyUri(R.drawable.medals_default)
                    .showImageOnFail(R.drawable.medals_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return medalsOptions;
    }

    /**
     * Builds eappOptions only when the field is empty. Otherwise it returns whatever
     * getEappOptions stored last.
     */
    private DisplayImageOptions getEappDefaultOptions() {
        if (eappOptions == null) {
            eappOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.eapp_default)
                    .showImageForEmptyUri(R.drawable.eapp_default)
                    .showImageOnFail(R.drawable.eapp_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
        }
        return eappOptions;
    }

    /**
     * Built once at the default bitmap size.
     */
    private ImageSize getSmallSize() {
        if (smallSize == null) {
            smallSize = new ImageSize(ImageLoader2.getInstance().getDefaultBitmapSize(),
                    ImageLoader2.getInstance().getDefaultBitmapSize());
        }
        return smallSize;
    }

    /**
     * Square at the base size. Used for chat thumbnails, file icons, rounded corporate logos and
     * synchronous bitmap loads.
     */
    private ImageSize getMediumSize() {
        if (mediumSize == null) {
            mediumSize = new ImageSize(ImageLoader2.getInstance().getBaseSize(),
                    ImageLoader2.getInstance().getBaseSize());
        }
        return mediumSize;
    }

    /**
     * 1024x1024 matches the memory cache's size cap set in the constructor, so full chat images
     * are never decoded larger than what memory can store.
     */
    private ImageSize getLargeSize() {
        if (largeSize == null) {
            largeSize = new ImageSize(1024, 1024);
        }
        return largeSize;
    }

    /**
     * Built once at the badge size, kept apart from smallSize.
     */
    private ImageSize getAvatarSize() {
        if (avatarSize == null) {
            avatarSize = new ImageSize(ImageLoader2.getInstance().badgeSize,
                    ImageLoader2.getInstance().badgeSize);
        }
        return avatarSize;
    }

    /**
     * Passes no target size, so the library takes the decode size from the view.
     */
    public void displayMedals(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getMedalsOptions());
        }
    }

    public void displayPlain(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getPlainOptions());
        }
    }

    /**
     * Decoded at the default bitmap size. ImageViewAware holds the view by weak reference, so a
     * pending load does not keep the view alive.
     */
    public void displayHeadiconOnline(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getHeadiconOnlineOptions(),
                    getSmallSize(), null, null);
        }
    }

    /**
     * Accepts a null view and then does nothing, so callers may pass a view that is not inflated
     * yet.
     */
    public void displayHeadiconPublic(@Nullable String uri, @Nullable ImageView imageView) {
        if (imageLoader != null && imageView != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getHeadiconPublicOptions(),
                    getSmallSize(), null, null);
        }
    }

    /**
     * resId 0 selects the shared eapp options, with placeholders as described at getEappOptions.
     */
    public void displayEapp(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getEappOptions(0),
                    getSmallSize(), null, null);
        }
    }

    /**
     * Uses the shared eapp options, so the fallback image is eapp_default. Decodes at a fixed
     * 36x36.
     */
    public void displaySmallIcon(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getEappOptions(0),
                    new ImageSize(36, 36), null, null);
        }
    }

    /**
     * resId 0 falls back to the cached or default eapp options. Any other value is used for this
     * call only.
     */
    public void displayEappWithResId(@Nullable String uri, @NonNull ImageView imageView, int resId) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getEappOptions(resId),
                    getSmallSize(), null, null);
        }
    }

    /**
     * Uses the eapp_default_2 options, which have no loading placeholder, decoded at the small
     * size.
     */
    public void displayEappDefault2(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getEappDefault2Options(0),
                    getSmallSize(), null, null);
        }
    }

    /**
     * Rounded eapp icon, decoded at the small size.
     */
    public void displayRoundedEapp(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getRoundedEappOptions(),
                    getSmallSize(), null, null);
        }
    }

    /**
     * Medium size without memory caching, so scrolling a long chat does not fill the memory cache
     * with thumbnails.
     */
    public void displayChatThumbnail(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getThumbnailNoMemoryOptions(),
                    getMediumSize(), null, null);
        }
    }

    /**
     * The placeholder is chosen as described at getFileIconOptions.
     */
    public void displayFileIcon(@Nullable String uri, @NonNull ImageView imageView, int resId) {
        // Medium size. resId picks the placeholder as described at getFileIconOptions.
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getFileIconOptions(resId), getMediumSize(), null, null);
        }
    }

    /**
     * Rounded corporate logo at the medium size.
     */
    public void displayCorpLogoRounded(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getCorpLogoRoundedOptions(),
                    getMediumSize(), null, null);
        }
    }


    /**
     * Decodes at the badge size.
     */
    public void displayEappDefault(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getEappDefaultOptions(),
                    getAvatarSize(), null, null);
        }
    }

    /**
     * Decoded at the badge size, with the banner default for empty or failed URIs.
     */
    public void displayGroupBanner(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getGroupBannerOptions(),
                    getAvatarSize(), null, null);
        }
    }

    /**
     * Stretched to exactly the badge size, with the thumbnail default as the placeholder.
     */
    public void displayThumbnail(@Nullable String uri, @NonNull ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getThumbnailStretchedOptions(),
                    getAvatarSize(), null, null);
        }
    }

    /**
     * The only display method that forwards listeners, so callers can show download progress for
     * full chat images. These are decoded at up to 1024x1024 and cached in memory.
     */
    public void displayChatImage(@Nullable String uri, @NonNull ImageView imageView,
                                 @Nullable ImageLoadingListener listener,
                                 @Nullable ImageLoadingProgressListener progressListener) {

        if (imageLoader != null) {
            imageLoader.displayImage(uri, new ImageViewAware(imageView), getChatImageOptions(),
                    getLargeSize(), listener, progressListener);
        }
    }

    /**
     * Loads with no view: the bitmap reaches the caller only through the listener, at up to
     * 1024x1024, kept on disk but not in memory.
     */
    public void loadImageWithProgress(@Nullable String uri,
                                      @Nullable ImageLoadingListener listener,
                                      @Nullable ImageLoadingProgressListener progressListener) {

        if (imageLoader != null) {
            imageLoader.loadImage(uri, getLargeSize(), getChatImageNoMemoryOptions(), listener, progressListener);
        }
    }

    /**
     * Skips both caches, so each call fetches fresh bytes from the network.
     */
    public void loadChatImageNoCache(@Nullable String uri,
                                      @Nullable ImageLoadingListener listener,
                                      @Nullable ImageLoadingProgressListener progressListener) {

        if (imageLoader != null) {
            imageLoader.loadImage(uri, getLargeSize(), getChatImageNoCacheOptions(), listener, progressListener);
        }
    }

    /**
     * Looks up the file the disk cache keeps for this uri. It returns null when the manager has no
     * loader.
     */
    public File getDiskCachedFile(@Nullable String uri) {
        return imageLoader != null ? imageLoader.getDiskCache().get(uri) : null;
    }

    /**
     * Blocks the calling thread until the image is loaded and decoded at the medium size, using
     * the corporate logo options.
     */
    public Bitmap loadBitmapSync(@NonNull String url) {
        return imageLoader.loadImageSync(url, getMediumSize(), getCorpLogoOptions());
    }

    @Nullable
    Bitmap loadHeadiconBitmapSync(@NonNull String url) {
        return imageLoader.loadImageSync(url, getSmallSize(), getHeadiconPublicOptions());
    }

    /**
     * Uses the loader's default options, which the constructor set to
     * DisplayImageOptions.createSimple(), and passes no target size.
     */
    public void loadImage(String uri, @Nullable ImageLoadingListener listener) {
        if (imageLoader != null) {
            imageLoader.loadImage(uri, listener);
        }
    }

    /**
     * On first use this builds the manager from the application context under a class lock. If the
     * constructor throws, the error is logged and null is returned, and a later call tries again.
     */
    public static ImageLoaderManager getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderManager.class) {
                if (instance == null) {
                    try {
                        instance = new ImageLoaderManager(HiApplication.context);
                    } catch (IOException e) {
                        // Only the message is logged. Callers receive null, not an exception.
                        LogUtil.e("HttpImageLoader", "Initializing failed. eg:No space left on device.");
                    }
                }
            }
        }
        return instance;
    }

}
