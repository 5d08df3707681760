/*
 * Bound Android service that exposes IPluginCommonService to plugin clients and answers each call
 * from the host app's state. getBaiduId reports the current account, or a marker string when there
 * is none or it is offline. getItHelp and getParm look up the eapp entity for the last agent id.
 * getItHelp may also start an async fetch of public-account info that ends in a SHOW_HELP local
 * broadcast.
 */
package com.baidu.hi.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

public class PluginCommonService extends Service {
    private static final String TAG = "PluginCommonService";

    /**
     * Marker strings that getBaiduId returns in place of an account, so clients must compare
     * against them before using the value as an id.
     */
    private static final String ACCOUNT_NULL = "account_null";
    private static final String NOT_ONLINE = "not_online";

    /**
     * One stub instance is built per service object and handed to every binding client.
     */
    private final IPluginCommonService service = new IPluginCommonService.Stub() {

        @Override
        public String getBaiduId() {
            UserAccount user = AccountUtil.getInstance().getNowUser();
            if (user != null) {
                String id;
                if (HiApplication.isOnline()) {
                    id = user.account;
                    LogUtil.D(TAG, "--getBaiduId--" + user.account);
                } else {
                    id = NOT_ONLINE;
                    LogUtil.D(TAG, "--getBaiduId--not online");
                }
                return id;
            } else {
                LogUtil.D(TAG, "--getBaiduId--user is null");
                return ACCOUNT_NULL;
            }
        }

        @Override
        public long getItHelp() {
            UserAccount user = AccountUtil.getInstance().getNowUser();
            if (user != null) {
                long eappId = EappLogic.getInstance().getLastAgentId();
                EappEntity eappEntity = (EappEntity) EappDBUtil.getInstance().get(eappId);
                // No stored entity for the last agent id gives 0 with no fetch.
                if (null == eappEntity) {
                    return 0;
                }
                long currentEppPuid = eappEntity.getPuid();
                LogUtil.D(TAG, "----getItHelp---currentEppPuid--" + currentEppPuid);
                // A puid of 0 skips both the cache lookup and the fetch.
                if (currentEppPuid != 0) {
                    // 获取服务号信息
                    PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(currentEppPuid);
                    LogUtil.D(TAG, "----getItHelp---publicAccount---" + publicAccount);
                    if (publicAccount != null) {
                        // 若本地已有服务号信息
                        return currentEppPuid;
                    }
                    PublicAccountLogic.getInstance().getPublicAccountInfo(new Long[]{currentEppPuid},
                            new PublicAccountLogic.PublicAccountCallback() {
                                @Override
                                public void doInEnd(Object object) {
                                    // Runs when the fetch finishes, not within this call; each
                                    // account is saved before the broadcast, so receivers can read
                                    // it from the cache.
                                    List list = (List) object;
                                    if (list != null) {
                                        for (int i = 0; i < list.size(); i++) {
                                            PublicAccount publicAccount = (PublicAccount) list.get(i);
                                            PublicAccountLogic.getInstance().saveAccount(publicAccount);
                                        }
                                        LogUtil.D(TAG, "---getItHelp---显示help");
                                        LocalBroadcastManager.getInstance(HiApplication.context).sendBroadcast(
                                                new Intent("com.baidu.hi.wireless.event.SHOW_HELP"));
                                    }
                                }
                            });
                }
            }
            // Reached when there is no user, no puid, or a fetch has just been started.
            return 0;
        }

        @Override
        public PluginParam getParm() {
            PluginParam param = new PluginParam();
            EappEntity eappEntity = (EappEntity) EappDBUtil.getInstance().get(EappLogic.getInstance().getLastAgentId());

            if (eappEntity != null) {
                param.setAgentId(eappEntity.getAgentId());
                param.setAppAgentId(eappEntity.getAppAgentId());
                param.setCorpId(eappEntity.getCorpId());
                param.setDescription(eappEntity.getDescription());
                param.setLm(eappEntity.getLm());
                param.setLogo(eappEntity.getLogo());
                param.setName(eappEntity.getName());
                param.setPuid(eappEntity.getPuid());
                param.setType(eappEntity.getType());
            }
            return param;
        }

    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind intent gets the same stub binder, whatever the intent contains.
        return service.asBinder();
    }

}
