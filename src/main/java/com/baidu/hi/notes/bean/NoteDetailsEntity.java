/*
 * Holds one cloud note as fastjson reads it from JSON and as NoteDetailsDao stores it in the local
 * note table, together with the note's list of attached files. Two helpers act on that list:
 * updateFileLocalPath copies a downloaded path onto the attachment with the same file id, and
 * hasUnuploadedFile reports whether any attachment still has no file id. toString gives a one-line
 * dump for logs that leaves out the file list, chat source, code, format and delete flag.
 */
package com.baidu.hi.notes.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * 云记详情数据类
 */
public class NoteDetailsEntity extends BaseEntity implements Serializable{
    /**
     * Filled from the _id column by NoteDetailsDao.toEntity; plain toValues never writes it, only
     * toValuesWithId does.
     */
    private int id;                            // 数据库id
    private int code;
    private boolean isDelete;
    private long noteId;                    // 云记ID
    private int fromType;                    // 云记来源
    /**
     * Stays 1 when neither the JSON nor a caller sets a format.
     */
    private int format = 1;                    // 云记格式
    private String title;                   // 标题
    /**
     * The annotation binds this field to the JSON key abstract, which is also the column name
     * NoteDetailsDao uses for it.
     */
    @JSONField(name = "abstract")
    private String remark;                   // 摘要
    private String content;                 // 云记内容
    private String contentMD5;              // 云记内容md5
    /**
     * May be null: hasUnuploadedFile treats null as having no files, but updateFileLocalPath needs
     * a non-null list whenever the given file has an id.
     */
    private List<NotesFilesEntity> files;           // 云记文件列表
    private NotesChatSourceEntity chatSource;         // 云记聊天源
    private String tags;                    // 标签
    private String directoryId;              // 云记所属目录ID
    private int isSticked;                    // 是否置顶
    private int isShared;					// 是否分享
    private long createTime;                // 创建时间
    private long updateTime;                // 更新时间
    private long lastUpdateTime;
    private long modifyTime;                // 修改时间
    private String sharedId;              	// 分享id
    private String extraInfo;				// 附加信息
    /**
     * Starts as true; NoteDetailsDao writes it as a boolean and reads it back as the stored int
     * compared with 1.
     */
    private boolean isSynced = true;
    
    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
    
    public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

    public long getNoteId() {
		return noteId;
	}

	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getContentMD5() {
		return contentMD5;
	}

	public void setContentMD5(String contentMD5) {
		this.contentMD5 = contentMD5;
	}

	public int getIsSticked() {
		return isSticked;
	}

	public void setIsSticked(int isSticked) {
		this.isSticked = isSticked;
	}

	public int getIsShared() {
		return isShared;
	}

	public void setIsShared(int isShared) {
		this.isShared = isShared;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public NotesChatSourceEntity getChatSource() {
		return chatSource;
	}

	public void setChatSource(NotesChatSourceEntity chatSource) {
		this.chatSource = chatSource;
	}

	public List<NotesFilesEntity> getFiles() {
		return files;
	}

	public void setFiles(List<NotesFilesEntity> files) {
		this.files = files;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(String directoryId) {
		this.directoryId = directoryId;
	}

	public String getSharedId() {
		return sharedId;
	}

	public void setSharedId(String sharedId) {
		this.sharedId = sharedId;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}



	public boolean isSynced() {
		return isSynced;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	/**
	 * Does nothing when the given file has an empty or null id. Otherwise it walks the list and
	 * copies only localPath onto the first attachment with an equal id, then stops. Example: given
	 * id "f2" and path "/sd/a.jpg" against attachments f1 and f2, only f2's path changes and f1 is
	 * untouched. No match leaves every attachment as it was.
	 */
	public void updateFileLocalPath(NotesFilesEntity file) {
        if (!TextUtils.isEmpty(file.getFileId())) {
        	Iterator<NotesFilesEntity> iterator = this.files.iterator();
        	while (iterator.hasNext()) {
        		NotesFilesEntity nfile = iterator.next();
        		if (file.getFileId().equals(nfile.getFileId())) {
        			nfile.setLocalPath(file.getLocalPath());
        			break;
        		}
        	}
        }
	}

	/**
	 * A null or empty list returns false.
	 */
	public boolean hasUnuploadedFile() {
		if (files == null || files.isEmpty()) {
			return false;
		}
		// An attachment counts as not uploaded when its file id is null or empty. Example: ids
		// "f1", "" gives true at the second entry.
		for (NotesFilesEntity file : files) {
			if (TextUtils.isEmpty(file.getFileId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "id:" + id
				+ ",noteId:" + noteId
				+ ",fromType:" + fromType
				+ ",title:" + title
				+ ",remark:" + remark
				+ ",content" + content
				+ ",contentMD5:" + contentMD5
				+ ",isSticked:" + isSticked
				+ ",isShared:" + isShared
				+ ",createTime:" + createTime
				+ ",updateTime:" + updateTime
				+ ",lastUpdateTime:" + lastUpdateTime
				+ ",modifyTime:" + modifyTime
				+ ",tags:" + tags
				+ ",directoryId:" + directoryId
				+ ",sharedId:" + sharedId
				+ ",extraInfo:" + extraInfo 
				+ ",isSynced:" + isSynced;
	}
}
