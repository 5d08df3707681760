/*
 * Keeps a stored tutorial configuration of guide points in step with a server endpoint, and turns
 * the eligible points into showcase targets for TargetManager. getInstance creates the singleton
 * once, registers it as the TargetManager callback, and registers a LowReqConfig for the endpoint.
 * syncIfCorpMember loads the stored config, which also rebuilds the view hooks and targets, and
 * then requests the server list. A reply with code 200 is merged with the stored copy, saved and
 * loaded again. TargetManager reports shown counts through onTargetChanged, which updates the
 * in-memory config and saves it on a worker thread, locking on the instance.
 */
package com.baidu.hi.eapp.logic;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.FontAndLanguageSettings;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GlobalSearchActivity;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.HistoryMessageSettings;
import com.baidu.hi.activities.MsgNotificationSettings;
import com.baidu.hi.activities.SecurityAndPrivacy;
import com.baidu.hi.activities.Setting;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.common.Constant;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.j.lowreq.LowReqConfig;
import com.baidu.hi.j.lowreq.LowReqManager;
import com.baidu.hi.tutorial.TutorialConfig;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.PreferenceStorageUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.showcase.target.DialogTarget;
import com.baidu.hi.widget.showcase.target.OverlayTarget;
import com.baidu.hi.widget.showcase.target.ShowcaseTarget;
import com.baidu.hi.widget.showcase.target.TargetConfig;
import com.baidu.hi.widget.showcase.target.TargetManager;
import com.baidu.hi.widget.showcase.target.TipsTarget;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton callback for TargetManager: it resolves image keys to cached files and persists how
 * often each target was shown.
 */
public class TutorialLogic implements TargetManager.Callback {

    /**
     * Used both when registering the LowReqConfig in getInstance and as the request URL in
     * requestConfigFromServer.
     */
    private static final String URL = Constant.tutorialDataUrl + "/api/burypoint/list?";

    /**
     * In-memory config that targets are built from. It is null until syncIfCorpMember loads it,
     * and it stays null whenever nothing is stored, because loadConfig can return null.
     */
    @Nullable
    TutorialConfig config;

    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile TutorialLogic instance = null;

    public static TutorialLogic getInstance() {
        // The outer check avoids locking once the instance exists. The inner check, made under the
        // class lock, stops two threads that both saw null from each creating an instance, so the
        // listener and request config are set up only once.
        if (instance == null) {
            synchronized (TutorialLogic.class) {
                if (instance == null) {
                    instance = new TutorialLogic();
                    TargetManager.getInstance().setListener(instance);
                    // Registers the endpoint with LowReqManager, passing 200 and 304 to
                    // addSuccessCode.
                    LowReqConfig.Builder builder = new LowReqConfig.Builder(3,
                            URL);
                    builder.addSuccessCode(200);
                    builder.addSuccessCode(304);
                    LowReqConfig lowReqConfig = builder.build();
                    LowReqManager.getInstance().addConfig(lowReqConfig);
                }
            }
        }
        return instance;
    }

    /**
     * Maps an image key to the absolute path of its disk-cached copy in ImageLoaderManager.
     * Returns null when no file is cached or the file no longer exists; prefetchImage is what
     * fills that cache for overlay pictures.
     */
    @Override
    public String resolveString(String resId) {
        File file = ImageLoaderManager.getInstance().getDiskCachedFile(resId);
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Records the target's count under its key and then saves the whole config on a
     * ThreadPoolManager worker. When config is null, the count is dropped. The update and the save
     * both hold the instance lock, so a save never overlaps the swap in the 200 handler. The
     * worker checks config again because a reload in between may have set it to null.
     */
    @Override
    public void onTargetChanged(ShowcaseTarget target) {
        synchronized (this) {
            if (config != null) {
                config.setCurrentCount(target.getKey(), target.getCount());
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (TutorialLogic.this) {
                            if (config != null) {
                                PreferenceStorageUtil.saveTutorial(config);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only users with a current corp are synced; everyone else gets a warning and nothing more.
     */
    public void syncIfCorpMember() {
        if (!CorpLogic.getInstance().hasCurrentCorp()) {
            LogUtil.w("TutorialLogic", "Tutorial only support the corp member.");
            return;
        }
        // The stored config is loaded only on the first call. Later calls keep the in-memory
        // config and only ask the server again.
        if (config == null) {
            config = loadConfig();
        }
        requestConfigFromServer();
    }

    private void requestConfigFromServer() {
        // The request carries the platform and the client version name. The local timestamp is
        // added only once a config is in memory, so the first sync after a fresh start sends no
        // timestamp.
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "android");
        params.put("client_ver", String.valueOf(ApplicationInfoUtil.getVersionName(HiApplication.context)));
        if (config != null) {
            params.put("timestamp", String.valueOf(config.getTimestamp()));
        }
        LowReqManager.getInstance().request(false, URL, params, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                LogUtil.d("TutorialLogic", "response:" + response);
                // Null or empty responses are ignored. The branch is chosen by the "code" field of
                // the JSON body, not by the HTTP status; a missing field reads as 0 and falls to
                // default.
                if (response != null && response.length() > 0) {
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        int resCode = mainJson.optInt("code", 0);
                        switch (resCode) {
                            case 200:
                                // This local config hides the field, which is why the field is
                                // reached below as TutorialLogic.this.config.
                                TutorialConfig config = TutorialConfig.parse(response);
                                if (config != null) {
                                    synchronized (TutorialLogic.this) {
                                        // The steps run in this order for a reason. The in-memory
                                        // config may hold counts from onTargetChanged whose async
                                        // save has not run yet, so it is saved first and
                                        // loadTutorial then reads those counts. The merged result
                                        // is saved, and loadConfig reads it back, which also
                                        // rebuilds the hooks and targets.
                                        if (TutorialLogic.this.config != null) {
                                            PreferenceStorageUtil.saveTutorial(TutorialLogic.this.config);
                                        }
                                        TutorialConfig localConfig = PreferenceStorageUtil.loadTutorial();
                                        TutorialConfig mergeConfig = mergeConfig(config, localConfig);
                                        PreferenceStorageUtil.saveTutorial(mergeConfig);
                                        TutorialLogic.this.config = loadConfig();
                                    }
                                }
                                break;
                            // With 304, both the stored and the in-memory config stay as they are.
                            case 304:
                                break;
                            default:
                                // Any other code is only logged; a body that is not valid JSON
                                // ends in the catch below.
                                LogUtil.w("TutorialLogic", "Not as expected:" + response);
                                break;
                        }
                    } catch (JSONException e) {
                        LogUtil.e("TutorialLogic", "syncConfigListFromServer", e);
                    }
                }
            }

            @Override
            public void fail(int statusCode, String msg) {
                // A failed request is only logged. Nothing is retried here, and the current config
                // stays in use.
                LogUtil.e("TutorialLogic", "error code:" + statusCode + ", url:" + msg);
            }
        });
    }

    // Merges the server config into the local one: local points missing on the server are disabled,
    // new server points are appended and expired points are dropped.
    public TutorialConfig mergeConfig(@NonNull TutorialConfig server, @Nullable TutorialConfig local) {
        // When there is no stored list, the server config is returned as it is. Otherwise the
        // local object is changed in place and returned, with server point objects written into
        // its array.
        if (local != null && local.getTutorials() != null) {
            TutorialConfig newNode = local;
            String localPointId;
            TutorialConfig.TutorialPoint value;
            // Server points are indexed by bury id. If two server points share an id, only the
            // later one stays in the map.
            HashMap<String, TutorialConfig.TutorialPoint> serverMap = new HashMap<String, TutorialConfig.TutorialPoint>();
            if (server.getTutorials() != null) {
                for (int i = 0; i < server.getTutorials().length; i++) {
                    value = server.getTutorials()[i];
                    serverMap.put(value.getBuryId(), value);
                }
            }
            // Each local point is looked up by bury id, and a match is removed from serverMap so
            // only server-only points are left. With the same uniqueId, the server point replaces
            // the local one only if its timestamp is newer; it is re-enabled and keeps the local
            // currentFrequency, so shown counts survive. A different uniqueId replaces the point
            // outright, count included. For example, local A (u1, ts 5, shown 2) against server A
            // (u1, ts 9) becomes the server A, enabled, with count 2.
            for (int j = 0; j < newNode.getTutorials().length; j++) {
                localPointId = newNode.getTutorials()[j].getBuryId();
                value = serverMap.get(localPointId);
                if (value != null) {
                    serverMap.remove(value.getBuryId());
                    if (newNode.getTutorials()[j].getUniqueId().equals(value.getUniqueId())) {
                        if (newNode.getTutorials()[j].getTimestamp() < value.getTimestamp()) {
                            value.setDisabled(false);
                            value.setCurrentFrequency(newNode.getTutorials()[j].getCurrentFrequency());
                            newNode.getTutorials()[j] = value;
                        }
                    } else {
                        newNode.getTutorials()[j] = value;
                    }
                } else {
                    newNode.getTutorials()[j].setDisabled(true);
                }
            }
            // Points found only on the server are appended after the local ones. Among themselves
            // they follow HashMap iteration order, not the order the server sent.
            if (serverMap.size() > 0) {
                TutorialConfig.TutorialPoint[] newPoints = new TutorialConfig.TutorialPoint[
                        newNode.getTutorials().length + serverMap.size()];
                int count = newNode.getTutorials().length;
                System.arraycopy(newNode.getTutorials(), 0, newPoints, 0, count);
                Iterator<Map.Entry<String, TutorialConfig.TutorialPoint>> iter = serverMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, TutorialConfig.TutorialPoint> entry = iter.next();
                    if (count < newPoints.length) {
                        newPoints[count] = entry.getValue();
                        count++;
                    }
                }
                newNode.setTutorials(newPoints);
            }
            // Expired points are dropped. removeMatching returns null for an empty array, so the
            // list can become null; showEligiblePoints skips a null list, and the next merge then
            // takes the server config as it is.
            newNode.setTutorials(removeMatching(newNode.getTutorials(), new Matcher<TutorialConfig.TutorialPoint>() {
                @Override
                public boolean matchesPoint(TutorialConfig.TutorialPoint point) {
                    return point.isExpired();
                }
            }));
            // Header fields always come from the server, so the next request sends the server's
            // timestamp.
            newNode.setTimestamp(server.getTimestamp());
            newNode.setMd5(server.getMd5());
            newNode.setCode(server.getCode());
            return newNode;
        } else {
            return server;
        }
    }

    /**
     * Predicate used by removeMatching to choose which elements to drop.
     */
    public interface Matcher<T> {
        boolean matchesPoint(T point);
    }

    /**
     * Builds a new array without the matching elements and leaves the input array unchanged. For
     * example, [a, expired b, c] gives [a, c]. A null or empty array, or a null matcher, gives
     * null rather than an empty array. The result's element type is the runtime class of the first
     * element.
     */
    public static <T> T[] removeMatching(T[] list, Matcher<? super T> matcher) {
        if (list == null || list.length == 0 || matcher == null) {
            return null;
        }
        List<T> listNew = new ArrayList<T>(Arrays.asList(list));
        Iterator<T> iter = listNew.iterator();
        while (iter.hasNext()) {
            T o = iter.next();
            if (matcher.matchesPoint(o)) {
                iter.remove();
            }
        }
        return listNew.toArray((T[]) Array.newInstance(list[0].getClass(), listNew.size()));
    }

    @Nullable
    TutorialConfig loadConfig() {
        // Reads the stored config (null if none), rebuilds the hooks and targets from it, and
        // returns it. registerHooks must run first, because showEligiblePoints looks points up in
        // that hook map and returns early when the map is empty.
        TutorialConfig node = PreferenceStorageUtil.loadTutorial();
        registerHooks();
        // For overlay points, any picture not already on disk is fetched, so that resolveString
        // can find it later.
        showEligiblePoints(node, new ImageCallback() {
            @Override
            public void ensureCached(String resId) {
                File file = ImageLoaderManager.getInstance().getDiskCachedFile(resId);
                if (file == null || !file.exists()) {
                    prefetchImage(resId);
                }
            }
        });
        return node;
    }

    /**
     * Called by showEligiblePoints with the picture key of each overlay target it adds.
     */
    interface ImageCallback {
        void ensureCached(String resId);
    }

    /**
     * The image is loaded only to fill the disk cache. The decoded bitmap is recycled at once
     * because only the cached file is used, and a failure is logged only.
     */
    void prefetchImage(String resId) {
        ImageLoaderManager.getInstance().loadImageWithProgress(resId, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                LogUtil.e("TutorialLogic", "onLoadingFailed:" + failReason.getCause());
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        }, null);
    }

    private void showEligiblePoints(@Nullable TutorialConfig node, ImageCallback callback) {
        // All targets are cleared first, so a null config or an empty point list leaves no
        // targets.
        TargetManager.getInstance().clear();
        if (node == null || node.getTutorials() == null) {
            return;
        }
        TutorialConfig.TutorialPoint[] points = node.getTutorials();
        if (points.length > 0) {
            HashMap<String, TargetConfig> hookMap = TargetManager.getInstance().getTargetInfos();
            if (hookMap == null || hookMap.isEmpty()) {
                LogUtil.w("ShowLayout", "The Local hookMap is empty");
                return;
            }
            // Points are skipped, in this order, when they are null, disabled, outside their time
            // window, have needResource 0, have been shown as often as their frequency allows, or
            // have no hook. For example, frequency 3 with currentFrequency 3 is skipped.
            for (TutorialConfig.TutorialPoint point : points) {
                if (point == null) {
                    LogUtil.w("ShowLayout", "The point null");
                    continue;
                }
                if (point.isDisabled()) {
                    LogUtil.w("ShowLayout", "The point disable:" + point.toString());
                    continue;
                }
                if (point.isOutsideWindow()) {
                    LogUtil.w("ShowLayout", "The point timeout:" + point.toString());
                    continue;
                }
                if (point.getNeedResource() == 0) {
                    LogUtil.w("ShowLayout", "The point not support :" + point.toString());
                    continue;
                }
                if (point.getCurrentFrequency() >= point.getFrequency()) {
                    LogUtil.w("ShowLayout", "The point frequency is max times :" + point.toString());
                    continue;
                }
                TargetConfig hook = hookMap.get(point.getBuryId());
                if (hook != null) {
                    switch (point.getType()) {
                        // Overlay: needs at least one picture URL and uses only the first.
                        case 1:
                            if (point.getResource() != null && point.getResource().getPicUrls() != null
                                    && point.getResource().getPicUrls().length > 0) {
                                String resId = point.getResource().getPicUrls()[0];
                                callback.ensureCached(resId);
                                TargetManager.getInstance().addTarget(new OverlayTarget(hook.getTargetClass(),
                                        point.getBuryId(), resId, point.getCurrentFrequency(), point.getFrequency(), hook.getPriority(), point.getStartTime(), point.getEndTime()));
                            } else {
                                LogUtil.w("ShowLayout", "The Local decode overlay error" + point.toString());
                            }
                            break;
                        // Tips: needs a non-empty first text and a hook priority above 0, so hooks
                        // with priority 0 never get tips.
                        case 2:
                            if (point.getResource() != null && point.getResource().getTexts() != null
                                    && point.getResource().getTexts().length > 0
                                    && point.getResource().getTexts()[0].length() > 0
                                    && hook.getPriority() > 0) {
                                TargetManager.getInstance().addTarget(new TipsTarget(hook.getTargetClass(), hook.getPriority(), point.getBuryId(),
                                        point.getResource().getTexts()[0], hook.isEnabled(), point.getCurrentFrequency(), point.getFrequency(), hook.getOffset(), point.getStartTime(), point.getEndTime()));
                            } else {
                                LogUtil.w("ShowLayout", "The Local decode tips error" + point.toString());
                            }
                            break;
                        // Dialog: needs a non-empty title and a non-empty first text, and passes
                        // all texts on.
                        case 3:
                            if (point.getResource() != null && point.getResource().getTexts() != null
                                    && point.getResource().getTexts().length > 0
                                    && point.getResource().getTexts()[0].length() > 0
                                    && point.getResource().getTitle() != null && point.getResource().getTitle().length() > 0) {
                                TargetManager.getInstance().addTarget(new DialogTarget(hook.getTargetClass(), point.getBuryId(), hook.getPriority(),
                                        point.getResource().getTitle(), point.getResource().getTexts(), point.getCurrentFrequency(), point.getFrequency(), point.getStartTime(), point.getEndTime()));
                            } else {
                                LogUtil.w("ShowLayout", "The Local decode dialog error" + point.toString());
                            }
                            break;

                        // Any other type is skipped without a log entry.
                        default:
                            break;
                    }
                } else {
                    LogUtil.w("ShowLayout", "The Local hookmap is not exists: id:" + point.toString());
                }
            }
        }
    }

    // Maps each tutorial point id to the screen and view it is attached to.
    private void registerHooks() {
        // Keys are the bury ids that server points carry. A point whose id has no entry here is
        // logged and skipped in showEligiblePoints.
        HashMap<String, TargetConfig> hookMap = new HashMap<String, TargetConfig>();
        hookMap.put("A1", new TargetConfig(MainActivity.class,
                R.id.fragment_conversation, "会话 (TAB)", false, 0));
        hookMap.put("A2", new TargetConfig(MainActivity.class,
                R.id.fragment_contact, "通信录 (TAB)", false, 0));
        hookMap.put("A3", new TargetConfig(MainActivity.class,
                R.id.fragment_app, "应用 (TAB)", false, 0));
        hookMap.put("A4", new TargetConfig(MainActivity.class,
                R.id.fragment_person, "我 (TAB)", false, 0));
        hookMap.put("A1,1,1", new TargetConfig(GlobalSearchActivity.class,
                R.id.search_voice, "搜索页面又上语音图标", false, -14));
        hookMap.put("A1,2,1", new TargetConfig(FriendData.class,
                0, "页面", false, 0));
        hookMap.put("A1,2,2", new TargetConfig(FriendData.class,
                R.id.friend_data_head_follow, "特别关注", false, -8));
        hookMap.put("A1,2,3", new TargetConfig(FriendData.class,
                R.id.tips_friend_data_call, "网络电话", false, -8));
        hookMap.put("A1,3,1", new TargetConfig(TopicData.class,
                R.id.follow_group_setting_switch, "特别关注", false, -4));
        hookMap.put("A1,3,2", new TargetConfig(TopicData.class,
                R.id.watermark_switch, "水印开关", false, -4));
        hookMap.put("A1,4,1", new TargetConfig(GroupInfo.class,
                0, "页面", false, 0));
        hookMap.put("A1,4,2", new TargetConfig(GroupInfo.class,
                R.id.tips_group_info_file, "群文件", false, -18));
        hookMap.put("A1,4,3", new TargetConfig(GroupInfo.class,
                R.id.watermark_switch, "水印群组开关", false, -8));
        hookMap.put("A1,4,4", new TargetConfig(GroupInfo.class,
                R.id.follow_group_setting_switch, "特别关注", false, -4));
        hookMap.put("A1,5,1", new TargetConfig(Chat.class,
                0, "聊天页面", false, 0));
        hookMap.put("A1,5,2", new TargetConfig(Chat.class,
                R.id.tips_chat_operation_voice, "语音输入", false, -16));
        hookMap.put("A1,5,3", new TargetConfig(Chat.class,
                R.id.tips_chat_operation_call, "电话", false, -16));
        hookMap.put("A1,5,4", new TargetConfig(Chat.class,
                R.id.tips_chat_operation_receipt, "回执消息", false, -16));
        hookMap.put("A2,1", new TargetConfig(MainActivity.class,
                R.id.contact_type, "通讯录，企业通讯录标签", true, -10));
        hookMap.put("A2,2", new TargetConfig(MainActivity.class,
                R.id.tips_main_contact_left, "通讯录查找图标", true, -14));
        hookMap.put("A3,1", new TargetConfig(MainActivity.class,
                R.id.tips_main_apps_left, "左上角搜索图标", true, -14));
        hookMap.put("A4,1", new TargetConfig(MainActivity.class,
                R.id.tips_main_mine, "我页面，右上角更多 个人资料", true, -14));
        hookMap.put("A4,2", new TargetConfig(MainActivity.class,
                R.id.head_container, "我页面，名片", true, -14));
        hookMap.put("A4,3", new TargetConfig(MainActivity.class,
                R.id.my_active_center_icon, "发现item", true, -8));
        hookMap.put("A4,5", new TargetConfig(MainActivity.class,
                R.id.hi_notes_txt, "我的收藏", true, -8));
        hookMap.put("A4,4,2", new TargetConfig(Setting.class,
                0, "设置页面", false, 0));
        hookMap.put("A4,4,3", new TargetConfig(Setting.class,
                R.id.setting_security_title, "安全设置item", false, -8));
        hookMap.put("A4,4,4",
                new TargetConfig(Setting.class, R.id.setting_msg_notify_title, "消息通知item", false, -8));
        hookMap.put("A4,4,5",
                new TargetConfig(Setting.class, R.id.setting_history_title, "聊天纪录item", false, -8));
        hookMap.put("A4,4,6",
                new TargetConfig(Setting.class, R.id.setting_font_title, "字体和语言item", false, -8));
        hookMap.put("A4,4,3,1",
                new TargetConfig(SecurityAndPrivacy.class, 0, "安全设置 页面", false, 0));
        hookMap.put("A4,4,4,1",
                new TargetConfig(MsgNotificationSettings.class, 0, "消息通知 页面", false, 0));
        hookMap.put("A4,4,5,1",
                new TargetConfig(HistoryMessageSettings.class, 0, "聊天纪录 页面", false, 0));
        hookMap.put("A4,4,6,1",
                new TargetConfig(FontAndLanguageSettings.class, 0, "字体与语言 页面", false, 0));

        // Replaces TargetManager's hook map; showEligiblePoints reads it back through
        // getTargetInfos.
        TargetManager.getInstance().setTargetInfos(hookMap);
    }
}
