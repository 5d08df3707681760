package com.baidu.hi.eapp.entity.json;

/**
 * A medal shown on an employee's profile, as the server sends it: small and detail icons, what it
 * is and why it was given.
 */
public class MedalsEntity {
    private String icon_small;
    private String icon_detail;
    private String desc;
    private String reason;

    public String getIcon_small() {
        return icon_small;
    }

    public void setIcon_small(String icon_small) {
        this.icon_small = icon_small;
    }

    public String getIcon_detail() {
        return icon_detail;
    }

    public void setIcon_detail(String icon_detail) {
        this.icon_detail = icon_detail;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
