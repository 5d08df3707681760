/*
 * Models one enterprise app as shown in the app list. It combines IDs, display data, install
 * details and flags, all set through plain setters. Two values are derived on demand:
 * getPackageName cuts the package part out of path, and getExtensions lazily parses the extension
 * JSON string into EappExtensionEntity objects, stamps each with this app's agentId, and caches
 * the list. Only agentId decides equals and hashCode, while sorting uses order. clone goes through
 * cloneEntity, so both share one copy path.
 */
package com.baidu.hi.eapp.entity;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 企业服务号数据类
 */
public class EappEntity extends EappItem implements Cloneable, Comparable{
    private long agentId;// 应用ID
    private long appAgentId;
    private long corpId;// 企业ID
    private long puid; // 云端PUID
    private String description; // 消息描述
    private String logo;  // LOGO图标路径
    private int alerts; // 总提醒数量
    private long order; // 顺序
    private boolean isNew;
    private String name; // 企业应用名称
    private int type;// 应用类型
    private long lm;//更新时间
    private String extension;
    private int appFlags;// app标记位
    private int commonType; // 手动标记常用应用，1 为常用
    // 应用签名
    private String md5="";

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to cloneEntity, so both entry points produce the same super.clone() copy and
        // the same CloneNotSupportedException behavior.
        return cloneEntity();
    }

    private int appKind;
    private String appUrl;
    private String appSource;
    public boolean isCommon() {
        return commonType == 1;
    }
    // 应用模式
    private int appMode;
    // 应用等级
    private int appLevel;
    private int appRank;
    // 应用版本号
    private long appVersionCode;
    // 是否被隐藏
    private boolean hidden;
    /**
     * Starts non-null, so getPackageName takes the split branch even on a fresh instance and
     * returns this default whole.
     */
    private String path = "a";
    private int position;
    private String appIntro;
    // 由 extension 解析得到的扩展列表，首次读取时生成
    private List<EappExtensionEntity> extensions;
    /**
     * Starts at 0 and changes only through setState.
     */
    private int state=0;

    private int classId;
    private long appGroupId;// 产品组ID
    private long appTime;

    /**
     * Starts as an empty string, so toString prints an empty domain rather than null for a fresh
     * instance.
     */
    private String domain = "";

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getCommonType() {
        return commonType;
    }

    public void setCommonType(int commonType) {
        this.commonType = commonType;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }


    public void setAppIntro(String appIntro) {
        this.appIntro = appIntro;
    }

    public String getAppIntro() {
        return appIntro;
    }

    private boolean pinned;
    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public long getAppAgentId() {
        return appAgentId;
    }

    public void setAppAgentId(long appAgentId) {
        this.appAgentId = appAgentId;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public long getPuid() {
        return puid;
    }

    public void setPuid(long puid) {
        this.puid = puid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getAlerts() {
        return alerts;
    }

    public void setAlerts(int alerts) {
        this.alerts = alerts;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getLm() {
        return lm;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public void setAppFlags(int appFlags) {
        this.appFlags = appFlags;
    }

    public int getAppMode() {
        return appMode;
    }

    public void setAppMode(int appMode) {
        this.appMode = appMode;
    }

    public int getAppKind() {
        return appKind;
    }

    public void setAppKind(int appKind) {
        this.appKind = appKind;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppSource() {
        return appSource;
    }

    public void setAppSource(String appSource) {
        this.appSource = appSource;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(long appGroupId) {
        this.appGroupId = appGroupId;
    }

    public long getAppTime() {
        return appTime;
    }

    public void setAppTime(long agentTime) {
        this.appTime = agentTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getAppRank() {
        return appRank;
    }

    public void setAppRank(int appRank) {
        this.appRank = appRank;
    }

    public int getAppLevel() {
        return appLevel;
    }

    public void setAppLevel(int appLevel) {
        this.appLevel = appLevel;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(long appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getPackageName() {
        // The result stays empty when path is null or when splitting fails.
        String result = "";
        if (path != null) {
            try {
                // Takes the text before the first ';'. For example, "com.example.app;extra" gives
                // "com.example.app", and a path without ';' comes back whole. A path of only ";"
                // splits into an empty array, so indexing throws and the catch keeps the empty
                // result.
                result = path.split(";")[0];
            } catch (Exception e) {
                // Only logs, so the method still returns the empty string instead of propagating
                // the exception.
                LogUtil.E("getPackageName", "getPackageName split error");
            }
        }
        return result;
    }

    public List<EappExtensionEntity> getExtensions() {
        // Parses only on the first call and returns the cached list afterwards. A setExtension or
        // setAgentId made after that first call does not change what is returned.
        if(extensions== null){
            extensions = JSONArray.parseArray(extension, EappExtensionEntity.class);
            // A null parse result is replaced with an empty list so callers can iterate without
            // checking for null.
            if(extensions== null){
                extensions = new ArrayList<>();
            }

            // Every parsed entry gets this app's agentId, overwriting any agent_id value that the
            // JSON text carried.
            for(EappExtensionEntity entity:extensions){
                entity.setAgentId(agentId);
            }
        }
        return extensions;
    }

    @Override
    public String toString() {
        // Logs only the name, order and domain.
        return "{name->" + this.name + " order->" + this.order + " domain->" + this.domain + "}";
    }

    @Override
    public int getViewType() {
        // Returns 1, unlike EappCategoryEntity's 2, so list code holding EappItem can tell app
        // rows from category rows.
        return 1;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Unchecked cast, so only an EappEntity can be compared; ordering uses order alone via
        // CommonUtils.compare.
        EappEntity h1 = (EappEntity) o;
        return CommonUtils.compare(getOrder(),h1.getOrder());
    }

    @Override public boolean equals(Object o) {
        if (o instanceof EappEntity) {
            long agentId = ((EappEntity) o).getAgentId();
            // Only agentId is compared: two entities with the same agentId but different names or
            // orders are equal, which matches hashCode.
            return agentId == getAgentId();
        }
        return super.equals(o);
    }

    @Override public int hashCode() {
        // Folds the 64-bit agentId into an int by XOR-ing its two halves. For example, agentId 5
        // hashes to 5. This stays consistent with equals, which uses agentId alone.
        return (int) (agentId ^ (agentId >>> 32));
    }

    public EappEntity cloneEntity() throws CloneNotSupportedException{
        // super.clone() can succeed because this class implements Cloneable. No field is
        // re-created or reset here after the copy is made.
        return (EappEntity)super.clone();
    }
}
