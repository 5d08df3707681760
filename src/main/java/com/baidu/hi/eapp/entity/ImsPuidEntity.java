/*
 * Holds one pairing of a cloud PUID with an ims value as a plain mutable bean. Both fields are 0
 * until they are set.
 */
package com.baidu.hi.eapp.entity;

public class ImsPuidEntity {

    private long puid; // 云端PUID
    private long ims;

    public long getPuid() {
        return puid;
    }

    public void setPuid(long puid) {
        this.puid = puid;
    }

    public long getIms() {
        return ims;
    }

    public void setIms(long ims) {
        this.ims = ims;
    }
}
