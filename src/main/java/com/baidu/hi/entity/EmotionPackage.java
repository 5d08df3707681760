/*
 * An emoticon package record with an id, name, count, size, description, status, type, links,
 * price, rank and display order. It is Parcelable: writeToParcel writes thirteen fields, and
 * readFromParcel, called by the Parcel constructor, reads them back in the same order. The
 * selected flag is UI state kept outside the Parcel, so an unparcelled package always starts
 * unselected.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 表情包
 */
public class EmotionPackage implements Parcelable {

    /** 表情ID. */
    public int emotionId;

    /** 表情名字. */
    public String name;

    /** 表情张数. */
    public int amount;

    /** 表情大小. */
    public long size;

    /** 表情相关说明. */
    public String description;

    /** 是否推荐. */
    public int recommendation;

    /** 表情状态. */
    public int status;

    /** 表情类型. */
    public int type;

    /** 表情URL. */
    public String url;

    /** 表情logo. */
    public String thumbnail;

    /** 表情价格. */
    public String price;

    /** 表情等级. */
    public int rank;

    /** 显示顺序. */
    public int order;

    /**
     * Private and not parcelled. toString also leaves it out.
     */
    private boolean selected;

    public EmotionPackage() {
        super();
    }

    EmotionPackage(Parcel in) {
        // Fills every parcelled field. This constructor is the only caller.
        readFromParcel(in);
    }

    /**
     * The getters and setters wrap the public fields. amount and type have no accessor, so they
     * can be reached only directly.
     */
    public int getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(int emotionId) {
        this.emotionId = emotionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRecommendation(int recommendation) {
        this.recommendation = recommendation;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The order here must mirror writeToParcel field by field, with ints read as ints and longs as
     * longs. A mismatch misreads every field after it.
     */
    private void readFromParcel(Parcel parcel) {
        // 从Parcel中读取数据
        emotionId = parcel.readInt();
        name = parcel.readString();
        amount = parcel.readInt();
        // size is a long, unlike the int fields around it, so it is read with readLong.
        size = parcel.readLong();
        description = parcel.readString();
        recommendation = parcel.readInt();
        status = parcel.readInt();
        type = parcel.readInt();
        url = parcel.readString();
        thumbnail = parcel.readString();
        price = parcel.readString();
        rank = parcel.readInt();
        order = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 写入Parcel
        dest.writeInt(emotionId);
        dest.writeString(name);
        dest.writeInt(amount);
        dest.writeLong(size);
        dest.writeString(description);
        dest.writeInt(recommendation);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(thumbnail);
        dest.writeString(price);
        dest.writeInt(rank);
        dest.writeInt(order);
    }

    @Override
    public String toString() {
        // Prints emotionId under the label emotionID and recommendation under isRecommendation.
        // The selected flag is not included.
        return "Expression[" + "emotionID=" + emotionId + ", name=" + name + ", amount=" + amount + ", size=" + size + ", description=" + description
                + ", isRecommendation=" + recommendation + ", status=" + status + ", type=" + type + ", url=" + url + ", thumbnail=" + thumbnail + ", price="
                + price + ", rank=" + rank + ", order=" +order + "]";
    }

    /**
     * Android calls createFromParcel to rebuild a package and newArray to size arrays for
     * parcelled lists.
     */
    public static final Parcelable.Creator<EmotionPackage> CREATOR = new Parcelable.Creator<EmotionPackage>() {
        @Override
        public EmotionPackage createFromParcel(Parcel in) {
            return new EmotionPackage(in);
        }

        @Override
        public EmotionPackage[] newArray(int size) {
            return new EmotionPackage[size];
        }
    };
}
