/*
 * Plain holder for one app update check result: the update state, download URL, version, release
 * notes, signature and force-update flag, filled through its setters or the public fields and
 * rendered for logging by toString.
 */
package com.baidu.hi.entity;

/**
 * 版本更新实体类
 */
public class AutoUpdateEntity {
    public int updateState;
    public String url;
    public String version;
    public String detail;
    public String sign;
    public int forceUpdate;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        // The state is labelled "update" rather than updateState, so log searches must use that
        // key.
        return "AutoUpdateEntity [update=" + updateState + ", url=" + url + ", version=" + version + ", detail=" + detail + ", sign=" + sign + ", forceUpdate=" + forceUpdate + "]";
    }
}
