/*
 * Lightweight JSON record for the home-page list of apps and public accounts. It holds only IDs,
 * logo, classification, order, update time, type and a new flag. Fields map to snake_case JSON
 * keys through their accessor names, except isNew, which is bound to the key "new". getIs_new
 * exposes the same flag as 0 or 1.
 */
package com.baidu.hi.eapp.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * @brief   应用及公共号数据
 * 首页应用或公共号数据结构
 */
public class EappAndPublicComplexOutlineJsonEntity extends BaseEntity {

    private long puid; // 云端PUID
    private long corp_id;   // 企业ID
    private long agent_id;  // 企业应用AGENT_ID
    private String logo;    // 图标
    private int class_id;     // 分类id
    /**
     * Kept separately from class_id, with no link between the two in this class.
     */
    private int spec_class_id;     // 自定义分类id
    private int order;                // 顺序
    private long lm;                  // 更新时间
    private int type;//应用类型
    /**
     * "new" is a Java keyword, so the field is named isNew and the annotation binds it to that
     * key.
     */
    @JSONField(name = "new")
    private boolean isNew; // 是否有更新

    public int getClass_id() {
        return class_id;
    }

    public void setClass_id(int class_id) {
        this.class_id = class_id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSpec_class_id() {
        return spec_class_id;
    }

    public void setSpec_class_id(int spec_class_id) {
        this.spec_class_id = spec_class_id;
    }

    public int getIs_new() {
        // Derived rather than stored: true gives 1 and false gives 0. Because it is a public
        // getter, fastjson serializing this object would also write an is_new key.
        return isNew() ? 1 : 0;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public long getPuid() {
        return puid;
    }

    public void setPuid(long puid) {
        this.puid = puid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCorp_id() {
        return corp_id;
    }

    public void setCorp_id(long corp_id) {
        this.corp_id = corp_id;
    }

    public long getAgent_id() {
        return agent_id;
    }

    public void setAgent_id(long agent_id) {
        this.agent_id = agent_id;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
