/*
 * Describes one attachment of a note: server file id, local path, type and source codes, size,
 * hashes and nested Params. getDownloadedFile decides whether a local copy can be used by checking
 * that the path exists and that its length equals the recorded size. Fields marked serialize=false
 * (originalFid, Params.fileName and Params.md5) are not written when fastjson serializes the
 * object, so they are lost when NoteDetailsDao stores the file list as JSON text and parses it
 * back.
 */
package com.baidu.hi.notes.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

import java.io.File;
import java.io.Serializable;

public class NotesFilesEntity extends BaseEntity implements Serializable {
	/**
	 * Values for source; 1 and 2 match the note on the source field.
	 */
	public static final int SOURCE_TYPE_MSG = 1;

	public static final int SOURCE_TYPE_USER_ADD = 2;
	public int getLocalNoteId() {
		return localNoteId;
	}
	public void setLocalNoteId(int localNoteId) {
		this.localNoteId = localNoteId;
	}
	private long pageId;
	//是否内嵌正文
	private boolean inline;

	private int localNoteId;

	//1 msg,2 user add
    private int source;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public boolean isInline() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	/**
	 * Codes for fileType; the setter takes any int and does not check it against these.
	 */
	public static final int FILE_TYPE_IMAGE = 1;
	public static final int FILE_TYPE_AUDIO = 2;
	public static final int FILE_TYPE_VIDEO = 3;
	public static final int FILE_TYPE_OTHER = 4;

	//文件Id
	private String fileId;

	//本地文件地址
	private String localPath;

	private int fileType;

	private String fileName;

	private String name;

	private long size;

	//文件md5
	private String md5;

	private String bmd5;

	private String sha256;

	private Params params;
	/**
	 * Not written by fastjson, so it does not survive the round trip through the note table's file
	 * column.
	 */
	@JSONField(serialize=false)
	private String originalFid;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getBmd5() {
		return bmd5;
	}

	public void setBmd5(String bmd5) {
		this.bmd5 = bmd5;
	}

	public String getSha256() {
		return sha256;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	public Params getParams() {
		return params;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public String getOriginalFid() {
		return originalFid;
	}

	public void setOriginalFid(String originalFid) {
		this.originalFid = originalFid;
	}

	/**
	 * 获取下载回来的文件， 如果存在对应文件，则返回文件，否则返回null
	 */
	public static File getDownloadedFile(NotesFilesEntity file){
		// The file argument must be non-null. The result stays null when localPath is empty, the
		// path does not exist, or its length differs from size.
		File downloadFile = null;
		if (!TextUtils.isEmpty(file.getLocalPath())) {
			downloadFile = new File(file.getLocalPath());
			// Example: size 2048 with only 1024 bytes on disk gives null, so a partial download is
			// not returned; size 0 with an empty existing file is returned.
			if (!downloadFile.exists() || downloadFile.length() != file.getSize()) {
				downloadFile = null;
			}
		}
		return downloadFile;
	}

	/**
	 * Extra data for one attachment: only timespan and thumbnailId are serialized, while fileName
	 * and md5 are skipped on write.
	 */
	public static class Params extends BaseEntity implements Serializable{
		@JSONField(serialize=false)
		private String fileName;

		private long timespan;

		private String thumbnailId;

		@JSONField(serialize=false)
		private String md5;

		public long getTimespan() {
			return timespan;
		}

		public void setTimespan(long timespan) {
			this.timespan = timespan;
		}

		public String getThumbnailId() {
			return thumbnailId;
		}

		public void setThumbnailId(String thumbnailId) {
			this.thumbnailId = thumbnailId;
		}

		public String getMd5() {
			return md5;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
	}

	/**
	 * Leaves out name, type, localNoteId and originalFid.
	 */
	@Override
	public String toString() {
		return "pageId:" + pageId
				+ ",inline:" + inline
				+ ",source:" + source
				+ ",localPath:" + localPath
				+ ",fileId:" + fileId
				+ ",fileType:" + fileType
				+ ",fileName:" + fileName
				+ ",size:" + size
				+ ",md5:" + md5
				+ ",bmd5:" + bmd5
				+ ",sha256:" + sha256
				+ ",params:" + params;
	}
}
