/*
 * Holds one reply to a note list request: a result code, log, session and begin ids, an update
 * time, and three change sets (notes added, notes modified, and ids of notes deleted). The
 * underscore names carry into the getters and setters, so the bean properties are add_items,
 * modify_items and delete_items.
 */
package com.baidu.hi.notes.bean;

import com.baidu.hi.BaseEntity;

import java.util.List;

/**
 * 云记获取列表结果
 */

public class NotesListResponseEntity extends BaseEntity {
    private int code;
    private long logId;
    private long sessionId;
    private long beginId;
    private long updateTime;
    private List<NoteDetailsEntity> add_items;
    private List<NoteDetailsEntity> modify_items;
    /**
     * Holds only note ids, not full entities like the two lists above.
     */
    private List<Long> delete_items;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public long getLogId() {
		return logId;
	}

	public void setLogId(long logId) {
		this.logId = logId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public long getBeginId() {
		return beginId;
	}

	public void setBeginId(long beginId) {
		this.beginId = beginId;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public List<NoteDetailsEntity> getAdd_items() {
		return add_items;
	}

	public void setAdd_items(List<NoteDetailsEntity> add_items) {
		this.add_items = add_items;
	}

	public List<NoteDetailsEntity> getModify_items() {
		return modify_items;
	}

	public void setModify_items(List<NoteDetailsEntity> modify_items) {
		this.modify_items = modify_items;
	}

	public List<Long> getDelete_items() {
		return delete_items;
	}

	public void setDelete_items(List<Long> delete_items) {
		this.delete_items = delete_items;
	}

	/**
	 * The three change lists are left out, so a log line shows only the header fields.
	 */
	@Override
	public String toString() {
		return "code:" + code
				+ ",logId:" + logId
				+ ",sessionId:" + sessionId
				+ ",beginId:" + beginId
				+ ",updateTime:" + updateTime;
	}
}
