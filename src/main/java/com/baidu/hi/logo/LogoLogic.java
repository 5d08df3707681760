/*
 * Keeps the current list of server-provided logos, persists it through LogoDbUtil and caches each
 * logo image on local storage. parseLogoXml turns a logos XML document into LogoInfo entries
 * filtered by expiry, file type and size. updateLogos stores that list in memory and in the table,
 * then schedules a delayed pass that calls cacheLogo for each entry. cacheLogo reconciles the
 * stored record with a file in Constant.LOGO_DIR named after the url's MD5 hex, and starts a
 * download when that file is missing or its MD5 differs. logoList is guarded by listLock, and the
 * pending refresh is swapped under the instance monitor.
 */
package com.baidu.hi.logo;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.baidu.hi.activities.Logo;
import com.baidu.hi.common.Constant;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.FileUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * logo的相关逻辑类
 */
public class LogoLogic {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile LogoLogic instance;

    private LogoLogic() {
    }

    /**
     * Kept so a newer schedule can cancel the pending refresh.
     */
    private ScheduledFuture refreshFuture;
    /**
     * In this class it is replaced and iterated only while holding listLock.
     */
    List<LogoInfo> logoList;

    final Object listLock = new Object();


    public static LogoLogic getInstance() {
        if (instance == null) {
            synchronized (LogoLogic.class) {
                if (instance == null) {
                    instance = new LogoLogic();
                }
            }
        }
        return instance;
    }

    /**
     * The list swap, table clear and reinsert happen together under listLock, so the refresh task
     * never walks a list whose rows are half written; scheduling happens after the lock is
     * released.
     */
    public void updateLogos(List<LogoInfo> logoList) {
        synchronized (listLock) {
            this.logoList = logoList;
            clearLogoDb();
            saveLogos(this.logoList);
        }
        scheduleRefresh();
    }

    /**
     * cancel(false) drops a refresh that has not started yet but lets a running one finish, so
     * several updates within the 15-second delay lead to one pass over the latest list.
     */
    private synchronized void scheduleRefresh() {
        if (refreshFuture != null) {
            refreshFuture.cancel(false);
        }
        refreshFuture = ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                // The lock is held across every cacheLogo call, so a concurrent updateLogos waits
                // for the whole pass of lookups and database writes; downloads finish later
                // through the image loader callback.
                synchronized (listLock) {
                    if ((logoList != null) && (logoList.size() > 0)) {
                        for (LogoInfo logo : logoList) {
                            cacheLogo(logo.getFromTime(),
                                    logo.getToTime(),
                                    (logo.getUrl() == null) ? "" : logo.getUrl(),
                                    logo.getMd5(),
                                    logo.getFileSize());
                        }
                    }
                }
            }
        }, 15 * 1000L);
    }

    private void clearLogoDb() {
        LogoDbUtil.getInstance().clearAll();
    }

    private void insertLogo(LogoInfo logo) {
        LogoDbUtil.getInstance().insertLogo(logo);
    }

    private void saveLogos(List<LogoInfo> logoList) {
        LogoDbUtil.getInstance().insertLogos(logoList);
    }

    void updateLogo(LogoInfo logo) {
        LogoDbUtil.getInstance().replaceLogo(logo);
    }

    LogoInfo findLogoByUrl(String url) {
        return LogoDbUtil.getInstance().findByUrl(url);
    }

    /**
     * An empty url is ignored; the local file is LOGO_DIR plus the url's MD5 hex plus ".png".
     */
    void cacheLogo(final long fromTime, final long toTime, final String url, final String md5, long fileSize) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String md5Path = StringUtil.md5Hex(url);
        final String logoFile = Constant.LOGO_DIR + md5Path + ".png";

        // Three cases: a record exists and the file's MD5 matches ignoring case, so the record is
        // refreshed and no download starts; a record exists but the file is missing, its MD5
        // differs or either MD5 is null, so the record is refreshed and a download follows; no
        // record exists, so one is inserted and a download follows.
        LogoInfo logo = findLogoByUrl(url);
        if (logo != null) {
            boolean needUpdate = false;
            if (new File(logoFile).exists()) {
                String fileMd5 = FileUtil.getFileMd5(logoFile);
                if (!((md5 != null) && (fileMd5 != null) &&
                        md5.toLowerCase(Locale.getDefault())
                                .equals(fileMd5.toLowerCase(Locale.getDefault())))) {
                    needUpdate = true;
                }
            } else {
                needUpdate = true;
            }
            // Both branches write the same fields; only this one returns, skipping the download.
            if (!needUpdate) {
                logo.setFromTime(fromTime);
                logo.setToTime(toTime);
                logo.setUrl(url);
                logo.setMd5(md5);
                logo.setAddTime(ServerTimeLogic.getInstance().getServerTime());
                logo.setFileSize(fileSize);
                updateLogo(logo);
                return;
            }
            logo.setFromTime(fromTime);
            logo.setToTime(toTime);
            logo.setUrl(url);
            logo.setMd5(md5);
            logo.setFileSize(fileSize);
            logo.setAddTime(ServerTimeLogic.getInstance().getServerTime());
            updateLogo(logo);
        } else {
            logo = new LogoInfo();
            logo.setFromTime(fromTime);
            logo.setToTime(toTime);
            logo.setUrl(url);
            logo.setMd5(md5);
            logo.setAddTime(ServerTimeLogic.getInstance().getServerTime());
            logo.setFileSize(fileSize);
            insertLogo(logo);
        }

        // Creates the directory when absent; a failed mkdirs is logged and the method goes on.
        File file = new File(logoFile);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                LogUtil.e("LogoLogic", "");
            }
        }

        if (file.getParentFile() == null) {
            LogUtil.e("LogoLogic", "getParentFile return null");
        } else {
            long usableSpace = file.getParentFile().getUsableSpace();
            // Requires strictly more usable bytes than the expected size, e.g. 500000 bytes free
            // with fileSize 500000 skips the download.
            if (usableSpace > fileSize) {
                ImageLoaderManager.getInstance().loadImageWithProgress(url, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The decoded bitmap is not used here, so it is recycled at once to free
                        // its memory.
                        if (loadedImage != null) {
                            loadedImage.recycle();
                        }

                        // Callbacks for other urls are ignored. The record is re-read and
                        // rewritten only when the file exists and its MD5 equals the expected one;
                        // otherwise nothing is written. fileSize is not set here, so the stored
                        // value stays.
                        if (url.equals(imageUri)) {
                            LogoInfo logo = findLogoByUrl(url);
                            if (logo != null) {
                                boolean needUpdate = false;
                                String md5Path = StringUtil.md5Hex(url);
                                String logoFile = Constant.LOGO_DIR + md5Path + ".png";
                                if (new File(logoFile).exists()) {
                                    String fileMd5 = FileUtil.getFileMd5(logoFile);
                                    if ((md5 != null) && (fileMd5 != null) &&
                                            md5.toLowerCase(Locale.getDefault())
                                                    .equals(fileMd5.toLowerCase(Locale.getDefault()))) {
                                        needUpdate = true;
                                    }
                                } else {
                                    needUpdate = false;
                                }
                                if (!needUpdate) {
                                    return;
                                }
                                logo.setFromTime(fromTime);
                                logo.setToTime(toTime);
                                logo.setUrl(url);
                                logo.setMd5(md5);
                                logo.setAddTime(ServerTimeLogic.getInstance().getServerTime());
                                updateLogo(logo);
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, null);
            }
        }
    }

    /**
     * 解析logo xml
     */
    public List<LogoInfo> parseLogoXml(String content) {
        // On an XmlPullParserException or IOException the error is logged and whatever was
        // collected so far is returned; null is returned when no logos element was seen. A null
        // content throws at trim(), and a non-numeric from_time, to_time or file_size throws
        // NumberFormatException out of this method.
        List<LogoInfo> logos = null;
        XmlPullParser pullParser = Xml.newPullParser();
        int dpi = getInstance().getDpiSize();

        StringReader stringReader =  new StringReader(content.trim());
        try {
            pullParser.setInput(stringReader);
            int event = pullParser.getEventType();
            LogoInfo logo = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("logos".equals(pullParser.getName())) {
                            logos = new ArrayList<LogoInfo>();
                        }
                        // Each logo element starts a new candidate, dropped when to_time is before
                        // server time or file_type is not jpg in any letter case; the url is built
                        // either way. Example: size 720, url_part "a/b" and file_type "JPG" give
                        // "a/b_720.JPG".
                        if ("logo".equals(pullParser.getName())) {
                            logo = new LogoInfo();
                            String fromTimeStr = pullParser.getAttributeValue(null, "from_time");
                            if (!TextUtils.isEmpty(fromTimeStr)) {
                                logo.setFromTime(Long.parseLong(fromTimeStr));
                            }
                            String toTimeStr = pullParser.getAttributeValue(null, "to_time");
                            if (!TextUtils.isEmpty(toTimeStr)) {
                                logo.setToTime(Long.parseLong(toTimeStr));
                            }
                            if (logo.getToTime() < ServerTimeLogic.getInstance().getServerTime()) {
                                logo = null;
                            }

                            String fileTypeStr = pullParser.getAttributeValue(null, "file_type");
                            if (TextUtils.isEmpty(fileTypeStr) ||
                                    !"jpg".equals(fileTypeStr.toLowerCase(Locale.getDefault()))) {
                                logo = null;
                            }

                            String url = "";
                            String urlPart = pullParser.getAttributeValue(null, "url_part");
                            if (!TextUtils.isEmpty(urlPart)) {
                                url = url + urlPart;
                            }
                            url = url + "_" + dpi;
                            if (!TextUtils.isEmpty(fileTypeStr)) {
                                url = url + "." + fileTypeStr;
                            }
                            if (logo != null) {
                                logo.setUrl(url);
                            }
                        }
                        // Only the child tag named for the current size, such as logo_720,
                        // supplies md5 and file_size and adds the entry; a logo without that child
                        // is never added.
                        if (("logo_" + dpi).equals(pullParser.getName()) && (logo != null)) {
                            logo.setMd5(pullParser.getAttributeValue(null, "md5"));
                            String fileSizeStr = pullParser.getAttributeValue(null, "file_size");
                            if (TextUtils.isEmpty(fileSizeStr)) {
                                // The fallback equals the limit below and passes it, since only
                                // larger sizes are rejected.
                                fileSizeStr = "1048567"; // 缺省时取大小上限
                            }

                            long fileSize = Long.parseLong(fileSizeStr);
                            logo.setFileSize(fileSize);
                            if (fileSize > 1048567) {
                                logo = null;
                            }
                            if ((logo != null) && (logos != null)) {
                                logos.add(logo);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.CDSECT:
                        break;
                    default:
                        break;
                }
                event = pullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("LogoLogic", "", e);
        }finally {
            IoUtils.closeQuietly(stringReader);
        }
        return logos;
    }

    /**
     * 根据dpi获取对应的logo尺寸
     */
    private int getDpiSize() {
        // Up to 240 gives 480, up to 320 gives 720, anything higher gives 1080.
        return Logo.DPI <= 240 ? 480 :
                Logo.DPI <= 320 ? 720 : Logo.DPI <= 480 ? 1080 : 1080;
    }
}
