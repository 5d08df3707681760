package com.baidu.hi.eapp.entity.json;

import com.baidu.hi.BaseJsonEntity;

/**
 * json entity.
 */
public class EappJsonEntity extends BaseJsonEntity {

    /**
     * Field names keep snake_case and every accessor repeats that spelling, so renaming one field
     * means renaming its getter and setter too.
     */
    private long corp_id;

    private long agent_id;

    private long puid;

    /**
     * String fields stay null until set, and their getters return null in that case.
     */
    private String name;

    private String description;

    private String logo;

    /**
     * Kept as a raw String; nothing in this class parses or checks it, so any content passes
     * through unchanged.
     */
    private String profile_json;

    /**
     * Numeric fields are primitives, so an unset value reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    private int js_permission;

    private int block;

    private int alerts;

    private int order;

    private int func;

    private int data_code;

    /**
     * Held as long like the id fields; narrowing it to int would cut off values above
     * Integer.MAX_VALUE.
     */
    private long lm;

    /**
     * Get agent id.
     * @return agent id.
     */
    public long getAgent_id() {
        return agent_id;
    }

    /**
     * Set agent id.
     * @param agent_id agent id.
     */
    public void setAgent_id(final long agent_id) {
        this.agent_id = agent_id;
    }

    /**
     * Get corp id.
     * @return corp id.
     */
    public long getCorp_id() {
        return corp_id;
    }

    /**
     * Set corp id.
     * @param corp_id corp id.
     */
    public void setCorp_id(final long corp_id) {
        this.corp_id = corp_id;
    }

    /**
     * Get puid.
     * @return puid.
     */
    public long getPuid() {
        return puid;
    }

    /**
     * Set puid.
     * @param puid puid.
     */
    public void setPuid(final long puid) {
        this.puid = puid;
    }

    /**
     * Get name.
     * @return name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set name.
     * @param name name.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Get description.
     * @return description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description.
     * @param description description.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Get logo.
     * @return logo.
     */
    public String getLogo() {
        return logo;
    }

    /**
     * Set logo.
     * @param logo logo.
     */
    public void setLogo(final String logo) {
        this.logo = logo;
    }

    /**
     * Get profile_json.
     * @return profile_json.
     */
    public String getProfile_json() {
        return profile_json;
    }

    /**
     * Set profile_json.
     * @param profile_json profile_json.
     */
    public void setProfile_json(final String profile_json) {
        this.profile_json = profile_json;
    }

    /**
     * Get js_permission.
     * @return js_permission.
     */
    public int getJs_permission() {
        return js_permission;
    }

    /**
     * Set js_permission.
     * @param js_permission js_permission.
     */
    public void setJs_permission(final int js_permission) {
        this.js_permission = js_permission;
    }

    /**
     * Get block.
     * @return block.
     */
    public int getBlock() {
        return block;
    }

    /**
     * Set block.
     * @param block block.
     */
    public void setBlock(final int block) {
        this.block = block;
    }

    /**
     * Get alerts.
     * @return alerts.
     */
    public int getAlerts() {
        return alerts;
    }

    /**
     * Set alerts.
     * @param alerts alerts.
     */
    public void setAlerts(final int alerts) {
        this.alerts = alerts;
    }

    /**
     * Get order.
     * @return order.
     */
    public int getOrder() {
        return order;
    }

    /**
     * Set order.
     * @param order order.
     */
    public void setOrder(final int order) {
        this.order = order;
    }

    /**
     * Get func.
     * @return func.
     */
    public int getFunc() {
        return func;
    }

    /**
     * Set func.
     * @param func func.
     */
    public void setFunc(final int func) {
        this.func = func;
    }

    /**
     * Get lm.
     * @return lm.
     */
    public long getLm() {
        return lm;
    }

    /**
     * Set lm.
     * @param lm lm.
     */
    public void setLm(final long lm) {
        this.lm = lm;
    }

    /**
     * Get Data code.
     * @return Data code.
     */
    public int getData_code() {
        return data_code;
    }

    /**
     * Set Data code.
     * @param data_code Data code.
     */
    public void setData_code(final int data_code) {
        this.data_code = data_code;
    }
}
