/*
 * Keeps one shared holder of corporate share permissions: two share URLs (sdurl, ccurl), a
 * watermark flag, and the list of enterprise apps. scheduleCorpPermissionRefresh passes a listener
 * to CacheManager for cache entry 23. That listener's refresh runs fetchCorpPermission, which
 * posts the stored "ims" value. The response then stores new values in memory and in user
 * preferences, restores them from preferences on 304, or clears them. The watermark and share-URL
 * checks fall back to preferences when the in-memory fields are empty, and isAgentAllowed matches
 * a URL's agent_id against the list given to setEappEntities.
 */
package com.baidu.hi.logic;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.json.CorpPermission;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.mail.eas.lib.base.StringUtil;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePermissionLogic {

    private SharePermissionLogic() {
    }

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile SharePermissionLogic instance;

    private static final String corpPermissionUrl = Constant.API_BASE_URL + "corppermission/get";

    /**
     * Null until setEappEntities is called; the list object is kept by reference, not copied here.
     */
    private List<EappEntity> eappEntities;

    private PermissionRefreshListener refreshListener;
    /**
     * In-memory copies of the last fetched values, mirrored in user preferences under the keys
     * "sdurl", "ccurl" and "wm" and reset to null or 0 by clearPermissionCache.
     */
    String sdurl;
    String ccurl;
    int wm;//water mark

    public void setEappEntities(List<EappEntity> eappEntities) {
        this.eappEntities = eappEntities;
        LogUtil.D("ShareToOtherPlatformLogic", "---eappEntitySize--" + (eappEntities == null? "entity is null" : eappEntities.size()));
    }

    public List<EappEntity> getEappEntities() {
        return eappEntities;
    }

    //返回应用名
    public String getEappNameByAgentId(long agentId){
        // Linear scan that returns the first entity with a matching agent id; returns null when
        // the list is unset or nothing matches.
        if(eappEntities != null){
            for(EappEntity entity : eappEntities){
                if(entity.getAgentId() == agentId){
                    return entity.getName();
                }
            }
        }
        return null;
    }

    public static SharePermissionLogic getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two racing threads from both constructing one.
        if (null == instance) {
            synchronized (SharePermissionLogic.class) {
                if (null == instance) {
                    instance = new SharePermissionLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 定期获取Corp(企业)配置
     */
    public void scheduleCorpPermissionRefresh() {
        // Hands over the current server time and the lazily created listener; the fetch itself
        // only starts through PermissionRefreshListener.refresh.
        CacheManager.getInstance().needRefreshCache(23,
                getRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
    }

    PermissionRefreshListener getRefreshListener() {
        // One listener is created and reused, so the same object goes to both needRefreshCache and
        // updateTimestamp.
        if (null == refreshListener) {
            refreshListener = new PermissionRefreshListener();
        }
        return refreshListener;
    }

    class PermissionRefreshListener implements RefreshListener {

        @Override
        public void refresh() {
            // Goes through the singleton, which is the same object as the outer instance because
            // only getInstance constructs one.
            SharePermissionLogic.getInstance().fetchCorpPermission();
        }
    }

    /**
     * 请求后台Corp权限
     */
    void fetchCorpPermission() {
        // When offline it returns without clearing anything or updating the timestamp, so the
        // stored values stay.
        if (!NetworkUtil.isConnected()) {
            return;
        }

        // Null when no "ims" is stored, such as before the first success or after
        // clearPermissionCache.
        final JSONObject parameter = buildPermissionRequest();
        HttpClientManager.getInstance().request(corpPermissionUrl, parameter, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                try {
                    LogUtil.d("ShareToOtherPlatformLogic", "getCorpPermission::receive: " + response);
                    // A parse error, or a null result failing at getCode, is caught below and
                    // handled like a bad response.
                    CorpPermission corpPermission = com.alibaba.fastjson.JSONObject.parseObject(response, CorpPermission.class);
                    LogUtil.d("ShareToOtherPlatformLogic", "getCorpPermission::解析成功");
                    if (corpPermission.getCode() == 200 && corpPermission.getData() != null) {
                        LogUtil.d("ShareToOtherPlatformLogic", "getCorpPermission::获取到url");
                        sdurl = corpPermission.getData().getSdurl();
                        ccurl = corpPermission.getData().getCcurl();
                        wm = corpPermission.getData().getWm();
                        String[] whiteArray = corpPermission.getData().getShareDn();
                        // A non-null white list is set on SocialShareFactory.whiteList and saved
                        // as JSON text; a null one only removes the saved key and leaves the
                        // static field as it was.
                        if (whiteArray != null) {
                            com.baidu.hi.share.SocialShareFactory.whiteList = whiteArray;
                            PreferenceUtil.putUserStringDirect("KEY_SHARE_WHITE_LIST", JSON.toJSONString(whiteArray));
                        } else {
                            PreferenceUtil.removeUserKeyDirect("KEY_SHARE_WHITE_LIST");
                        }
                        // The lm value is saved as text under "ims" and sent as the request
                        // parameter on the next fetch.
                        PreferenceUtil.putUserStringDirect("ims", corpPermission.getLm() + "");
                        PreferenceUtil.putUserStringDirect("sdurl", sdurl);
                        PreferenceUtil.putUserStringDirect("ccurl", ccurl);
                        PreferenceUtil.putUserInt("wm", wm);
                        LogUtil.d("ShareToOtherPlatformLogic", "getCorpPermission::sdurl:" + sdurl + " |ccurl:" + ccurl+ " |wm:" + wm);
                    } else if (corpPermission.getCode() == 304) {
                        // On 304 the values previously saved by a 200 response are reloaded into
                        // memory.
                        sdurl = PreferenceUtil.getUserStringNullable("sdurl");
                        ccurl = PreferenceUtil.getUserStringNullable("ccurl");
                        wm = PreferenceUtil.getUserInt("wm");
                        LogUtil.d("ShareToOtherPlatformLogic", "getCorpPermissionFromLocal::sdurl:" + sdurl + "|ccurl:" + ccurl);
                    } else {
                        // Any other code drops all stored permission values.
                        LogUtil.d("ShareToOtherPlatformLogic", "getCorpPermission::code:" + corpPermission.getCode());
                        clearPermissionCache();
                    }
                } catch (Exception e) {
                    LogUtil.e("ShareToOtherPlatformLogic", "getCorpPermission::解析失败:" + e);
                    clearPermissionCache();
                }
                // Reached after every received response, parsed or not, but not after fail and not
                // when offline.
                CacheManager.getInstance().updateTimestamp(23,
                        getRefreshListener(), ServerTimeLogic.getInstance().getServerTime());
            }

            @Override
            public void fail(int code, String err) {
                // A network failure clears the values and leaves the refresh timestamp unchanged.
                clearPermissionCache();
                LogUtil.e("ShareToOtherPlatformLogic", "getCorpPermission::network request fail code:" + code);
            }
        });
    }

    /**
     * 请求参数构造
     */
    private JSONObject buildPermissionRequest() {
        // The body carries only the stored "ims" string; a missing value or a JSONException yields
        // null.
        final String localIMS = PreferenceUtil.getUserStringNullable("ims");
        if (null != localIMS) {
            try {
                JSONObject content = new JSONObject();
                content.put("ims", localIMS);
                return content;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void clearPermissionCache() {
        // Removes all five preference keys and resets the fields, so the fallbacks in isWmEnabled
        // and hasShareUrl no longer see the old stored values.
        PreferenceUtil.removeUserKeyDirect("ims");
        PreferenceUtil.removeUserKeyDirect("sdurl");
        PreferenceUtil.removeUserKeyDirect("ccurl");
        PreferenceUtil.removeUserKeyByName("wm");
        PreferenceUtil.removeUserKeyDirect("KEY_SHARE_WHITE_LIST");
        sdurl = null;
        ccurl = null;
        wm = 0;
    }

    public String getSdurl(){
        return sdurl;
    }

    public String getCcurl(){
        return ccurl;
    }

    public boolean isWmEnabled(){
        // True if either copy is 1. For example, after a restart wm is 0 until a fetch, but a
        // stored 1 still enables the watermark.
        return wm == 1 || PreferenceUtil.getUserInt("wm") == 1;
    }

    public boolean hasShareUrl(){
        // True when either the in-memory URL or the stored one is non-empty.
        return !StringUtil.isNullOrEmpty(sdurl) || !StringUtil.isNullOrEmpty(PreferenceUtil.getUserStringNullable("sdurl"));
    }

    //url中没有agent_id时放行，否则检查该应用是否在可用应用列表中
    public boolean isAgentAllowed(String url) {
        try {
            // A null URL or an unauthenticated corp is refused before any parsing.
            if (null == url) {
                return false;
            }
            if(!CorpLogic.getInstance().isCurrentCorpAuthed()){
                return false;
            }
            Uri uri = Uri.parse(url);
            String agentId = uri.getQueryParameter("agent_id");
            // For example, "...?agent_id=42" passes only if some entity's agent id, turned into
            // text, equals "42".
            if (agentId == null)
                return true;
            if (eappEntities != null) {
                for (EappEntity entity : eappEntities) {
                    if (agentId.equals(entity.getAgentId() + "")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during parsing or lookup falls through to false.
            LogUtil.e("ShareToOtherPlatformLogic", "判断权限异常:" + e);
        }
        return false;
    }

    public void clearEappEntities(){
        if (eappEntities != null){
            // Empties the list in place, which is the same list object that was passed to
            // setEappEntities.
            eappEntities.clear();
        }
    }
}
