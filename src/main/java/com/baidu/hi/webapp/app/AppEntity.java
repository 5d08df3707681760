/*
 * Holds the metadata of one installable app as a plain mutable bean: identifiers, download,
 * upgrade and image addresses, package and version data, size, rating and local paths. Every field
 * is read and written only through its own getter and setter pair, with no checks or conversion,
 * so any value is stored exactly as given, including null for the object-typed fields. The
 * no-argument constructor leaves strings and boxed numbers null and primitives at 0 or false.
 * toString flattens all fields into one bracketed line of text.
 */
package com.baidu.hi.webapp.app;

public class AppEntity{

    /**
     * Exposed as getID and setID, spelled with upper-case ID unlike the other accessors.
     */
    private int id;//表id
    private String appKey;
    /**
     * This explicit null, like the ones on the other String fields, equals Java's default, so an
     * unset address reads back as null and not as an empty string.
     */
    private String upgradeUrl = null;
    private String mDownloadUrl;
    private String downloadFrom = null;
    private String thumbnailUrl = null;
    private String screenshotUrl = null;
    private String mPackageName;
    private String displayName;
    private String mDescription;
    /**
     * Boxed Long, so an unknown size can stay null; unboxing getTotalSize into a long throws
     * NullPointerException while it is unset.
     */
    private Long totalSize;
    /**
     * Kept as an int code rather than a MIME string; setMimeType accepts any int without a range
     * check.
     */
    private int mMimeType;
    private boolean internalUser;
    private String mVersion;
    /**
     * Integer code held apart from the free-form mVersion string; before the setters run it is 0
     * while mVersion is null.
     */
    private int mVersionCode;
    private String gotoUrl;
    private int status;
    private String lastUpdateTime = null;
    private int nextVersionCode;
    private int pointCount;
    private String downloadPath = null;
    private int rank;
    private String shortcutPath = null;
    private boolean visibleDownloadUi;
    private int minApiLevel;
    /**
     * rating is a primitive float defaulting to 0.0, while ratingCount below is a boxed Long that
     * stays null until set.
     */
    private float rating;
    private Long ratingCount;

	/**
	 * Leaves every field at its default; callers fill the entity through the setters.
	 */
	public AppEntity(){
	}

	public int getID() {
        return id;
    }
    public void setID(int id) {
        this.id = id;
    }

	public String getAppKey() {
        return appKey;
    }
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

	public String getUpgradeUrl() {
        return upgradeUrl;
    }
    public void setUpgradeUrl(String upgradeUrl) {
    	this.upgradeUrl = upgradeUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }
    public void setDownloadUrl(String url) {
    	mDownloadUrl = url;
    }

    public String getDownloadFrom() {
        return downloadFrom;
    }
    public void setDownloadFrom(String downloadFrom) {
    	this.downloadFrom = downloadFrom;
    }

    /**
     * 应用图标地址
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String url) {
    	thumbnailUrl = url;
    }

    public String getScreenshotUrl() {
        return screenshotUrl;
    }
    public void setScreenshotUrl(String screenshotUrl) {
    	this.screenshotUrl = screenshotUrl;
    }

    /**
     * Paired with setPackageName rather than a setPackage, so name-based bean mapping sees a
     * read-only "package" property and a write-only "packageName" one.
     */
    public String getPackage() {
        return mPackageName;
    }
    public void setPackageName(String packageName) {
    	mPackageName = packageName;
    }

    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
    	this.displayName = displayName;
    }

    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String description) {
    	mDescription = description;
    }

    /**
     * Returns the boxed value as stored, which is null until setTotalSize is called.
     */
    public Long getTotalSize() {
		return totalSize;
	}
    public void setTotalSize(Long totalSize) {
    	this.totalSize = totalSize;
    }

	public int getMimeType() {
        return mMimeType;
    }
    public void setMimeType(int mimeType) {
    	mMimeType = mimeType;
    }

    public boolean isInternalUser() {
        return internalUser;
    }

    public void setInternalUser(boolean internalUser) {
    	this.internalUser = internalUser;
    }

    public String getVersion() {
        return mVersion;
    }
    public void setVersion(String version) {
    	mVersion = version;
    }
    public int getVersionCode() {
        return mVersionCode;
    }
    public void setVersionCode(int versionCode) {
    	mVersionCode = versionCode;
    }

	public String getGotoUrl() {
        return gotoUrl;
    }
    public void setGotoUrl(String gotoUrl) {
    	this.gotoUrl = gotoUrl;
    }

	public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
    	this.status = status;
    }

	public int getNextVersionCode() {
        return nextVersionCode;
    }
    public void setNextVersionCode(int nextVersionCode) {
    	this.nextVersionCode = nextVersionCode;
    }

	public String getLastUpdateTime() {
        return lastUpdateTime;
    }
    public void setLastUpdateTime(String lastUpdateTime) {
    	this.lastUpdateTime = lastUpdateTime;
    }

	public int getPointCount() {
        return pointCount;
    }
    public void setPointCount(int pointCount) {
    	this.pointCount = pointCount;
    }

	public String getDownloadPath() {
        return downloadPath;
    }
    public void setDownloadPath(String downloadPath) {
    	this.downloadPath = downloadPath;
    }

	public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
    	this.rank = rank;
    }

	public String getShortcutPath() {
        return shortcutPath;
    }
    public void setShortcutPath(String shortcutPath) {
    	this.shortcutPath = shortcutPath;
    }

	public boolean isVisibleDownloadUi() {
        return visibleDownloadUi;
    }
    public void setVisibleDownloadUi(boolean visibleDownloadUi) {
    	this.visibleDownloadUi = visibleDownloadUi;
    }

	public int getMinApiLevel() {
        return minApiLevel;
    }
    public void setMinApiLevel(int minApiLevel) {
    	this.minApiLevel = minApiLevel;
    }

	public float getRating() {
        return rating;
    }
    public void setRating(float rating) {
    	this.rating = rating;
    }

	public Long getRatingCount() {
        return ratingCount;
    }
    public void setRatingCount(Long ratingCount) {
    	this.ratingCount = ratingCount;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the text null and primitives in decimal or
        // true/false form. The labels carry m or is prefixes that differ from several field names,
        // so match output against these labels, not the field names.
        return "HiAppMarketEntity[_id=" + id
			        + ", mAppKey=" + appKey
			        + ", mUpgradeUrl=" + upgradeUrl
			        + ", mDownloadUrl=" + mDownloadUrl
			        + ", mDownloadFrom=" + downloadFrom
			        + ", mThumbnailUrl=" + thumbnailUrl
			        + ", mScreenshotUrl=" + screenshotUrl
			        + ", mPackageName=" + mPackageName
			        + ", mDisplayName=" + displayName
			        + ", mDescription=" + mDescription
			        + ", mTotalSize=" + totalSize
			        + ", mMimeType=" + mMimeType
			        + ", isInternalUser=" + internalUser
			        + ", mVersion=" + mVersion
			        + ", mVersionCode=" + mVersionCode
			        + ", mGotoUrl=" + gotoUrl
			        + ", mStatus=" + status
			        + ", mNextVersionCode=" + nextVersionCode
			        + ", mLastUpdateTime=" + lastUpdateTime
			        + ", mPointCount=" + pointCount
			        + ", mDownloadPath=" + downloadPath
			        + ", mRank=" + rank
			        + ", mShortcutPath=" + shortcutPath
			        + ", isVisibleDownloadUi=" + visibleDownloadUi
			        + ", mMinAPILevel=" + minApiLevel
			        + ", isVisibleDownloadUi=" + visibleDownloadUi
			        + ", mRating=" + rating
			        + ", mRatingCount=" + ratingCount
			        + "]";
    }
}
