/*
 * Manages the splash-screen ad for the current account as a lazily created singleton.
 * refreshSplashScreen clears an expired entry, then schedules a throttled request on a worker
 * thread. When the first returned item's updatetime differs from the stored one, its resource is
 * downloaded and checked against its md5, and the entity is then persisted in user preferences.
 * shouldShowSplash decides at launch whether the stored file may be shown, and saveShowTime
 * records each showing. The splashEntity field caches the persisted entry and is written from
 * network callbacks and pool tasks as well as read by callers.
 */
package com.baidu.hi.eapp.logic;

import android.annotation.SuppressLint;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.entity.SplashConfEntity;
import com.baidu.hi.http.DownloadCallback;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.j.lowreq.LowReqConfig;
import com.baidu.hi.j.lowreq.LowReqManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdLogic {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AdLogic instance = null;

    private SplashConfEntity splashEntity;
    private final static String splashKey = Constant.SPLASH_CONF_URL;

    /**
     * The first call also registers the splash URL with LowReqManager, so that config exists
     * before any request goes through fetchSplashScreenInfo.
     */
    public static AdLogic getInstance() {
        if(instance == null){
            synchronized(AdLogic.class){
                if (instance == null) {
                    // 开屏配置走低频请求
                    LowReqConfig.Builder builder = new LowReqConfig.Builder(3, splashKey);
                    // Registers 0 as a success code for this key, matching the case 0 handled in
                    // the response parser below.
                    builder.addSuccessCode(0);
                    LowReqConfig config = builder.build();
                    LowReqManager.getInstance().addConfig(config);
                    instance = new AdLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Expiry cleanup runs before the corp check, so a user outside any corp still has an expired
     * splash removed.
     */
    public void refreshSplashScreen(final boolean immediate) {
        if (isSplashExpired()) {
            removeExpiredSplash();
        }
        if (!CorpLogic.getInstance().hasCurrentCorp()) {
            LogUtil.w("AdLogic", "getSplashScreenInfo must corp member.");
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                fetchSplashScreenInfo(immediate);
            }
        };
        // A non-immediate refresh waits 20 seconds on the pool; an immediate one is queued with
        // zero delay.
        long delay = immediate ? 0 : 20 * 1000;
        ThreadPoolManager.getInstance().addDelayTask(task, delay);
    }

    void fetchSplashScreenInfo(final boolean immediate) {
        Map<String, String> map = new HashMap<>();
        int type = CommonUtils.getMainChatPlaceholderCritical(HiApplication.context);
        map.put("client_type_ext", String.valueOf(type));
        // immediate is passed on to LowReqManager together with the key registered in getInstance.
        LowReqManager.getInstance().request(immediate,
                splashKey, map, null, new HttpCallback() {

                    @Override
                    public void receive(String data) {
                        LogUtil.I("AdLogic", "response:" + data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // A missing or non-integer code throws here and is caught below, so
                            // the response is only logged.
                            int code = (int) jsonObject.get("code");
                            switch (code) {
                                case 0: {
                                    JSONArray items = jsonObject.optJSONArray("items");
                                    // A missing items array leaves the stored splash untouched,
                                    // while an empty array removes it.
                                    if (items == null) {
                                        LogUtil.I("AdLogic", "entities null");
                                    } else {
                                        if (items.length() == 0) {
                                            removeExpiredSplash();
                                            LogUtil.I("AdLogic", "entities size = 0");
                                        } else {
                                            List<SplashConfEntity> list = new ArrayList<>();
                                            // Every item is parsed, but only the first entry of
                                            // the list is downloaded or stored.
                                            for (int i = 0; i < items.length(); ++i) {
                                                SplashConfEntity entity = new SplashConfEntity();
                                                JSONObject item = items.optJSONObject(i);
                                                entity.starttime = item.optLong("starttime");
                                                entity.endtime = item.optLong("endtime");
                                                entity.updatetime = item.optLong("updatetime");
                                                entity.desc = item.optString("desc");
                                                entity.pageurl = item.optString("pageurl");
                                                entity.type = item.optInt("type");
                                                entity.resourceurl = item.optString("resourceurl");
                                                entity.suffix = item.optString("suffix");
                                                entity.preview = item.optInt("preview");
                                                entity.linkurl = item.optString("linkurl");
                                                entity.md5 = item.optString("md5");
                                                JSONObject category = item.optJSONObject("category");
                                                if (category != null) {
                                                    int skip = category.optInt("skip");
                                                    int duration = category.optInt("duration");
                                                    int trigger = category.optInt("trigger");
                                                    // Without a category object the entity keeps
                                                    // whatever category its constructor set.
                                                    entity.category = SplashConfEntity.createCategory(skip, duration, trigger);
                                                }
                                                list.add(entity);
                                            }
                                            final SplashConfEntity entity = list.get(0);
                                            long updatetime = getUpdateTime();
                                            // Download happens only when updatetime differs from
                                            // the stored one. With nothing stored, getUpdateTime
                                            // returns 0, so any nonzero updatetime triggers a
                                            // download, while an equal value skips it.
                                            if (entity.updatetime != updatetime) {
                                                if (entity.isBigFile() && !NetworkUtil.isWifiConnected()) {
                                                    LogUtil.w("AdLogic", "getSplashScreenInfo need wifi");
                                                    // Leaves the switch without downloading, so a large
                                                    // resource waits for a later refresh on Wi-Fi.
                                                    break;
                                                }
                                                // The target path depends only on the account and
                                                // the suffix, so a new resource with the same suffix
                                                // overwrites the old file in place.
                                                String resourcePath = getResourcePath(entity.getResourceSuffix());
                                                final File file = new File(resourcePath);
                                                HttpClientManager.getInstance().downloadFile(entity.resourceurl,
                                                        file.getParent(), file.getName(), new DownloadCallback() {
                                                            @Override
                                                            public void onStart() {
                                                            }

                                                            @Override
                                                            public void onProgress(long count, long current) {
                                                            }

                                                            @Override
                                                            public void receive(String data) {
                                                                try {
                                                                    // On an md5 mismatch nothing is saved, so the
                                                                    // previous entity, if any, stays in effect.
                                                                    boolean rightFile = MobileUtil.checkFileMd5(entity.md5, file);
                                                                    LogUtil.I("AdLogic", "md5:" + rightFile + ", " + entity.toString());
                                                                    if (rightFile) {
                                                                        entity.downloadTime = ServerTimeLogic.getInstance().getServerTime();
                                                                        entity.filepath = file.getAbsolutePath();
                                                                        // Audio detection runs on the finished file before
                                                                        // saving, so the flag matches what was downloaded.
                                                                        entity.containsAudio = hasAudioTrack(entity.filepath);
                                                                        // Preferences are written before the field, so a
                                                                        // reader that sees the new field also finds it
                                                                        // persisted.
                                                                        PreferenceUtil.saveUserJson("ad_logic_entity", entity);
                                                                        splashEntity = entity;
                                                                    }
                                                                } catch (Exception e) {
                                                                    LogUtil.E("AdLogic", "md5 check error size:" + file.length(), e);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFinish() {
                                                            }

                                                            @Override
                                                            public void fail(int code, String url) {
                                                                LogUtil.E("AdLogic", "download resource error: " + entity.resourceurl);
                                                            }
                                                        });
                                            } else {
                                                LogUtil.I("AdLogic", "resource not update");
                                            }
                                        }
                                    }
                                    break;

                                }
                                // These listed codes, like any unknown code, are only logged; none
                                // of them changes the stored splash.
                                case 20000:
                                case 20001:
                                case 20002:
                                case 20010:
                                case 20050:
                                    LogUtil.E("AdLogic", "error code:" + code);
                                    break;
                                default:
                                    LogUtil.E("AdLogic", " default code:" + code);
                            }
                        } catch (Exception exception) {
                            LogUtil.E("AdLogic", "JSONException", exception);
                        }
                    }

                    @Override
                    public void fail(int code, String url) {
                        LogUtil.E("AdLogic", "getSplashScreenInfo code:" + code + ", url:" + url);
                    }
                }

        );
    }

    /**
     * One file name per account id under the app's data directory, without an extension.
     * getResourcePath adds the extension.
     */
    private String getPath() {
        StringBuilder path = new StringBuilder();
        path.append("/data/data/com.baidu.hi.duenergy/").append("logo/splash_")
                .append(AccountUtil.getInstance().getImidString());
        return path.toString();
    }

    /**
     * Runs on a worker thread. Preferences and the field are cleared before the file is deleted,
     * so a failed delete still leaves no entity to show. This method does not check expiry itself.
     */
    void removeExpiredSplash() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    SplashConfEntity entity = getSplashEntity();
                    if (entity != null) {
                        PreferenceUtil.clearUserJson("ad_logic_entity");
                        splashEntity = null;
                        if (!TextUtils.isEmpty(entity.filepath)) {
                            File file = new File(entity.filepath);
                            FileUtils.forceDelete(file);
                        }
                        LogUtil.I("AdLogic", "remove file finish");
                    }
                } catch (IOException e) {
                    LogUtil.E("AdLogic", "remove file", e);
                }
            }
        });
    }

    /**
     * Checks run cheapest first: corp membership, a stored entity with a path, and the file on
     * disk. A preview entity skips the time checks. Otherwise it must pass both the show window
     * and the trigger check.
     */
    public boolean shouldShowSplash() {
        if (!CorpLogic.getInstance().hasCurrentCorp()) {
            return false;
        }
        SplashConfEntity entity = getSplashEntity();
        if (entity == null || TextUtils.isEmpty(entity.filepath)) {
            return false;
        }
        File file = new File(entity.filepath);
        if (!file.exists()) {
            return false;
        }
        if (entity.isPreviewNow()) {
            return true;
        }
        // isShowTime takes seconds while isTrigger below takes milliseconds. For example, a server
        // time of 5,000,000 ms is passed as 5,000 here.
        long time = ServerTimeLogic.getInstance().getServerTime() / 1000;
        if (!entity.isShowTime(time)) {
            return false;
        }
        if (!entity.isTrigger(ServerTimeLogic.getInstance().getServerTime())) {
            return false;
        }
        return true;
    }

    /**
     * showAt is stored in milliseconds of server time and written back to preferences along with
     * the cached entity.
     */
    public void saveShowTime() {
        SplashConfEntity entity = getSplashEntity();
        if (entity != null) {
            entity.showAt = ServerTimeLogic.getInstance().getServerTime();
            PreferenceUtil.saveUserJson("ad_logic_entity", entity);
        } else {
            LogUtil.E("AdLogic", "save show at error");
        }
    }

    /**
     * Loaded lazily once, and the field is returned as is afterwards. The save and clear calls in
     * this class also update the field. The audio flag is recomputed from the file on load
     * rather than taken from storage. Any load error is logged and leaves null.
     */
    @Nullable
    public SplashConfEntity getSplashEntity() {
        if (splashEntity != null) {
            return splashEntity;
        }
        try {
            splashEntity = PreferenceUtil.getUserJson("ad_logic_entity", SplashConfEntity.class);
            if (splashEntity != null) {
                splashEntity.containsAudio = hasAudioTrack(splashEntity.filepath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.E("AdLogic", "getEntity:", e);
        }
        return splashEntity;
    }

    /**
     * For example, a suffix of "mp4" gives getPath() followed by ".mp4".
     */
    String getResourcePath(String suffix) {
        StringBuilder path = new StringBuilder(getPath()).append(".").append(suffix);
        return path.toString();
    }

    /**
     * No stored entity counts as not expired, so refreshSplashScreen skips its cleanup step.
     */
    private boolean isSplashExpired() {
        SplashConfEntity entity = getSplashEntity();
        if (entity == null) {
            return false;
        }
        long time = ServerTimeLogic.getInstance().getServerTime() / 1000;
        return entity.isTimeOver(time);
    }

    /**
     * Returns 0 when nothing is stored, which fetchSplashScreenInfo treats as "different" from any
     * nonzero server value.
     */
    long getUpdateTime() {
        SplashConfEntity entity = getSplashEntity();
        if (entity == null) {
            return 0;
        }
        return entity.updatetime;
    }
    @SuppressLint("NewApi")
    boolean hasAudioTrack(String videoPath) {
        if (videoPath == null || videoPath.length() == 0) {
            return false;
        }
        boolean isAudio = false;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                String format = mediaFormat.getString("mime");
                if (format.startsWith("audio/")) {
                    isAudio = true;
                }
            }
            return isAudio;
        } catch (Exception e) {
            return false;
        } finally {
            extractor.release();
        }
    }
}
