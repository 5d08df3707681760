/*
 * Maps NoteDetailsEntity to and from rows of the note table in a note database of its own for each
 * account. getInstance caches one DAO per signed-in account id, and the constructor makes sure a
 * NoteSQLHelper exists for that account's database name in the shared helper cache. The four
 * overrides give BaseDao the row mapping, the column list and the table name. The file list and
 * chat source are kept as fastjson text and parsed back on read.
 */
package com.baidu.hi.notes.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.database.NoteSQLHelper;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NotesChatSourceEntity;
import com.baidu.hi.notes.bean.NotesFilesEntity;

public class NoteDetailsDao extends BaseDao {

    /**
     * Column names must match the keys used in toValues and toEntity, including directorId and
     * shareId as spelled here; _id is read but only toValuesWithId writes it.
     */
    private static final String[] columns = new String[] {
        "_id", "noteId", "title", "abstract", "content", "content_md5", "file", "fromType", "format",
        "chatSource", "tags", "directorId","createTime","updateTime","lastupdateTime","modifyTime",
        "isSticked", "isShared", "isDelete", "isSynced", "shareId", "extraInfo"
    };

    @Override
    protected Object fromCursor(Cursor cursor) {
        return toEntity(cursor);
    }

    /**
     * Any object that is not a NoteDetailsEntity makes the cast throw ClassCastException.
     */
    @Override
    protected ContentValues toValues(Object data) {
        return toValues((NoteDetailsEntity) data);
    }

	/**
	 * The database name comes from CipherDbLogic.noteDbName for the account id. The check and put
	 * run under the class lock so that two DAOs built at the same time for one name cannot each
	 * register their own helper.
	 */
	private NoteDetailsDao(String imid) {
		this.databaseName = CipherDbLogic.noteDbName(imid);
        synchronized (NoteDetailsDao.class) {
            NoteSQLHelper sqlHelpser = (NoteSQLHelper) helperCache.get(databaseName);
            if (sqlHelpser == null) {
                sqlHelpser = new NoteSQLHelper(databaseName);
                helperCache.put(databaseName, sqlHelpser);
            }
        }
    }

    /**
     * 实例化NoteListDBUtil
     *
     * @return NoteListDBUtil
     */
    public static NoteDetailsDao getInstance() {
        // Stays null when there is no account id, and that null is what the caller gets back.
        NoteDetailsDao noteListDBUtil = null;
        String imid = AccountUtil.getInstance().getImidString();
        if (!TextUtils.isEmpty(imid)) {
            // Example: account id "123" gives the cache key "123_NoteListDBUtil".
            String key = imid + "_NoteListDBUtil";
            // A first lookup without the lock; the lookup is repeated under the lock so only one
            // thread creates and caches the DAO for a key.
            noteListDBUtil = (NoteDetailsDao) utilsCache.get(key);
            if (noteListDBUtil == null) {
                synchronized (NoteDetailsDao.class) {
                    noteListDBUtil = (NoteDetailsDao) utilsCache.get(key);
                    if (noteListDBUtil == null) {
                        noteListDBUtil = new NoteDetailsDao(imid);
                        utilsCache.put(key, noteListDBUtil);
                    }
                }
            }
        }
        // Runs on both paths, including when the result is null.
        reportCall(noteListDBUtil, imid, "NoteListDBUtil");
        return noteListDBUtil;
    }

    /**
     * Leaves out _id, so these values carry no row id; toValuesWithId adds it.
     */
    protected ContentValues toValues(NoteDetailsEntity data) {
        ContentValues values = new ContentValues();

        values.put("noteId", data.getNoteId());
        values.put("title", data.getTitle());
        values.put("abstract", data.getRemark());
        values.put("content", data.getContent());
        values.put("content_md5", data.getContentMD5());

        // Fields marked serialize=false, such as originalFid, are dropped here.
        String files = JSONObject.toJSONString(data.getFiles());
        values.put("file", files);
        values.put("fromType", data.getFromType());
        values.put("format", data.getFormat());
        String chatStr = JSONObject.toJSONString(data.getChatSource());
        values.put("chatSource", chatStr);
        values.put("tags", data.getTags());
        values.put("directorId", data.getDirectoryId());
        values.put("createTime", data.getCreateTime());
        values.put("updateTime", data.getUpdateTime());
        values.put("lastupdateTime", data.getLastUpdateTime());
        values.put("modifyTime", data.getModifyTime());
        values.put("isSticked", data.getIsSticked());
        values.put("isShared", data.getIsShared());
        // Both booleans are read back in toEntity as the stored int compared with 1.
        values.put("isSynced", data.isSynced());
        values.put("isDelete", data.isDelete());
        values.put("shareId", data.getSharedId());
        values.put("extraInfo", data.getExtraInfo());
        return values;
    }

    /**
     * The cursor must already be on a row, and its columns must include every name read below. A
     * null cursor gives null.
     */
    protected NoteDetailsEntity toEntity(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        NoteDetailsEntity data = new NoteDetailsEntity();
        int index = cursor.getColumnIndex("_id");
        data.setId(cursor.getInt(index));

        index = cursor.getColumnIndex("noteId");
        data.setNoteId(cursor.getLong(index));

        index = cursor.getColumnIndex("title");
        data.setTitle(cursor.getString(index));

        index = cursor.getColumnIndex("abstract");
        data.setRemark(cursor.getString(index));

        index = cursor.getColumnIndex("content");
        data.setContent(cursor.getString(index));

        index = cursor.getColumnIndex("content_md5");
        data.setContentMD5(cursor.getString(index));

        index = cursor.getColumnIndex("file");
        String files = cursor.getString(index);
        // The parsed attachments have originalFid and the Params fields that were skipped on write
        // set to null.
        data.setFiles(JSONArray.parseArray(files, NotesFilesEntity.class));

        index = cursor.getColumnIndex("fromType");
        data.setFromType(cursor.getInt(index));

        index = cursor.getColumnIndex("format");
        data.setFormat(cursor.getInt(index));

        index = cursor.getColumnIndex("chatSource");
        String chatSource = cursor.getString(index);
        data.setChatSource(JSONObject.parseObject(chatSource, NotesChatSourceEntity.class));

        index = cursor.getColumnIndex("tags");
        data.setTags(cursor.getString(index));

        index = cursor.getColumnIndex("directorId");
        data.setDirectoryId(cursor.getString(index));

        index = cursor.getColumnIndex("createTime");
        data.setCreateTime(cursor.getLong(index));

        index = cursor.getColumnIndex("updateTime");
        data.setUpdateTime(cursor.getLong(index));

        index = cursor.getColumnIndex("lastupdateTime");
        data.setLastUpdateTime(cursor.getLong(index));

        index = cursor.getColumnIndex("modifyTime");
        data.setModifyTime(cursor.getLong(index));

        index = cursor.getColumnIndex("isSticked");
        data.setIsSticked(cursor.getInt(index));

        index = cursor.getColumnIndex("isShared");
        data.setIsShared(cursor.getInt(index));

        index = cursor.getColumnIndex("isSynced");
        // True only when the stored value is exactly 1.
        data.setSynced(cursor.getInt(index) == 1);

        index = cursor.getColumnIndex("isDelete");
        data.setDelete(cursor.getInt(index) == 1);

        index = cursor.getColumnIndex("shareId");
        data.setSharedId(cursor.getString(index));

        index = cursor.getColumnIndex("extraInfo");
        data.setExtraInfo(cursor.getString(index));
        return data;
    }

    /**
     * 转换为包含数据库id的ContentValues
     */
    public ContentValues toValuesWithId(NoteDetailsEntity data) {
        // Same values as toValues plus _id from getId(); an entity whose id was never set writes
        // 0.
        ContentValues values = toValues(data);
        values.put("_id", data.getId());
        return values;
    }

	@Override
	protected String[] getColumns() {
		return columns;
	}

	@Override
	protected String getTable() {
		// Must match the table NoteSQLHelper creates in the note database.
		return "note";
	}

}
