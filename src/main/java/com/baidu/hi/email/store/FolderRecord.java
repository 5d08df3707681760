/*
 * Holds a stored mail folder record: a local numeric id and an owning account id, which
 * FetchEmailTask copies into EmailMessage, plus the display name, server id and parent id.
 */
package com.baidu.hi.email.store;

public class FolderRecord {

    private String displayName;
    private String mServerId;
    private String parentId;
    private int mId;
    private int accountId;

	public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getServerId() {
        return mServerId;
    }

    public void setServerId(String mServerId) {
        this.mServerId = mServerId;
    }

    public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

}
