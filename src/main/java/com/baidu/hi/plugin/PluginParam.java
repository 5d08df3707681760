/*
 * Carries nine plugin fields across process boundaries as an Android Parcelable. Setters fill an
 * instance, writeToParcel flattens it, and CREATOR rebuilds a copy on the receiving side through
 * the package-private Parcel constructor. The no-argument constructor leaves every long and int at
 * zero and every string null until a setter runs.
 */
package com.baidu.hi.plugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Value object sent across the binder by getPluginParam. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order.
 */
public class PluginParam implements Parcelable {
    private long agentId;
    private long appAgentId;
    private long corpId;
    private String description;
    private long lm;
    private String logo;
    private String name;
    private long puid;
    private int type;

    public PluginParam() {
    }

    /**
     * Reads fields in wire order, not declaration order: the four longs ending with puid, then
     * type, then the three strings, with lm last. Swapping any two reads would shift every later
     * field onto the wrong value.
     */
    PluginParam(final Parcel source) {
        this.agentId = source.readLong();
        this.appAgentId = source.readLong();
        this.corpId = source.readLong();
        this.puid = source.readLong();
        this.type = source.readInt();
        this.name = source.readString();
        this.description = source.readString();
        this.logo = source.readString();
        this.lm = source.readLong();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits because every field is a
        // primitive or a String.
        return 0;
    }

    public long getAgentId() {
        return this.agentId;
    }

    public long getAppAgentId() {
        return this.appAgentId;
    }

    public long getCorpId() {
        return this.corpId;
    }

    public String getDescription() {
        return this.description;
    }

    public long getLm() {
        return this.lm;
    }

    public String getLogo() {
        return this.logo;
    }

    public String getName() {
        return this.name;
    }

    public long getPuid() {
        return this.puid;
    }

    public int getType() {
        return this.type;
    }

    public void setAgentId(final long agentId) {
        this.agentId = agentId;
    }

    public void setAppAgentId(final long appAgentId) {
        this.appAgentId = appAgentId;
    }

    public void setCorpId(final long corpId) {
        this.corpId = corpId;
    }

    public void setDescription(final java.lang.String description) {
        this.description = description;
    }

    public void setLm(final long lm) {
        this.lm = lm;
    }

    public void setLogo(final java.lang.String logo) {
        this.logo = logo;
    }

    public void setName(final java.lang.String name) {
        this.name = name;
    }

    public void setPuid(final long puid) {
        this.puid = puid;
    }

    public void setType(final int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This sequence must match the constructor's reads one for one, so a new field has to be
        // added at the same position in both places.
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

    /**
     * Android unmarshalling looks up a public static field named exactly CREATOR, so this field
     * must keep its name, modifiers and type.
     */
    public static final Creator<PluginParam> CREATOR = new Creator<PluginParam>() {
        @Override
        public PluginParam createFromParcel(final Parcel source) {
            // Delegates to the package-private constructor, which consumes exactly the values
            // writeToParcel wrote.
            return new PluginParam(source);
        }

        public PluginParam[] newPluginParamArray(final int size) {
            return new PluginParam[size];
        }

        @Override
        public PluginParam[] newArray(int size) {
            // Delegates to newPluginParamArray, which returns an array whose slots are all null
            // until the framework fills them.
            return newPluginParamArray(size);
        }
    };
}
