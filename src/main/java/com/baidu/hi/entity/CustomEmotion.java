/*
 * Holds one emotion, with private stored fields behind getters and setters plus public flags used
 * for display. Several accessors are aliases over the same fields: getKind and setSourceType use
 * official; getPosition, setPosition and setDisplayOrder use sequence; getUrl and setUrl use fid;
 * setEmotionPackageId uses packageId. toJson and fromJson carry only fid, type, official and size.
 */
package com.baidu.hi.entity;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * 自定义表情
 *
 */
public class CustomEmotion {
    /**
     * These are the stored fields; of them, only fid, type, official and size travel through JSON.
     */
    private int id;
    private int packageId;
    private String name;
    private String type;
    private String md5;
    private int official;
    private int order;
    private long cid;
    private int sequence;
    private int status;
    private long size;
    private String fid;
    private int ownerId;

    public int displayType = 0;

    public boolean isEmoji = false;
    public boolean isRemote = false;
    public boolean isGif = false;
    //cface
    public boolean isCface = false;
    public Drawable icon;
    public String desc;
    public String previewUrl;
    public boolean isSelected = false;
    public boolean enabled;
    public boolean downloaded;
    /** A grid cell of the extra (non-default) emotion set. */
    public boolean isExtraEmotion;
    /** Resource of a built-in emotion's image. */
    public int drawableId;
    /** Built-in emotions carry the text code that stands for them in a message. */
    public boolean hasCode;
    public String code;
    /** Download progress; -1 before it starts. */
    private int progress;

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The kind is the emotion's source type (official). */
    public int getKind() {
        return official;
    }

    public void setSourceType(int sourceType) {
        setOfficial(sourceType);
    }

    public void setEmotionPackageId(int emotionPackageId) {
        setPackageId(emotionPackageId);
    }

    /** A sticker's position in the user's list is its sequence (seq column). */
    public int getPosition() {
        return sequence;
    }

    /**
     * setDisplayOrder calls this method, which calls setSequence, so all three names end in the
     * one sequence field.
     */
    public void setPosition(int position) {
        setSequence(position);
    }

    public void setDisplayOrder(int displayOrder) {
        setPosition(displayOrder);
    }

    /** A synced sticker's url is stored as its fid. */
    public String getUrl() {
        return fid;
    }

    public void setUrl(String url) {
        setFid(url);
    }

    /**
     * The rank is boxed, so it starts as null and stays null when no rank is given.
     */
    public Integer rank;

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Prints only the stored fields, under the label ExpressContent; ownerId, rank and the display
     * flags are left out.
     */
    @Override
    public String toString() {
        StringBuilder expressionBuilder = new StringBuilder();

        expressionBuilder.append("ExpressContent[");
        expressionBuilder.append("_id=");
        expressionBuilder.append(id);

        expressionBuilder.append(", packageID=");
        expressionBuilder.append(packageId);

        expressionBuilder.append(", name=");
        expressionBuilder.append(name);

        expressionBuilder.append(", type=");
        expressionBuilder.append(type);

        expressionBuilder.append(", md5=");
        expressionBuilder.append(md5);

        expressionBuilder.append(", official=");
        expressionBuilder.append(official);

        expressionBuilder.append(", order=");
        expressionBuilder.append(order);

        expressionBuilder.append(", cid=");
        expressionBuilder.append(cid);

        expressionBuilder.append(", size=");
        expressionBuilder.append(size);

        expressionBuilder.append(", status=");
        expressionBuilder.append(status);

        expressionBuilder.append(", sequence=");
        expressionBuilder.append(sequence);

        expressionBuilder.append(", fid=");
        expressionBuilder.append(fid);

        expressionBuilder.append("]");

        return expressionBuilder.toString();
    }

    public void fromJson(String contentFile) {
        // Null or empty text leaves the object untouched.
        if (TextUtils.isEmpty(contentFile)) {
            return;
        }

        try {
            // Numbers are read with getString, which gives their text, so the numeric official and
            // size that toJson writes come back: {"fid":"a","type":"gif","official":1,"size":2048}
            // sets official to 1 and size to 2048.
            JSONObject jsonObject = JSON.parseObject(contentFile);
            // fid and type are overwritten even when their keys are absent, in which case they
            // become null.
            fid = jsonObject.getString("fid");
            type = jsonObject.getString("type");

            String sOfficial = jsonObject.getString("official");
            if (!TextUtils.isEmpty(sOfficial)) {
                // An empty or missing official keeps its current value; non-numeric text raises
                // NumberFormatException, which the JSONException handler does not catch.
                official = Integer.valueOf(sOfficial);
            }

            String sSize = jsonObject.getString("size");
            if (!TextUtils.isEmpty(sSize)) {
                size = Long.valueOf(sSize);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJson() {
        // Writes exactly the four fields that fromJson reads, with official and size as JSON
        // numbers, so the two methods round-trip.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fid", fid);
        jsonObject.put("type", type);
        jsonObject.put("official", official);
        jsonObject.put("size", size);
        return jsonObject.toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getOfficial() {
        return official;
    }

    public void setOfficial(int official) {
        this.official = official;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

}
