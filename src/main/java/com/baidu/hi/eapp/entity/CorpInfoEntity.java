/*
 * Mutable bean for one corporation's id, names, logo, intro, type, contact, invite text and an
 * attached AppAgentTypeEntity, each read and written through a plain getter and setter.
 */
package com.baidu.hi.eapp.entity;

public class CorpInfoEntity {
    /**
     * Starts at -1 rather than 0 until setCorpId is called, so a fresh object differs from one
     * given id 0.
     */
    private long corpId = -1;
    private String corpName;
    private String corpAbbr;
    private String logo;
    private String corpIntro;
    private int corpType;
    private String corpContact;
    private String staffInviteInfo;
    /**
     * Held by reference: the getter returns and the setter stores the same object, so changes made
     * to it show through this bean.
     */
    private AppAgentTypeEntity appAgentType;

    public AppAgentTypeEntity getAppAgentType() {
        return appAgentType;
    }

    public void setAppAgentType(AppAgentTypeEntity appAgentType) {
        this.appAgentType = appAgentType;
    }
    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getCorpAbbr() {
        return corpAbbr;
    }

    public void setCorpAbbr(String corpAbbr) {
        this.corpAbbr = corpAbbr;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }


    public String getCorpIntro() {
        return corpIntro;
    }

    public void setCorpIntro(String corpIntro) {
        this.corpIntro = corpIntro;
    }

    public int getCorpType() {
        return corpType;
    }

    public void setCorpType(int corpType) {
        this.corpType = corpType;
    }

    public String getCorpContact() {
        return corpContact;
    }

    public void setCorpContact(String corpContact) {
        this.corpContact = corpContact;
    }

    public String getStaffInviteInfo() {
        return staffInviteInfo;
    }

    public void setStaffInviteInfo(String staffInviteInfo) {
        this.staffInviteInfo = staffInviteInfo;
    }

    @Override
    public String toString() {
        // Lists only corpId, corpName, logo and staffInviteInfo; the abbreviation, intro, type,
        // contact and agent type are left out.
        return " corpId = " + corpId
                + ", corpName = " + corpName
                + ", logo = " + logo
                + ", staffInviteInfo = " + staffInviteInfo
                + "";
    }
}
