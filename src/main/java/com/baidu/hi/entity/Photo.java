/*
 * Models one photo or video item in a selection: its path, ids, selection and download flags, an
 * optional linked chat message and a file size. It is passed between Android components as a
 * Parcel. The parcel carries path, id, selected position, the five flags, original path and size.
 * messageChat, dateToken, photoDuration and type are not written, so a Photo rebuilt from a parcel
 * has them null or 0. The copy constructor copies a subset of fields and shares the same
 * MessageChat object.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {
    public String photoPath;
    public long photoId;
    public boolean isChecked;
    public MessageChat messageChat;
    public String dateToken;
    public boolean isFullImage = false;
    public boolean isFullImageDownloading = false;
    public boolean isFromCamera = false;
    public boolean isVideo = false;
    public long photoDuration;
    public String type;
    public int selectedPosition;
    public String originalPath = null;
    /**
     * Starts at -1 until a size is set, and keeps that value through parcels and copies.
     */
    public long fileSize = -1;

    /**
     * 初始化照片选中标志为false
     */
    public Photo(){
        this.isChecked = false;
        this.isFullImage = false;
        this.isFullImageDownloading = false;
        this.isFromCamera = false;
    }

    /**
     * The String parameter named photoId goes to photoPath, and photoMessageId goes to photoId;
     * isVideo, originalPath and fileSize keep their field defaults.
     */
    public Photo(String photoId, long photoMessageId, boolean isChecleid, MessageChat messageChat) {
        super();
        this.photoPath = photoId;
        this.photoId = photoMessageId;
        this.isChecked = isChecleid;
        this.messageChat = messageChat;
        this.isFullImage = false;
        this.isFullImageDownloading = false;
        this.isFromCamera = false;
    }

    /**
     * Used by CREATOR; all reading lives in readFromParcel, next to writeToParcel, so the two
     * orders can be compared in one place.
     */
    Photo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * messageChat ends up referring to the same object as in oldPhoto. isVideo, dateToken,
     * photoDuration and type are not taken over and stay false, null, 0 and null. A null oldPhoto
     * throws NullPointerException.
     */
    public Photo(Photo oldPhoto) {
        this.photoPath = oldPhoto.photoPath;
        this.photoId = oldPhoto.photoId;
        this.isChecked = oldPhoto.isChecked;
        this.messageChat = oldPhoto.messageChat;
        this.isFullImage = oldPhoto.isFullImage;
        this.isFullImageDownloading = oldPhoto.isFullImageDownloading;
        this.isFromCamera = oldPhoto.isFromCamera;
        this.selectedPosition = oldPhoto.selectedPosition;
        this.originalPath = oldPhoto.originalPath;
        this.fileSize = oldPhoto.fileSize;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Photo> CREATOR
            = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match readFromParcel exactly, since the parcel stores values by position
        // only.
        dest.writeString(photoPath);
        dest.writeLong(photoId);
        dest.writeInt(selectedPosition);
        // Each flag goes out as a one-element boolean array; Parcel.readBooleanArray throws when
        // the stored length differs from the array passed in, so the reader must use arrays of
        // length 1.
        dest.writeBooleanArray(new boolean[] {isChecked});
        dest.writeBooleanArray(new boolean[] {isFullImage});
        dest.writeBooleanArray(new boolean[] {isFullImageDownloading});
        dest.writeBooleanArray(new boolean[] {isFromCamera});
        dest.writeBooleanArray(new boolean[] {isVideo});
        dest.writeString(originalPath);
        dest.writeLong(fileSize);
    }

    private void readFromParcel(Parcel in) {
        photoPath = in.readString();
        photoId = in.readLong();
        selectedPosition = in.readInt();
        // Flags are read back in write order, isChecked through isVideo; reading them in any other
        // order would swap their values.
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        isChecked = boolArray[0];
        boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        isFullImage = boolArray[0];
        boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        isFullImageDownloading = boolArray[0];
        boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        isFromCamera = boolArray[0];
        boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        isVideo = boolArray[0];
        originalPath = in.readString();
        fileSize = in.readLong();
    }

    /**
     * Debug text only; originalPath and fileSize are not included.
     */
    @Override
    public String toString() {
        return "Photo{" +
                "photoPath='" + photoPath + '\'' +
                ", photoId=" + photoId +
                ", isChecked=" + isChecked +
                ", messageChat=" + messageChat +
                ", dateToken='" + dateToken + '\'' +
                ", isFullImage=" + isFullImage +
                ", isFullImageDownloading=" + isFullImageDownloading +
                ", isFromCamera=" + isFromCamera +
                ", isVideo=" + isVideo +
                ", photoDuration=" + photoDuration +
                ", type='" + type + '\'' +
                ", selectedPosition=" + selectedPosition +
                '}';
    }

}
