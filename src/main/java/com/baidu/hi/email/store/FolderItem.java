/*
 * A StoreItem that carries only a folder's string id.
 */
package com.baidu.hi.email.store;

public class FolderItem extends StoreItem{

	private String folderId;
	
	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	
}
