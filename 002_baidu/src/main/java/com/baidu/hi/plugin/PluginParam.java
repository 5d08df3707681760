package com.baidu.hi.plugin;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginParam implements Parcelable {

    public static final Creator<PluginParam> CREATOR = new Creator<PluginParam>() {
        @Override
        public PluginParam createFromParcel(Parcel in) {
            return new PluginParam(in);
        }

        @Override
        public PluginParam[] newArray(int size) {
            return new PluginParam[size];
        }
    };

    PluginParam(Parcel in) {
        agentId = in.readLong();
        appAgentId = in.readLong();
        corpId = in.readLong();
        puid = in.readLong();
        type = in.readInt();
        name = in.readString();
        description = in.readString();
        logo = in.readString();
        lm = in.readLong();
    }

    public PluginParam() {

    }

    private long agentId;
    private long appAgentId;
    private long corpId;
    private long puid;
    private int type;
    private String name;
    private String description;
    private String logo;
    private long lm;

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

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.agentId);
        dest.writeLong(this.appAgentId);
        dest.writeLong(this.corpId);
        dest.writeLong(this.puid);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.logo);
        dest.writeLong(this.lm);
    }
}
