/*
 * Mutable holder for one listed file, folder or virtual entry: path, display name, icon resource,
 * size, modification time, selection flag and a FILE_TYPE that stays UNKNOWN until a loader sets
 * it.
 */
package com.baidu.hi.file.local;

import com.baidu.hi.file.bos.FILE_TYPE;

public class FileItem {
	public FILE_TYPE fileType = FILE_TYPE.UNKNOWN;
	public String fileName;
	public String filePath;
	public int iconResId;
	public boolean isDirectory;
	public long fileSize;
	public boolean isSelected;
	public long createTime;
	public FileItem(){
	}
	/**
	 * This form fills only path, name and icon, leaving size, time and flags at their zero
	 * defaults.
	 */
	public FileItem(String filePath, String fileName,int iconResId) {
		super();
		this.filePath = filePath;
		this.fileName = fileName;
		this.iconResId = iconResId;
	}
	public String getFileName(){
		return fileName;
	}
	@Override
	public String toString() {
		return "FileItem [fileName=" + fileName + ", filePath=" + filePath + ", isDirectory=" + isDirectory + ", fileSize="
				+ fileSize + ", isChecked=" + isSelected + ", fileType=" + fileType + "]";
	}
}
