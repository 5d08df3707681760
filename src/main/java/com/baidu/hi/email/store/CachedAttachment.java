/*
 * Describes a cached calendar item as an EmailMessage with a display name, start, end and
 * last-update times and a cached-file reference, and overrides the location and content URL so its
 * files are addressed under the calendar directory by account and item id.
 */
package com.baidu.hi.email.store;

public class CachedAttachment extends EmailMessage {

    private String displayName;
    private long mStartTime;
    private long endTime;
    private long lastUpdateTime;
    private String cachedFile;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getCachedFile() {
        return cachedFile;
    }

    public void setCachedFile(String cachedFile) {
        this.cachedFile = cachedFile;
    }

    @Override
    public String getLocation() {
        // Either id at -1 means no storage location yet, so null is returned; otherwise account 3
        // and id 42 give "3/42".
        if (getAccountId() == -1 || getId() == -1) {
            return null;
        } else {
            return getAccountId() + "/" + getId();
        }
    }

    @Override
    public String getContentUrl() {
        return "file://" + StoreManager.getInstance().getCalendarDirPath() + "/" + getLocation() + "/";
    }


}
