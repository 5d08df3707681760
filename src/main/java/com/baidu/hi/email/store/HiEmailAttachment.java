/*
 * Represents one attachment row, with file name, MIME type, size, download progress and state, and
 * can be passed between Android components as a Parcel. getFilePath ties the object to disk:
 * storageMode picks the mail or the calendar directory from StoreManager, and location plus file
 * name complete the path. The id comes from StoreItem and is written first in the parcel, ahead of
 * the fields declared here.
 */
package com.baidu.hi.email.store;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;

/**
 * description: 附件数据表的object
 */
public class HiEmailAttachment extends StoreItem implements Parcelable {

    /**
     * 备注: file path = 存储目录 + "/" + location + "/" + fileName
     */
    private String location;        //目录名称
    private String mFileName;        //文件名称
    private String mMimeType;
    private String mEncoding;
    private String mContent;
    private int mSize;
    private int mFlags;
    private String contentId;
    private String contentUri;
    private int uiState;
    private int downloadedSize;

    private int state;
    private String attachmentServerId;

    /**
     * Parcelled as an int, 1 for true and 0 for false.
     */
    private boolean inline = false;     //是否inline的以附加状态存在
    private String cachedFile;

    /**
     * 0 means the mail directory and any other value the calendar directory; the int default 0
     * makes new attachments use the mail directory until setInternalStorage(false) is called.
     */
    private int storageMode; //附件的下载位置

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        this.mSize = size;
    }

    String getContentId() {
        return contentId;
    }

    void setContentId(String contentId) {
        this.contentId = contentId;
    }

    int getUiState() {
        return uiState;
    }

    void setUiState(int state) {
        this.uiState = state;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    int getDownloadedSize() {
        return downloadedSize;
    }

    void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getState() {

        return state;
    }

    void setState(int state) {
        // Every state change is logged at error level with the new value.
        Log.e("Attachment:", String.valueOf(state));
        this.state = state;
    }

    public boolean isInline() {
        return inline;
    }

    void setInline(boolean inline) {
        this.inline = inline;
    }

    String getCachedFile() {
        return cachedFile;
    }

    void setCachedFile(String cachedFile) {
        this.cachedFile = cachedFile;
    }

    private boolean isInternalStorage() {
        return (storageMode == 0);
    }

    public void setInternalStorage(boolean isInternalStorage) {
        this.storageMode = isInternalStorage ? 0 : 1;
    }

    public String getFilePath() {
        File dir = new File((isInternalStorage() ? StoreManager.getInstance().getMailDirPath() : StoreManager.getInstance().getCalendarDirPath())
                + "/" + getLocation());
        // Creates the location directory, including parents, so a caller can write to the returned
        // path at once.
        dir.mkdirs();
        // With internal storage, location "3/42" and file name "a.pdf" give "<mail
        // dir>/3/42/a.pdf".
        return (isInternalStorage() ? StoreManager.getInstance().getMailDirPath() : StoreManager.getInstance().getCalendarDirPath())
                + "/" + getLocation()
                + "/" + getFileName();
    }

    public HiEmailAttachment() {
        // A new attachment starts in state 0; the Parcel constructor instead restores whatever
        // state was written.
        state = 0;
    }

    /**
     * Reads exactly the 17 values writeToParcel writes, in the same order; a change to one method
     * must be copied to the other or every later value shifts.
     */
    HiEmailAttachment(Parcel in) {
        setId(in.readInt());
        mFileName = in.readString();
        mMimeType = in.readString();
        mSize = in.readInt();
        contentId = in.readString();
        contentUri = in.readString();
        uiState = in.readInt();
        location = in.readString();
        mEncoding = in.readString();
        mContent = in.readString();
        mFlags = in.readInt();
        downloadedSize = in.readInt();
        state = in.readInt();
        attachmentServerId = in.readString();
        // Any value other than 1 reads back as not inline.
        inline = in.readInt() == 1;
        cachedFile = in.readString();
        storageMode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(mFileName);
        dest.writeString(mMimeType);
        dest.writeInt(mSize);
        dest.writeString(contentId);
        dest.writeString(contentUri);
        dest.writeInt(uiState);
        dest.writeString(location);
        dest.writeString(mEncoding);
        dest.writeString(mContent);
        dest.writeInt(mFlags);
        dest.writeInt(downloadedSize);
        dest.writeInt(state);
        dest.writeString(attachmentServerId);
        dest.writeInt(inline ? 1 : 0);
        dest.writeString(cachedFile);
        dest.writeInt(storageMode);
    }

    public static final Parcelable.Creator<HiEmailAttachment> CREATOR = new Parcelable.Creator<HiEmailAttachment>() {

        @Override
        public HiEmailAttachment createFromParcel(Parcel source) {
            return new HiEmailAttachment(source);
        }

        @Override
        public HiEmailAttachment[] newArray(int size) {
            return new HiEmailAttachment[size];
        }
    };


}
