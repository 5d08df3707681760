/*
 * Describes one extension entry of an app as parsed from JSON. It holds the extension point, a
 * function code or list of codes, an ID, a query value, menu display settings, and a nested
 * ExtArgs block with display text, icon, action URL, order and scope. JSONField annotations bind
 * snake_case JSON keys to camelCase fields. EappEntity.getExtensions builds these from its
 * extension string and then calls setAgentId with the owning app's ID.
 */
package com.baidu.hi.eapp.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

import java.io.Serializable;
import java.util.List;

public class EappExtensionEntity extends BaseEntity {
    /**
     * Bound to agent_id, but EappEntity.getExtensions overwrites it with the owning app's agentId
     * after parsing.
     */
    @JSONField(name="agent_id")
    private long agentId;//应用的id
    /**
     * These menu fields carry no JSONField annotation, so they map by their own property names.
     */
    private boolean menuEnable;//是否启用菜单
    private String menuEffect;//应用菜单图标样式
    private String menuDesc; //菜单描述
    /*
    扩展点
    */
    @JSONField(name="ext_point")
    private String extPoint;
    /*
    扩展中的具体功能
    * */
    @JSONField(name="ext_func")
    private int extFunc;
    /**
     * Bound to ext_id and kept as a string.
     */
    @JSONField(name="ext_id")
    private String extId;
    /**
     * A list of function codes held alongside the single extFunc. The two are filled independently
     * from ext_funcs and ext_func.
     */
    @JSONField(name="ext_funcs")
    private List<Integer> extFuncs;
    /*
    扩展功能的相关配置
    * */
    @JSONField(name="ext_args")
    private ExtArgs extArgs;

    /**
     * Bound to ext_query and held as an int.
     */
    @JSONField(name="ext_query")
    private int extQuery;

    public long getAgentId() {
        return agentId;
    }

    public String getMenuEffect() {
        return menuEffect;
    }

    public void setMenuEffect(String menuEffect) {
        this.menuEffect = menuEffect;
    }

    /**
     * This boolean getter uses a get prefix instead of is and returns menuEnable directly.
     */
    public boolean getMenuEnable() {
        return menuEnable;
    }

    public void setMenuEnable(boolean value) {
        menuEnable = value;
    }

    public String getMenuDesc() {
        return menuDesc;
    }

    public void setMenuDesc(String menuDesc) {
        this.menuDesc = menuDesc;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public String getExtPoint() {
        return extPoint;
    }

    public void setExtPoint(String extPoint) {
        this.extPoint = extPoint;
    }

    public List<Integer> getExtFuncs() {
        return extFuncs;
    }

    public void setExtFuncs(List<Integer> extFuncs) {
        this.extFuncs = extFuncs;
    }

    public int getExtFunc() {
        return extFunc;
    }

    public void setExtFunc(int extFunc) {
        this.extFunc = extFunc;
    }

    public ExtArgs getExtArgs() {
        return extArgs;
    }

    public void setExtArgs(ExtArgs extArgs) {
        this.extArgs = extArgs;
    }

    public int getExtQuery() {
        return extQuery;
    }

    public void setExtQuery(int extQuery) {
        this.extQuery = extQuery;
    }

    /**
     * Nested configuration block read from ext_args. It declares Serializable, so it can be passed
     * through Java serialization on its own.
     */
    public static class ExtArgs extends BaseEntity implements Serializable {
        private String desc;
        /**
         * Held as a plain int; no decoding of its value happens here.
         */
        private int display;
        /**
         * Localized description bound to i18n_desc, stored next to the plain desc.
         */
        @JSONField(name="i18n_desc")
        private String i18nDesc;
        private String icon;
        private String name;
        /**
         * Bound to action_url and stored as a plain string.
         */
        @JSONField(name = "action_url")
        private String actionUrl;
        /**
         * Sort position within the extension config, held as an int.
         */
        private int order;
        /**
         * Localized name bound to i18n_name, stored next to the plain name.
         */
        @JSONField(name = "i18n_name")
        private String i18nName;
        /**
         * Stored as plain text with no parsing in this class.
         */
        private String scope;

        public String getActionUrl() {
            return actionUrl;
        }

        public void setActionUrl(String actionUrl) {
            this.actionUrl = actionUrl;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
        public String getI18nName() {
            return i18nName;
        }

        public void setI18nName(String i18nName) {
            this.i18nName = i18nName;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public String getI18nDesc() {
            return i18nDesc;
        }

        public void setI18nDesc(String i18nDesc) {
            this.i18nDesc = i18nDesc;
        }

        public int getDisplay() {
            return display;
        }

        public void setDisplay(int display) {
            this.display = display;
        }
    }

}
