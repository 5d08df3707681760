/*
 * Mirrors the detailed JSON record of one app or public account. Its snake_case fields and
 * accessor names match the JSON keys so fastjson can fill them. It combines identity values,
 * display data, cached page content such as profile, menu and web_cache, and per-platform install
 * data for Android, iOS, mobile and web. Most fields stay at Java defaults when the JSON omits
 * them, but a handful start with explicit values. No field is derived from another: every accessor
 * reads or writes exactly one field.
 */
package com.baidu.hi.eapp.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

import java.util.List;

/**
 * @brief   复杂类型的应用及公共号数据实体类
 */
public class EappAndPublicComplexJsonEntity extends BaseEntity {
    /**
     * Accessors are named getAgent_id and setAgent_id, so the bean property matches the JSON key
     * agent_id. The other snake_case fields follow the same pattern.
     */
    private long agent_id; // 应用ID
    private long puid; // 公共号PUID
    private long corp_id; // 企业号ID
    private int block; // 公共号阻塞情况
    /**
     * Held in a byte, so only values from -128 to 127 can be represented.
     */
    private byte js_permission; // 权限控制
    private int func; // 服务管理选项
    private int alerts; // 服务号提醒条数
    private String name; // 企业应用名称
    private int type;// 应用类型
    private String logo;  // LOGO图标路径
    private int order; // 顺序
    /**
     * Stored independently of class_id; nothing in this class links the two classification IDs.
     */
    private int spec_class_id;     // 自定义分类id
    private int auth_confirm_status; // 授权确认状态
    private String description; // 消息描述
    /**
     * Stored exactly as received, with no unit conversion or comparison done here.
     */
    private long last_update_time; // 上一次拉取详情页数据时间
    private int data_code;
    private String profile; // 详情页信息
    private String menu; // 菜单
    private String web_cache; // WEB缓存地址
    /**
     * Kept as raw JSON text, and nothing in this class parses it.
     */
    private String verify_info; //验证公众号授权状态信息(JSON字符串)
    private long lm;//更新时间
    /**
     * Starts at 1, so a record whose JSON lacks this key keeps 1 rather than 0.
     */
    private int ability = 1;//服务能力

    /**
     * Starts at -1 instead of 0, so a missing key stays distinguishable from a received 0.
     * android_type and frame_type use the same -1 start.
     */
    private int m_install_type = -1;
    private String android_pkg_name; //android安装包名
    private String android_url; //android下载地址
    private int android_type = -1;

    private int frame_type = -1; // frame解析标识
    private String frame_url;

    private int android_ver; //android版本号
    private long app_agent_id;
    private String ios_url; //ios应用地址
    private String ios_install_url; //ios安装应用地址
    /**
     * The two checksum strings are stored as received, and nothing here compares them against
     * anything.
     */
    private String frame_md5;
    private String android_md5;
    private int m_install_ver; //移动端安装版本号
    private String mobile_url; //移动端URL
    private String web_url;
    private int class_id;     // 应用分类id
    private int nopwd_status; //是否强制登录
    /**
     * Starts true, so a record without a followed key counts as followed.
     */
    private boolean followed = true; // 默认已关注
    private String pic_url;
    /**
     * The JSON key is "new", which is a Java keyword, so the annotation maps it onto the isNew
     * field.
     */
    @JSONField(name = "new")
    private boolean isNew;//是否是新的
    /**
     * Raw extension text, stored without parsing in this class.
     */
    private String extension;//扩展字段
    private int frame_ver; //frame版本号
    /**
     * A list here, while EappEntity holds domain as a single String, so copying between the two
     * needs an explicit conversion.
     */
    private List<String> domain;

    /**
     * Returns the stored list reference itself, so changes made through it affect this entity.
     */
    public List<String> getDomain() {
        return domain;
    }

    public void setDomain(List<String> domain) {
        this.domain = domain;
    }

    public int getNopwd_status() {
        return nopwd_status;
    }

    public void setNopwd_status(int nopwd_status) {
        this.nopwd_status = nopwd_status;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public int getClass_id() {
        return class_id;
    }

    public void setClass_id(int class_id) {
        this.class_id = class_id;
    }

    public int getSpec_class_id() {
        return spec_class_id;
    }

    public void setSpec_class_id(int spec_class_id) {
        this.spec_class_id = spec_class_id;
    }

    public int getAuth_confirm_status() {
        return auth_confirm_status;
    }

    public void setAuth_confirm_status(int auth_confirm_status) {
        this.auth_confirm_status = auth_confirm_status;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setWeb_cache(String web_cache) {
        this.web_cache = web_cache;
    }


    public String getWeb_cache() {
        return web_cache;
    }


    public long getAgent_id() {
        return agent_id;
    }

    public void setAgent_id(long agent_id) {
        this.agent_id = agent_id;
    }

    public long getCorp_id() {
        return corp_id;
    }

    public void setCorp_id(long corp_id) {
        this.corp_id = corp_id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getM_install_type() {
        return m_install_type;
    }

    public void setM_install_type(int m_install_type) {
        this.m_install_type = m_install_type;
    }

    public int getM_install_ver() {
        return m_install_ver;
    }

    public void setM_install_ver(int m_install_ver) {
        this.m_install_ver = m_install_ver;
    }

    public String getMobile_url() {
        return mobile_url;
    }

    public void setMobile_url(String mobile_url) {
        this.mobile_url = mobile_url;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public byte getJs_permission() {
        return js_permission;
    }

    public void setJs_permission(byte js_permission) {
        this.js_permission = js_permission;
    }

    public int getFunc() {
        return func;
    }

    public void setFunc(int func) {
        this.func = func;
    }

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getVerify_info() {
        return verify_info;
    }

    public void setVerify_info(String verify_info) {
        this.verify_info = verify_info;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public long getLast_update_time() {
        return last_update_time;
    }

    public void setLast_update_time(long last_update_time) {
        this.last_update_time = last_update_time;
    }

    public int getData_code() {
        return data_code;
    }

    public void setData_code(int data_code) {
        this.data_code = data_code;
    }

    public int getFrame_type() {
        return frame_type;
    }

    public void setFrame_type(int frame_type) {
        this.frame_type = frame_type;
    }

    public int getFrame_ver() {
        return frame_ver;
    }

    public void setFrame_ver(int frame_ver) {
        this.frame_ver = frame_ver;
    }

    public String getFrame_url() {
        return frame_url;
    }

    public void setFrame_url(String frame_url) {
        this.frame_url = frame_url;
    }

    public int getAndroid_type() {
        return android_type;
    }

    public void setAndroid_type(int android_type) {
        this.android_type = android_type;
    }

    public int getAndroid_ver() {
        return android_ver;
    }

    public void setAndroid_ver(int android_ver) {
        this.android_ver = android_ver;
    }

    public String getAndroid_pkg_name() {
        return android_pkg_name;
    }

    public void setAndroid_pkg_name(String android_pkg_name) {
        this.android_pkg_name = android_pkg_name;
    }

    public String getAndroid_url() {
        return android_url;
    }

    public void setAndroid_url(String android_url) {
        this.android_url = android_url;
    }

    public String getIos_install_url() {
        return ios_install_url;
    }

    public void setIos_install_url(String ios_install_url) {
        this.ios_install_url = ios_install_url;
    }

    public String getIos_url() {
        return ios_url;
    }

    public void setIos_url(String ios_url) {
        this.ios_url = ios_url;
    }

    public long getApp_agent_id() {
        return app_agent_id;
    }

    public void setApp_agent_id(long app_agent_id) {
        this.app_agent_id = app_agent_id;
    }

    public String getFrame_md5() {
        return frame_md5;
    }

    public void setFrame_md5(String frame_md5) {
        this.frame_md5 = frame_md5;
    }

    public String getAndroid_md5() {
        return android_md5;
    }

    public void setAndroid_md5(String android_md5) {
        this.android_md5 = android_md5;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
