/*
 * Mutable result holder for a server request or download task. Callers fill in the task type,
 * connection code, interface response code, returned list data and APK download details through
 * setters, then read them back through getters. No method validates or derives a value: each
 * accessor reads or writes exactly one field, and toString dumps most fields for logging.
 */
package com.baidu.hi.entity;

import java.util.List;

/*
 * 功能：主要用于服务器返回状态码、返回请求数据等数据的返回处理
 */
public class DownloadEntity {
    // 请求类型
    private int taskType;
    // 连接服务器返回码
    private int connectCode;
    // 接口定义返回码
    private int respStatus;

    private int status;
    private String statusText;
    // 请求返回的列表数据
    private List<?> mListData;

    /**
     * APK file name, kept apart from apkPath; neither of the two appears in toString.
     */
    private String apkName;

    /**
     * the download path
     */
    private String apkPath;

    // 是否静默下载
    private boolean silentDownload;

    /**
     * Reads apkDownloaded, which starts false through its initializer further down, so an entity
     * whose setter was never called reports no downloaded APK.
     */
    public boolean isApkDownloaded() {
        return this.apkDownloaded;
    }

    /**
     * set apkDownloaded
     *
     * @param apkDownloaded apkDownloaded
     */
    public void setApkDownloaded(final boolean apkDownloaded) {
        this.apkDownloaded = apkDownloaded;
    }

    /**
     * False until setSilentDownload(true) is called.
     */
    public boolean isSilentDownload() {
        return this.silentDownload;
    }

    /**
     * set silentDownload
     *
     * @param silentDownload silentDownload
     */
    public void setSilentDownload(final boolean silentDownload) {
        this.silentDownload = silentDownload;
    }

    /**
     * 显示是否已经有APK下载
     */
    private boolean apkDownloaded = false;

    public String getApkPath() {
        return this.apkPath;
    }

    /**
     * set apkPath
     *
     * @param apkPath apkPath
     */
    public void setApkPath(final String apkPath) {
        this.apkPath = apkPath;
    }

    public String getApkName() {
        return this.apkName;
    }

    /**
     * set apkName
     *
     * @param apkName apkName
     */
    public void setApkName(final String apkName) {
        this.apkName = apkName;
    }

    /**
     * 0 until set; nothing in this class maps it to success or failure.
     */
    public int getConnectCode() {
        return this.connectCode;
    }

    /**
     * set connectCode
     *
     * @param connectCode connectCode
     */
    public void setConnectCode(final int connectCode) {
        this.connectCode = connectCode;
    }

    public int getRespStatus() {
        return respStatus;
    }

    public void setRespStatus(int respStatus) {
        this.respStatus = respStatus;
    }

    /**
     * set status
     *
     * @param status status
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * set statusText
     *
     * @param statusText statusText
     */
    public void setStatusText(final String statusText) {
        this.statusText = statusText;
    }

    /**
     * get mListData get请求返回的数据
     *
     * @return List<?>
     */
    public List<?> getListData() {
        // Returns the stored list as is, null before setListData is called; with the wildcard
        // type, callers cast elements themselves.
        return this.mListData;
    }

    /**
     * @param listData List<?>
     */
    public void setListData(final List<?> listData) {
        // Stores the caller's list reference, so later changes the caller makes to that list show
        // through getListData.
        mListData = listData;
    }

    public int getTaskType() {
        return this.taskType;
    }

    /**
     * set taskType
     *
     * @param taskType taskType
     */
    public void setTaskType(final int taskType) {
        this.taskType = taskType;
    }

    /**
     * The label reads BaseEntity and the field names carry an m prefix the fields themselves lack,
     * so log searches must use these labels.
     */
    @Override
    public String toString() {
        return "BaseEntity [mTaskType=" + taskType + ", mConnectCode=" + connectCode
               + ", mResposeCode=" + respStatus + ", mStatus=" + status + ", mStatusText=" + statusText
               + ", mListData=" + mListData + ", isApkDownloaded=" + apkDownloaded
               + ", isSilentDownload=" + silentDownload + "]";
    }

}
