/*
 * Caches information about the account's other logged-in peers: an in-memory PeerInfo list, plus a
 * desktop peer and a mobile peer ID that are also persisted in user preferences. The getters load
 * the persisted values lazily, and the setters write them back only when they change.
 */
package com.baidu.hi.common;

import android.text.TextUtils;

import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * peerInfo管理器
 */
public class PeerInfoManager {

    //简单的单例
    private static volatile PeerInfoManager instance = null;

    // 对获取到的PeerInfo进行缓存
    private List<PeerInfo> peerInfos = new ArrayList<>();
    
    //桌面端peerInfo，初始值赋值
    private PeerInfo desktopPeerInfo = null;

    private long mobilePeerId = 0;

    private PeerInfoManager() {
    }

    public static PeerInfoManager getInstance() {
        if (instance == null) {
            instance = new PeerInfoManager();
        }
        return instance;
    }

    public List<PeerInfo> getPeerInfos() {
        return peerInfos;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes made through either
     * reference are shared.
     */
    public void setPeerInfos(List<PeerInfo> peerInfos) {
        this.peerInfos = peerInfos;
    }

    private boolean isAnotherPlatform(PeerInfo info) {
        return info.platform == 8;
    }

    public void removeAnotherMultiPeerInfos() {

        LogUtil.d("MultiPeerUtil", "MultiPeer::removeAnotherMultiPeerInfos: " + peerInfos.toString());

        // Collections.copy needs a destination at least as long as the source, so tmp is first
        // filled with nulls to the right size. Iterating this copy lets removeMultiPeerInfo delete
        // from peerInfos without disturbing the loop; every entry whose platform is not 8 is
        // removed.
        ArrayList<PeerInfo> tmp = new ArrayList<>(Arrays.asList(new PeerInfo[peerInfos.size()]));
        Collections.copy(tmp, peerInfos);
        for (PeerInfo tpInfo : tmp) {
            if (!isAnotherPlatform(tpInfo)) {
                removeMultiPeerInfo(tpInfo);
            }
        }
    }


    /**
     * 移除当前下线的多端的登陆
     *
     * @param peerInfo 下线peerinfo
     */
    public boolean removeMultiPeerInfo(PeerInfo peerInfo) {

        LogUtil.e("MultiPeerUtil", "MultiPeer::removeMultiPeerInfo: " + peerInfos.toString() + " may be remove: " + peerInfo);

        // List.remove matches by equals and removes only the first match, returning false when
        // none is found.
        return peerInfos.remove(peerInfo);
    }

    /**
     * @return 是否在多端登陆情况下有pc在登陆
     */
    public PeerInfo findPcPeerInfo() {
        // Searches only when more than one peer is known. It returns the first entry with platform
        // 4 or 2, or null if there is none.
        PeerInfo deviceInfo = null;
        if (peerInfos.size() > 1) {
            for (PeerInfo info : peerInfos) {
                if (info.platform == 4 || info.platform == 2) {
                    deviceInfo = info;
                    break;
                }
            }
        }
        return deviceInfo;
    }

    public static boolean isOnline(PeerInfo peerInfo) {
        // A null peer, or a status of 5 or 6, counts as offline.
        return (null != peerInfo
                && peerInfo.status != 5
                && peerInfo.status != 6);
    }

    public PeerInfo getDesktopPeerInfo() {
        if (desktopPeerInfo != null) {
            return desktopPeerInfo;
        }
        
        // While nothing is stored, the field stays null, so each call reads the preference again.
        String peerInfo = PreferenceUtil.getUserString("DesktopPeerInfo", null);
        if(!TextUtils.isEmpty(peerInfo)) {
            desktopPeerInfo = PeerInfo.fromJson(peerInfo);
        }
        return desktopPeerInfo;
    }

    public void setDesktopPeerInfo(PeerInfo peerInfo) {
        // Null is never persisted: it clears only the in-memory value, and the next
        // getDesktopPeerInfo reloads the stored JSON.
        if(peerInfo != null && !peerInfo.equals(desktopPeerInfo)) {
            PreferenceUtil.putUserStringValue("DesktopPeerInfo", peerInfo.toJson());
        }
        desktopPeerInfo = peerInfo;
    }

    public long getMobilePeerId() {
        // 0 means not loaded yet, so while the value is 0 every call reads the preference.
        if (mobilePeerId != 0) {
            return mobilePeerId;
        }
        mobilePeerId = PreferenceUtil.getUserLongOrDefault("MobilePeerInfo", 0L);
        return mobilePeerId;
    }

    public void setMobilePeerId(long deviceId) {
        // As with the desktop setter, 0 is kept only in memory and never written.
        if(deviceId != 0 && deviceId != mobilePeerId) {
            PreferenceUtil.putUserLongValue("MobilePeerInfo", deviceId);
        }
        mobilePeerId = deviceId;
    }
}
