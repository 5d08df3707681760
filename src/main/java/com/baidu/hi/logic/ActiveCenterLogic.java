/*
 * Keeps the one app entity whose extensions attach to the "me_menu" point, and serves its menu
 * state, push updates, status queries and red-dot animations. updateEappEntities must run first:
 * it stores the list, picks the entity and caches its "me_menu" extensions, which the getters,
 * updateExtensionMenu and updateTabMeStatus all read. Push messages go through
 * sendMessageActiveCenter into updateExtensionMenu, which edits a cached extension, saves the
 * entity and then raises a UI event. Animation JSON comes from a local cache file, else a download
 * that is then cached, else a bundled asset, and is handed to an EffectCallback.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.MsgRouteCommand;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.entity.json.ApsPluginEntity;
import com.baidu.hi.group.app.push.AppPushMsg;
import com.baidu.hi.group.app.push.AppPushMsg.AppPushAction;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.plugin.ApsPluginCallback;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.ui.MeFragment.MenuItem;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.searchbox.plugin.api.InvokeCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance whose three fields are replaced together by updateEappEntities; between
 * calls, readers see the state from the last non-empty list.
 */
public class ActiveCenterLogic {

    private static final String TAG = "PersonalActiveCenterLogic";

    /**
     * Last non-empty list passed to updateEappEntities; only findMeEntity reads it.
     */
    private List<EappEntity> eappEntities;
    /**
     * Extensions of meEntity whose point is "me_menu", in the entity's order; null while there is
     * no meEntity.
     */
    private List<EappExtensionEntity> extensionList;
    /**
     * First entity in eappEntities that has a "me_menu" extension, or null if none does.
     */
    private EappEntity meEntity;
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private volatile static ActiveCenterLogic instance;

    /**
     * Builds the instance lazily; the second null check inside the lock stops two threads that
     * both passed the first check from creating two instances.
     */
    public static ActiveCenterLogic getInstance() {
        if (instance == null) {
            synchronized (ActiveCenterLogic.class) {// synchronized 声明一个锁
                if (instance == null) {
                    instance = new ActiveCenterLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Null or empty input is ignored and keeps the previous state, so an empty refresh never
     * clears the menu.
     */
    public void updateEappEntities(List<EappEntity> list) {
        LogUtil.D(TAG, "---eappEntitySize--"
                + (list == null ? "entity is null" : "" + list.size()));

        if (list == null || list.isEmpty()) {
            return;
        }

        this.eappEntities = list;
        // Must run before filterMeExtensions, which reads meEntity.
        meEntity = findMeEntity();
        extensionList = filterMeExtensions();
    }

    @Nullable
    public EappEntity getMeEntity() {
        return meEntity;
    }

    public List<EappExtensionEntity> getExtensionList() {
        return extensionList;
    }

    @Nullable
    public EappExtensionEntity getFirstExtension() {
        // Null when nothing is cached; otherwise the first "me_menu" extension in list order.
        if (extensionList == null || extensionList.isEmpty()) {
            return null;
        }
        return extensionList.get(0);
    }

    @Nullable
    public long[] getAgentIds() {
        // One agent id per cached extension, in list order, or null when there are none; a null
        // entry leaves 0 in its slot, e.g. [a, null] gives [a's agentId, 0].
        long[] ids = null;
        if (extensionList != null && !extensionList.isEmpty()) {
            ids = new long[extensionList.size()];
            for (int i = 0; i < ids.length; i++) {
                EappExtensionEntity entity = extensionList.get(i);
                if (entity != null) {
                    ids[i] = entity.getAgentId();
                }
            }
        }
        return ids;
    }

    private EappExtensionEntity findExtensionEntity(String extId) {
        LogUtil.D(TAG, "getExtensionEntity extId->" + (extId == null ? "entity is null" : extId));

        // Returns the first extension whose extId matches; an empty id or an empty cache gives
        // null.
        if (extensionList == null || TextUtils.isEmpty(extId)) {
            return null;
        }

        for (EappExtensionEntity entity : extensionList) {
            if (extId.equals(entity.getExtId())) {
                return entity;
            }
        }
        return null;
    }

    private EappEntity findMeEntity() {
        if (eappEntities == null) {
            return null;
        }

        for (EappEntity eappEntity : eappEntities) {
            // Entities with an empty extension string or the literal "[]" are skipped before
            // getExtensions is called; the first entity with any "me_menu" extension wins and
            // later ones are ignored.
            if (TextUtils.isEmpty(eappEntity.getExtension()) || eappEntity.getExtension().equals("[]")) {
                continue;
            }
            List<EappExtensionEntity> list = eappEntity.getExtensions();
            for (EappExtensionEntity extensionEntity : list) {
                if ("me_menu".equals(extensionEntity.getExtPoint())) {
                    return eappEntity;
                }
            }
        }
        return null;
    }

    private List<EappExtensionEntity> filterMeExtensions() {
        if (meEntity == null) {
            // Null only when there is no me entity; an empty or "[]" extension string gives an
            // empty list instead.
            return null;
        }
        List<EappExtensionEntity> result = new ArrayList<>();
        if (TextUtils.isEmpty(meEntity.getExtension()) || meEntity.getExtension().equals("[]")) {
            return result;
        }
        List<EappExtensionEntity> list = meEntity.getExtensions();
        for (EappExtensionEntity entity : list) {
            if ("me_menu".equals(entity.getExtPoint())) {
                result.add(entity);
            }
        }
        return result;
    }

    public void sendMessageActiveCenter(AppPushMsg msg) {
        if (msg == null) {
            LogUtil.D(TAG, "appMsg is null");
            return;
        }
        LogUtil.D(TAG, "sendMessageActiveCenter appMsg->" + msg);
        // Each "me_menu" action is applied and broadcast on its own, so a message with two such
        // actions sends two events; actions for other points are skipped.
        for (AppPushAction action : msg.actions) {
            if ("me_menu".equals(action.extPoint)) {
                LogUtil.d(TAG, "sendMessageActiveCenter::have->me_menu");
                Bundle bundle = new Bundle();
                bundle.putLong("appagentid", msg.appId);
                bundle.putString("ext_id", action.extId);
                bundle.putLong("lastUpdate", msg.lastUpdate);
                bundle.putBoolean("menu_status_enabled", action.menu.enabled);
                bundle.putString("menu_status_menu_effect", action.menu.menuEffect);
                bundle.putString("menu_status_menu_desc", action.menu.menuDesc);
                // Runs before sendBundle, so the cached extension already holds the new menu
                // values when event 131125 goes out.
                updateExtensionMenu(action.extId, action.menu.menuDesc, action.menu.menuEffect, action.menu.enabled);
                UIEvent.getInstance().sendBundle(131125, bundle);
            }
        }
    }


    /**
     * 更新实例体，更新成功后存数据库
     */
    public void updateExtensionMenu(String extId, String menuDesc, String menuEffect, boolean menuEnabled) {

        EappEntity eappEntity = getMeEntity();
        // Without a me entity, set by updateEappEntities, the update is dropped and nothing is
        // saved.
        if (eappEntity == null) {
            LogUtil.w(TAG, "updateObjectAndDB:: eappEntity==NULL");
            return;
        }

        String extFormat = eappEntity.getExtension();

        LogUtil.D(TAG, "extEntity:id->" + eappEntity.getAgentId() + "before modify:" + extFormat);

        // getInstance() returns this same object, so this searches the extension list cached here.
        EappExtensionEntity extEntity = getInstance().findExtensionEntity(extId);
        if (extEntity != null) {
            extEntity.setMenuDesc(menuDesc);
            extEntity.setMenuEffect(menuEffect);
            extEntity.setMenuEnable(menuEnabled);
        }

        // The saved extension string is rebuilt from all of the entity's extensions, which hold
        // the same objects as getExtensionList(). An unknown extId changes no menu but still
        // rewrites and saves the entity.
        String sModExtension = JSON.toJSONString(eappEntity.getExtensions());
        eappEntity.setExtension(sModExtension);
        LogUtil.D(TAG, "after extEntity:id->" + eappEntity.getAgentId() + "after modify:" + sModExtension);

        EappDBUtil.getInstance().saveEapp(eappEntity);
    }

    /**
     * 查询个人中心应用状态
     */
    private void queryMeExtStatus(long appId, String extId, String method) {
        LogUtil.D(TAG, "queryMEExtStatus appId:" + appId + " ext_id:" + extId
                + " method" + method);
        // The command is addressed with this device's id together with the "me_menu" point, the
        // extension id and the method name; no reply is read here.
        String targetId = PreferenceUtil.getDeviceId();
        MsgRouteCommand queryMEExtStatusCommand = new MsgRouteCommand(appId, "", targetId, "me_menu", extId, method);
        NetManager.getInstance().send(queryMEExtStatusCommand);
    }

    public void updateTabMeStatus() {
        LogUtil.D(TAG, "updateTabMEStatus");
        // Nothing is queried until updateEappEntities has cached extensions.
        if (extensionList == null || extensionList.isEmpty()) {
            LogUtil.D(TAG, "updateTabMEStatus personalExtList ==NULL");
            return;
        }

        for (EappExtensionEntity entity : extensionList) {
            // Only extensions whose extQuery is 1 are asked for their menu status.
            if (entity.getExtQuery() == 1) {
                queryMeExtStatus(entity.getAgentId(), entity.getExtId(), "get_menu_status");
            }
        }
    }

    /**
     * Turns "#RRGGBBAA" into "#AARRGGBB", the order Color.parseColor reads; e.g. "#11223344" gives
     * "#" + "44" + "11" + "2233" = "#44112233". Any other length is returned unchanged and empty
     * input gives "".
     */
    String convertRgbaToArgb(String colorRgba) {
        if (TextUtils.isEmpty(colorRgba)) {
            return "";
        }
        LogUtil.D(TAG, "ccolorRgbaToArgb colorRgba->" + colorRgba);
        if (colorRgba.length() == 9) {
            return "#" + colorRgba.substring(7, 9) + colorRgba.substring(1, 3) + colorRgba.substring(3, 7);
        }
        return colorRgba;
    }

    /**
     * Parsed animation payload: the animation object, its loop count and its background colors as
     * ARGB ints.
     */
    class LottieData {
        JSONObject animation;
        int loops;
        int[] bgColors;
    }

    /**
     * 描述：如果jsonPath为空会从assert中拿默认数据
     */
    @Nullable
    LottieData readLottieData(@Nullable String jsonPath) {
        String jsonString = null;
        LottieData lottieData = null;
        // Returns null when the cache file is missing, the content is not of type "lottie", or any
        // field or color fails to parse, since every parse error is caught below.
        if (TextUtils.isEmpty(jsonPath)) {
            AssetManager am = HiApplication.context.getAssets();
            try {
                jsonString = FileUtil.readStreamAsString(am.open("json/defaultlottie.json"));
            } catch (IOException e) {
                LogUtil.e(TAG, "getRedPtDataFromLocalFile from assert Error", e);
                return null;
            }
        } else {
            // A URL only selects the cache file written by an earlier download; the network is
            // never read here.
            String filePath = urlToLocalFile(jsonPath);
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            try {
                // A read error leaves jsonString null, which falls through to return null.
                jsonString = FileUtils.readFileToString(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject rawData = new JSONObject(jsonString);
                String dataType = rawData.getString("type");
                if (!"lottie".equals(dataType)) {
                    return null;
                }
                // All of "reddot_animation", "bg_colors" and "reddot_loops" are required; a
                // missing one throws and the result stays null.
                JSONObject animationData = rawData.getJSONObject("reddot_animation");
                JSONArray bgColors = rawData.getJSONArray("bg_colors");
                int loops = rawData.getInt("reddot_loops");
                int[] bgColorsArray = new int[bgColors.length()];
                for (int i = 0; i < bgColorsArray.length; i++) {
                    String bgColor = bgColors.getString(i);
                    // Each color is reordered to ARGB before parsing; one bad color aborts the
                    // whole parse.
                    bgColor = convertRgbaToArgb(bgColor);
                    bgColorsArray[i] = Color.parseColor(bgColor);
                }
                lottieData = new LottieData();
                lottieData.animation = animationData;
                lottieData.loops = loops;
                lottieData.bgColors = bgColorsArray;
            } catch (Exception e) {
                LogUtil.I(TAG, "local file lottie parse exception!");
            }
        }
        return lottieData;
    }

    @Nullable
    String urlToLocalFile(String url) {
        // Maps a URL to Constant.jsonDir plus its last path segment. For example, ".../fx/anim.json"
        // gives Constant.jsonDir + "anim.json". Returns null when the URL is empty, has no '/', or ends
        // with '/'. URLs that share a file name share one cache file.
        String filePath = null;
        if (!TextUtils.isEmpty(url)) {
            int lastIndex = url.lastIndexOf('/');
            if (lastIndex != -1) {
                String fileName = url.substring(lastIndex + 1);
                if (!TextUtils.isEmpty(fileName)) {
                    filePath = Constant.jsonDir + fileName;
                    LogUtil.D(TAG, "urlToLocalFile filePath->" + filePath);
                }
            }
        }
        return filePath;
    }

    public interface EffectCallback {
        /**
         * Receives the parsed animation together with the menu item passed to
         * processShowNewEffect, unchanged.
         */
        void onEffectReady(int[] bgColors, JSONObject animationData, int loops, MenuItem mTextViewPersonalBarItem);
    }


    /**
     * 描述：播放菜单新效果
     *
     * @param menuEffect json数据的网络地址
     */
    public void processShowNewEffect(String menuEffect, MenuItem mTextViewPersonalBarItem, @NonNull EffectCallback callback) {
        LogUtil.D(TAG, "play processShowNewEffect--menuEffect---" + menuEffect);
        // An empty effect URL plays nothing and never calls the callback.
        if (TextUtils.isEmpty(menuEffect)) {
            //没有menu_effect的情况下就直接不播了
            LogUtil.D(TAG, "menu_effect is null");
            return;
        }
        // Tries the cached copy before any download.
        LottieData lottieData = readLottieData(menuEffect);
        if (lottieData != null) {
            LogUtil.D(TAG, "readpt using local file first");
            callback.onEffectReady(lottieData.bgColors, lottieData.animation, lottieData.loops, mTextViewPersonalBarItem);
        } else {
            // No usable cache: download the JSON, deliver a valid result first and then save the
            // raw text under the URL's file name so the next call reads it locally.
            HttpClientManager.getInstance().getAsync(menuEffect, null, null, new HttpCallback() {
                @Override
                public void receive(String res) {
                    LogUtil.D(TAG, "-------processShowNewEffect:onSuccess" + res);
                    if (res == null) {
                        LogUtil.w(TAG, "processShowNewEffect => response NULL");
                        return;
                    }
                    try {
                        JSONObject rawData = new JSONObject(res);
                        String dataType = rawData.getString("type");
                        // A non-lottie response returns with no callback and no cache write.
                        if (!"lottie".equals(dataType)) {
                            return;
                        }
                        JSONObject animationData = rawData.getJSONObject("reddot_animation");
                        JSONArray bgColors = rawData.getJSONArray("bg_colors");
                        int loops = rawData.getInt("reddot_loops");
                        int[] bgColorsArray = new int[bgColors.length()];
                        for (int i = 0; i < bgColorsArray.length; i++) {
                            String bgColor = bgColors.getString(i);
                            bgColor = convertRgbaToArgb(bgColor);
                            bgColorsArray[i] = Color.parseColor(bgColor);
                        }
                        LottieData lottieData = new LottieData();
                        lottieData.animation = animationData;
                        lottieData.loops = loops;
                        lottieData.bgColors = bgColorsArray;

                        callback.onEffectReady(lottieData.bgColors, lottieData.animation, lottieData.loops, mTextViewPersonalBarItem);
                        String filePath = urlToLocalFile(menuEffect);
                        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(res)) {
                            // Saves the raw response text, the same format readLottieData parses
                            // back.
                            FileUtils.writeStringToFile(new File(filePath), res);
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "lottie parse exception!", e);
                    }
                }

                @Override
                public void fail(int status, String res) {
                    LogUtil.e(TAG, "lottie js request onFailure " + status);

                    // On a failed request the bundled default animation is used; if that also
                    // fails to load, the callback is never called.
                    LottieData lottieData = readLottieData(null);
                    if (lottieData != null) {
                        LogUtil.D(TAG, "readpt using default json");
                        callback.onEffectReady(lottieData.bgColors, lottieData.animation, lottieData.loops, mTextViewPersonalBarItem);
                    }
                }
            });
        }
    }

    @WorkerThread
    public long getCurrentAgentId() {
        // Annotated for worker threads because it ends in a database lookup.
        String appId = HttpFileDownloadLogic.getInstance().getAppId();
        String currentAgentId = HttpFileDownloadLogic.getInstance().getCurrentFolder();


        long agentId = 0;

        // Returns 0 unless both strings are non-empty and numeric; e.g. "12" and "34" look up the
        // agent id for the pair (12, 34).
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(currentAgentId)
                && StringUtil.isNumeric(appId) && StringUtil.isNumeric(currentAgentId)) {
            agentId = EappDBUtil.getInstance().getAgentIdByAppAgentId(Long.parseLong(appId), Long.parseLong(currentAgentId));
        }

        return agentId;

    }

    public void recognizeLocalImage(final Context mContext) {
        // Only result code -2 is acted on; every other code from the plugin is ignored.
        HiPluginImpl.getInstance().armoneyPlugin(mContext, "localImgRec", null, new InvokeCallback() {

            @Override
            public void onResult(int code, String desc) {
                // 没安装AR插件时交给ApsPluginCallback处理
                if (code == -2) {
                    ApsPluginEntity pluginEntity = new ApsPluginEntity();
                    pluginEntity.setMethodName("localImgRec");
                    pluginEntity.setInstalledFinish(false);
                    pluginEntity.setCancelFinish(false);
                    pluginEntity.setPackageName("com.baidu.hi.qr");
                    new ApsPluginCallback(mContext, pluginEntity, null).onResult(code, desc);
                }
            }
        }, null);
    }

    public void showArMoney(final Context mContext, final String arKey) {
        LogUtil.I(TAG, "showARMoney:: arKey->" + arKey);
        // An empty key returns without invoking the plugin.
        if (TextUtils.isEmpty(arKey)) {
            LogUtil.I(TAG, "showARMoney:: arKey is empty!");
            return;
        }
        //1、有AR插件，唤起AR插件
        HiPluginImpl.getInstance().armoneyPlugin(mContext, "showAR", arKey, new InvokeCallback() {
            @Override
            public void onResult(int code, String desc) {
                // Code 500 carries a URL in desc, opened as a root HiAppActivity_ page titled with
                // the active-center string.
                if (code == 500) {
                    LogUtil.I(TAG, "showARMoney:: url is->" + desc);
                    Intent intent = new Intent(mContext, HiAppActivity_.class);
                    intent.putExtra("hi_app_url", desc);
                    intent.putExtra("is_root", true);
                    intent.putExtra("title", mContext.getResources().getString(R.string.my_active_center));
                    intent.putExtra("type", 0);
                    // 不需要左滑关闭功能
                    intent.putExtra("no_swipeback", true);
                    mContext.startActivity(intent);
                }
                //2、没安装AR插件时交给ApsPluginCallback处理

                if (code == -2) {
                    // Same hand-off as in recognizeLocalImage, but arKey is also passed as the
                    // plugin parameter.
                    ApsPluginEntity pluginEntity = new ApsPluginEntity();
                    pluginEntity.setMethodName("showAR");
                    pluginEntity.setPluginParam(arKey);
                    pluginEntity.setInstalledFinish(false);
                    pluginEntity.setCancelFinish(false);
                    pluginEntity.setPackageName("com.baidu.hi.qr");
                    new ApsPluginCallback(mContext, pluginEntity, null).onResult(code, desc);
                }
            }
        }, null);
    }
}
