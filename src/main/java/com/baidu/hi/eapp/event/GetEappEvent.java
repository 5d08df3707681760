package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.eapp.entity.EappEntity;

import java.util.List;

/**
 * @Package com.baidu.hi.eapp.event
 * 获取EAPP详情事件.
 */
public class GetEappEvent extends BaseEvent {

    // Eapp详情
    private List<EappEntity> eapps;

    /**
     * 获取Eapp详情.
     * @return Eapp基本信息.
     */
    public List<EappEntity> getEapps() {
        // Null until setEapps runs.
        return eapps;
    }

    /**
     * 设置 Eapp详情.
     * @param eapps Eapp基本信息.
     */
    public void setEapps(final List<EappEntity> eapps) {
        // Stores the caller's list by reference, so later changes to that list show through
        // getEapps.
        this.eapps = eapps;
    }
}
