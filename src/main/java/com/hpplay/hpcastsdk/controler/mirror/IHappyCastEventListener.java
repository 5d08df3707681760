/*
 * Defines the callbacks for mirror events. LelinkControlManager calls onDeviceStateUpdateCallBack
 * and onLelinkControlCallBack from its background listen thread, so implementations of those two
 * run on that thread. The three staged callbacks sort events by cast phase.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;

import java.util.List;

public interface IHappyCastEventListener {
	
    public void  onUpdateRemoteDeviceList(List<HappyCastDevice> list);

    /**
     * LelinkControlManager passes updateType 1 for a main_state_update, with empty name and
     * pinCode. It passes 0 once for each device in a remote_state_update.
     */
    public void onDeviceStateUpdateCallBack(int updateType, String remoteIP, String remoteMAC, String remoteName,String pinCode,
    		HappyCastEventUtils.HappyCastDeviceStateCode state, HappyCastEventUtils.HappyCastDeviceStateReasonCode reason);
    
    public void onLelinkControlCallBack(HappyCastEventUtils.HappyCastLelinkEventCode eventCode);
    
    /** Stage 1 HappyCast MAP Server
    *	MAP Server 流程消息回调
    */
   public void onStage1MAPServerEventCallBack(HappyCastEventUtils.HappyCastMAPServerEventCode event);
    
    /**  Stage 2 HappyCast Protocol
    *   协议流程的消息回调
    */
    public void onStage2ProtocolEventCallBack(HappyCastEventUtils.HappyCastProtocolEventCode event);

    /** Stage 3 HappyCast Mirror
    *  镜像相关的消息回调
    */
    public void onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode event);
    
}
