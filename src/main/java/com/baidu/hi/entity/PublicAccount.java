/*
 * Models a public account in the user list: its id, display data, follow and block state, and two
 * JSON strings that are parsed into a button menu and an action list when set. Several accessors
 * are aliases: getImid and getPubId return the id, getIconUrl and getTitle the head url,
 * getSubtitle and getDisplayName the name, and the seq accessors share lastMessageId. authMode
 * falls back to a value derived from block until it is set explicitly.
 */
package com.baidu.hi.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class PublicAccount extends AbstractUserItem implements Serializable {

    private long id; // 公众号ID

    private String name; // 公众号名称

    private String headUrl; // 头像
    private int order;
    private long lastMessageId; // 公众号最新一条消息id

    private int ability;

    private String description; // 介绍

    private String statusText; //状态

    private long updateTime;

    private boolean followed; //是否已关注

    private int block;

    /**
     * -1 marks the mode as not set; getAuthMode then derives it from block.
     */
    private int authMode = -1;

    private String verify_info = null;

    /**
     * menu and actions are only written by setMenuJson and setActionsJson, which parse the JSON
     * strings below.
     */
    private ButtonMenuConfig menu;

    private ActionItemList actions;

    private int state;

    private String menuJson;

    private String actionsJson;

    private int source;

    /**
     * Stays -1 until setCorpId is called.
     */
    private long corpId = -1;

    private long agentId;

    private long lastModified;

    private String greeting;

    public PublicAccount() {
    }

    public ButtonMenuConfig getMenu() {
        return menu;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public String getTitle() {
        return headUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The account's icon: its head url. */
    public String getIconUrl() {
        return headUrl;
    }

    /** The public account's id. */
    public long getPubId() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }


    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getImid() {
        return id;
    }

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    public ActionItemList getActions() {
        return actions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlock() {
        return block;
    }

    /**
     * An explicit mode wins; otherwise block 0 gives 1 and any other block gives 3. Example:
     * authMode -1 and block 2 return 3.
     */
    public int getAuthMode() {
        if (authMode == -1) {
            return block == 0 ? 1 : 3;
        } else {
            return authMode;
        }
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    public void setVerifyInfo(String verify_info) {
        this.verify_info = verify_info;
    }

    public String getVerifyInfo() {
        return verify_info;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    /**
     * Fixed at 7 for every account, whatever its fields.
     */
    public int getChatType() {
        return 7;
    }

    @Override
    public String getSubtitle() {
        return name;
    }

    /**
     * Always 0; no field feeds it.
     */
    @Override
    public int getStatus() {
        return 0;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * Reads and writes the same lastMessageId field as getLastMessageId, so setting the seq
     * replaces the id.
     */
    public long getLastMessageSeq() {
        return lastMessageId;
    }

    public void setLastMessageSeq(long lastMessageSeq) {
        this.lastMessageId = lastMessageSeq;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long coprId) {
        this.corpId = coprId;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    /**
     * Lm is the lastModified field; setLm stores its argument there unchanged.
     */
    public long getLm() {
        return lastModified;
    }

    public void setLm(long version) {
        this.lastModified = version;
    }

    public String getMenuJson() {
        return menuJson;
    }

    /**
     * The raw string is always stored, but parsing runs only when it is non-empty. Null or an
     * empty string leaves any earlier menu in place, while text that fails to parse sets menu to
     * null.
     */
    public void setMenuJson(String menuJson) {
        this.menuJson = menuJson;
        if (!TextUtils.isEmpty(menuJson)) {
            menu = ButtonMenuConfig.parseButtons(menuJson);
        }
    }

    public String getActionsJson() {
        return actionsJson;
    }

    /**
     * Same rule as setMenuJson: empty input keeps the old action list, and text that fails to
     * parse clears it to null.
     */
    public void setActionsJson(String actionsJson) {
        this.actionsJson = actionsJson;
        if (!TextUtils.isEmpty(actionsJson)) {
            actions = ActionItemList.parseItems(actionsJson);
        }
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }
}
