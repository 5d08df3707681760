/*
 * Holds puid and lm as longs; no JSON names are remapped, so the keys follow the property names.
 */
package com.baidu.hi.eapp.entity.json;

import com.baidu.hi.BaseEntity;

public class PublicIdsJsonEntity extends BaseEntity {

    private long puid;

    private long lm;

    public long getPuid() {
        return puid;
    }

    public void setPuid(long puid) {
        this.puid = puid;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

}
